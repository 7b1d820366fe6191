/*
 * Shows the prizes of the loyalty card held by the hosting LoyaltyCardActivity in a
 * pull-to-refresh list. onCreateView reads the card from the activity, wires the refresh layout
 * and list, and asks the inner adapter to load. The adapter fetches prizes through
 * PrizeWebService. In the callback it clears its rows, ends the refresh indicator, and then either
 * sorts the prizes by points and shows them or switches the empty layout to its message. A row for
 * an available prize opens LoyaltyRedeemActivity with the prize and card as JSON, and any other
 * row is dimmed and shows a toast. The adapter reads the fragment's view, card and refresh-layout
 * fields, so onCreateView must run before any load.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardActivity;
import br.com.ralvefen.appricot.views.activities.LoyaltyRedeemActivity;
import br.com.ralvefen.carambolah.CarambolahConstants;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.models.Prize;
import br.com.ralvefen.carambolah.webservices.PrizeWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so that a completed pull gesture calls onRefreshStarted, which
 * reloads through the adapter.
 */
public class LoyaltyCardTabPrizesFragment extends Fragment implements OnRefreshListener {

	
	/**
	 * Initialization
	 */
	
    private LoyaltyCard loyaltyCard;
    /**
     * Kept as a field so the adapter's web-service callback can end the refresh animation.
     */
    private PullToRefreshLayout pullToRefresh;
    /**
     * Kept so that pull-to-refresh and refresh() reuse the same adapter and list.
     */
    private LoyaltyCardTabPrizesAdapter listViewAdapter;
    /**
     * Root of the inflated layout, which the adapter searches again on each empty-layout switch.
     */
    private View view;
    

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	
	/**
	 * View Cycle
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout of this Fragment
        view = inflater.inflate(R.layout.carambolah_fragment_loyalty_card_detail_tab_prizes, container, false);

        // The hosting activity holds the loyaltyCard data
        LoyaltyCardActivity activity = (LoyaltyCardActivity) this.getActivity();

        // Set the card from the activity
        loyaltyCard = activity.getLoyaltyCard();

        // Bind the Pull To Refresh
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.carambolah_loyalty_card_tab_prizes_pulltorefresh);
        // Every child of the layout can start a pull, and this fragment is registered as the
        // listener.
        ActionBarPullToRefresh.from(activity)
                .options(Options.create()
                                .scrollDistance(.35f)
                                .build()
                )
                .allChildrenArePullable()
                .listener(this)
                .setup(pullToRefresh);

        // Bind the lists
        ListView listView = (ListView) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_listview);
        // The context passed here is later cast to Activity to start the redeem screen, so it must
        // be the hosting activity.
        listViewAdapter = new LoyaltyCardTabPrizesAdapter(this.getActivity());
        listView.setAdapter(listViewAdapter);

        // Load the content
        listViewAdapter.loadContent();

        // Bind the empty layout
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_empty);
        // The list shows this layout whenever the adapter count is zero, both while the first
        // fetch is pending and when it returns nothing.
        listView.setEmptyView(emptyLayout);
        return view;
    }


    /** Callback Methods **/
    @Override
    public void onRefreshStarted(View view) {
    	// The refresh indicator is cleared later, inside the load callback, not here.
    	listViewAdapter.loadContent();
    }
    
    /**
     * Public reload entry. If onCreateView has not run yet, listViewAdapter is null, and the
     * resulting exception is printed and swallowed.
     */
    public void refresh() {
    	try {
    		listViewAdapter.loadContent();
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    
    /**
	 * Adapters
	 */

    public class LoyaltyCardTabPrizesAdapter extends BaseAdapter {
    	
    	// Variables
        private Context context;
        private LayoutInflater inflater;
        /**
         * Alpha applied to the row of a prize the user cannot redeem.
         */
        private float ALPHA_VALUE = 0.2f;
        /**
         * Backs getCount and getItem. Loads change it only by clearing it and then adding the
         * sorted results.
         */
        private ArrayList<Prize> listContent = new ArrayList<Prize>();
        
        // View bindings
        private ProgressBar listEmptyLayoutLoadingWheel;
        private LinearLayout listEmptyLayoutEmptyMessage;

        // Adapter
        public LoyaltyCardTabPrizesAdapter(Context _context) {
            super();
            this.context = _context;
            this.inflater = LayoutInflater.from(_context);
        }

        @Override
        public int getCount() {
            return listContent.size();
        }
        @Override
        public Object getItem(int position) {
            return listContent.get(position);
        }
        @Override
        public long getItemId(int position) {
            // The id is just the row position, not an identity of the prize.
            return position;
        }

        
        /**
         * Cached in each row's tag so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
           TextView title;
           TextView currentPoints;
           ImageView image;
           RelativeLayout actionArea;
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated only when the ListView has none to recycle. It is not
            // attached, because the ListView adds it itself.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_title);
                holder.currentPoints = (TextView) convertView.findViewById(R.id.carambolah_list_item_prize_points);
                holder.image = (ImageView) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_image);
                holder.actionArea = (RelativeLayout) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_wrapper);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem returns Object, so the cast is needed. The reference is final so the click
            // listeners can capture it.
            final Prize prize = (Prize) getItem(position);

            holder.title.setText(prize.getTitle());
            // Points are shown as a plain number, for example 150 becomes "150".
            holder.currentPoints.setText(String.valueOf(prize.getPoints()));

            String photo = prize.getPhoto();
            // With no photo, a recycled row's image and pending load are cleared.
            if(photo != null) {
                // Picasso loads asynchronously. A new request into the same ImageView replaces any
                // earlier one still pending for a recycled row.
                Picasso.with(context)
                    .load(photo)
                    .into(holder.image);
            } else {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

            // If the prize is available
            if (prize.isAvailable()) {

                // Reset alpha of a recycled row
                holder.actionArea.setAlpha(1f);

                // Set the click event
                holder.actionArea.setOnClickListener(new View.OnClickListener(){
                    // Each bind sets a new listener, so a recycled row never keeps the listener
                    // from its earlier prize.
                    public void onClick(View view) {

                        // Initialize a new Intent with the current Activity
                        Intent myIntent = new Intent(context, LoyaltyRedeemActivity.class);

                        // The prize and card travel as JSON strings under the keys "prize" and
                        // "loyaltyCard", which the redeem screen must read back.
                        myIntent.putExtra("prize", prize.toJSON().toString());
                        myIntent.putExtra("loyaltyCard", loyaltyCard.toJSON().toString());

                        ((Activity)context).startActivityForResult(myIntent, CarambolahConstants.REQUEST_CODE_REDEEM);

                    }
                });

            }

            // If it's not available (user doesn't have enough points)
            else {

                // Set alpha value
                holder.actionArea.setAlpha(ALPHA_VALUE);

                // Set a toast message
                holder.actionArea.setOnClickListener(new View.OnClickListener(){
                    // Unavailable prizes stay clickable but only explain why redeeming is not
                    // possible.
                    public void onClick(View view) {

                        // The message is read from resources on each click, so it follows the
                        // current locale.
                        String INSUFFICIENT_POINTS = context.getResources().getString(R.string.carambolah_loyalty_card_insufficient_points);

                        Toast.makeText(context, INSUFFICIENT_POINTS, Toast.LENGTH_SHORT).show();

                    }
                });

            }

            return convertView;
        }


        /** ListContent Interactions **/
        public void loadContent() {
        	
        	// A fresh service object is created for each load.
        	PrizeWebService service = new PrizeWebService();
        	
        	// The request is asynchronous, and results arrive in onComplete.
        	service.getPrizes(loyaltyCard, new WebServiceArrayCallback<Prize>() {
                public void onComplete(List<Prize> objects, Exception exception) {

                    // Clearing first keeps repeated loads from stacking duplicate rows.
                    emptyList();
                    pullToRefresh.setRefreshComplete();

                    // An empty result leaves the list empty and shows the empty message instead of
                    // rows.
                    if(!objects.isEmpty()) {
                        // Sorts ascending by points, so prizes costing 500, 100 and 300 are shown
                        // as 100, 300, 500.
                        Collections.sort(objects, new Comparator<Prize>() {
                            @Override
                            public int compare(final Prize emp1, final Prize emp2) {
                                final Integer value1 = emp1.getPoints();
                                final Integer value2 = emp2.getPoints();
                                return value1.compareTo(value2);
                            }
                        });
                        addContent(objects);
                    }
                    else {
                        emptyListLayoutToEmptyMessage();
                    }

                }
            });
            
        }
        
        /**
         * notifyDataSetChanged makes the ListView redraw, and it hides the empty view once rows
         * exist.
         */
        public void addContent(List<Prize> prizes) {
        	listContent.addAll(prizes);
        	notifyDataSetChanged();
        }
        
        /**
         * Resets the list to zero rows, which brings the empty view back until new content is
         * added.
         */
        public void emptyList() {
        	listContent.clear();
            notifyDataSetChanged();
        }
        
        
        /** Empty Layout Control **/
        
        public void emptyListLayoutBind() {
        	
        	// Bind the empty layout views
        	listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_empty_loading);
        	// Views are looked up on every call through the fragment's root view rather than
        	// cached once.
        	listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_empty_message);

            try {
                // Tapping the empty message retries the load. Any failure while attaching the
                // listener is printed and ignored.
                listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View view) {
                        loadContent();
                    }
                });
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        
        /**
         * Switches the empty layout to its loading state. Exceptions such as a missing view are
         * swallowed.
         */
        public void emptyListLayoutToLoadingWheel() {
        	emptyListLayoutBind();
        	
        	try {
            	listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
        		listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
        	} catch(Exception e) {
        	}
        }
        
        /**
         * Switches the empty layout to the message that can be tapped to reload. Exceptions are
         * swallowed.
         */
        public void emptyListLayoutToEmptyMessage() {
        	emptyListLayoutBind();
        	
        	try {
        		listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
        		listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
        	} catch(Exception e) {
        	}
        }
        

    }
	
}
