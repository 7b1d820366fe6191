/*
 * Lists the stores where the card held by LoyaltyCardActivity is valid, each with its distance
 * from the user, in a pull-to-refresh list. onCreateView reads the card, wires the refresh layout
 * and list, and starts a load in the inner adapter. The load runs on the calling thread. It clears
 * the rows, ends the refresh indicator and shows the loading wheel. It then measures each valid
 * store against the GPSTracker position and adds only the stores it could measure. If the card has
 * no valid stores, or none could be measured, the empty layout shows a message that reloads when
 * tapped. Tapping a row opens StoreActivity with the store as JSON.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardActivity;
import br.com.ralvefen.appricot.views.activities.StoreActivity;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.utils.GPSTracker;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so a pull gesture calls onRefreshStarted.
 */
public class LoyaltyCardTabVenuesFragment extends Fragment implements OnRefreshListener {

	
	/**
	 * Initialization
	 */
	
    private LoyaltyCard loyaltyCard;
    /**
     * The adapter reads this field to end the refresh animation at the start of each load.
     */
    private PullToRefreshLayout pullToRefresh;
    private LoyaltyCardTabVenuesAdapter listViewAdapter;
    /**
     * Root view that the adapter searches for the empty-layout children.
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
        view = inflater.inflate(R.layout.carambolah_fragment_loyalty_card_detail_tab_stores, container, false);

        // The hosting activity holds the loyaltyCard data
        LoyaltyCardActivity activity = (LoyaltyCardActivity) this.getActivity();

        // Set the card from the activity
        loyaltyCard = activity.getLoyaltyCard();

        // Bind the Pull To Refresh
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.appricot_loyalty_card_tab_venues_pulltorefresh);
        // Every child can start a pull, and this fragment receives the refresh callback.
        ActionBarPullToRefresh.from(activity)
                .options(Options.create()
                                .scrollDistance(.35f)
                                .build()
                )
                .allChildrenArePullable()
                .listener(this)
                .setup(pullToRefresh);

        // Bind the lists
        ListView listView = (ListView) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_listview);
        // The adapter casts this context to Activity when a row is tapped, so it must be the
        // hosting activity.
        listViewAdapter = new LoyaltyCardTabVenuesAdapter(this.getActivity());
        listView.setAdapter(listViewAdapter);

        // Load the content
        listViewAdapter.loadContent();

        // Bind the empty layout
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_empty);
        // Shown while the adapter has no rows: first the loading wheel, later the empty message.
        listView.setEmptyView(emptyLayout);
        return view;
    }


    /** Callback Methods **/
    @Override
    public void onRefreshStarted(View view) {
    	// loadContent ends the refresh indicator itself.
    	listViewAdapter.loadContent();
    }
    
    
    /**
	 * Adapters
	 */

    public class LoyaltyCardTabVenuesAdapter extends BaseAdapter {
    	
    	// Variables
        private Context context;
        private LayoutInflater inflater;
        /**
         * Rows in the card's own store order, filled only with stores whose distance could be
         * computed.
         */
        private ArrayList<Store> listContent = new ArrayList<Store>();
        
        // View bindings
        private ProgressBar listEmptyLayoutLoadingWheel;
        private LinearLayout listEmptyLayoutEmptyMessage;
        

        // Adapter
        public LoyaltyCardTabVenuesAdapter(Context _context) {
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
            // The id is the row position, not a store identity.
            return position;
        }

        
        /**
         * Stored in the row's tag so that recycled rows reuse their looked-up views.
         */
        class ViewHolder {
           TextView title;
           TextView distance;
           TextView address;
           RelativeLayout actionArea;
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.carambolah_fragment_loyalty_card_detail_tab_stores_list_item, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_title);
                holder.distance = (TextView) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_distance);
                holder.address = (TextView) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_address);
                holder.actionArea = (RelativeLayout) convertView.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_wrapper);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads the backing list directly, the same data getItem returns.
            final Store item = listContent.get(position);

            // Bind each textView
            holder.title.setText(item.getTitle());
            // Without a formatted distance the field is hidden, so a recycled row never shows
            // another store's value.
            if(item.getPrettyDistanceFromUser() != null) {
                 holder.distance.setText(item.getPrettyDistanceFromUser());
                 holder.distance.setVisibility(View.VISIBLE);
             }
             else {
                 holder.distance.setVisibility(View.GONE);
             }
            holder.address.setText(item.getAddressWithNeighborhood());

            // Set the click event
            holder.actionArea.setOnClickListener(new View.OnClickListener(){
                // A new listener is set on every bind, capturing this row's store.
                public void onClick(View v) {

                    Intent myIntent = new Intent(context, StoreActivity.class);
                    // The store is passed as a JSON string under the key "store". The request code
                    // is 0.
                    myIntent.putExtra("store", item.toJSON().toString());
                    ((Activity)context).startActivityForResult(myIntent, 0);

                }
            });

            return convertView;
        }


        /** ListContent Interactions **/
        private void loadContent() {
            
        	// Clearing first keeps repeated loads from duplicating stores.
        	emptyList();
        	// The indicator ends right away because the work below is done before this method
        	// returns.
        	pullToRefresh.setRefreshComplete();
        	
        	// The list was just cleared, so this is always true and the loading wheel is shown.
        	if (listContent.isEmpty()) {
        		emptyListLayoutToLoadingWheel();
        	}
            
            // A card with no valid stores skips GPS entirely and shows the empty message.
            if (loyaltyCard.getValidStores().size() > 0) {

                /** Get GPS Location **/
                GPSTracker gpsTracker = new GPSTracker(context);

                /** Add The Item **/
                List<Store> finalContent = new ArrayList<Store>();

                // Stores are the card's own objects, so setting a distance here changes them for
                // every other user of the card.
                for (Store current:loyaltyCard.getValidStores()) {

                    // It needs to be in a try-catch block, because the store might not have the latitude/longitude set
                    try {
                    	
                        // Calculate the distance value from the user
                        Location storeLocation = new Location("storeLocation");
                        storeLocation.setLatitude(current.getLatitude());
                        storeLocation.setLongitude(current.getLongitude());
                        // The distance is taken from the tracker's current position and stored on
                        // the store in meters.
                        float distance = gpsTracker.getDistanceTo(storeLocation);

                        // Set the distance from the user
                        current.setDistanceFromUserInMeters(distance);

                        // Only stores that got this far are listed. One that throws is skipped,
                        // and the others still load.
                        finalContent.add(current);

                    }
                    catch(NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // Stop listening to the GPS
                gpsTracker.stopTracking();
                // The stores keep the card's order; no sort by distance is applied. If every store
                // was skipped, the empty message shows.
                addContent(finalContent);
                if (finalContent.isEmpty()) emptyListLayoutToEmptyMessage();
                
                
            }
            else {
                // No valid stores, so the wheel is replaced by the message, which can be tapped to
                // retry.
                emptyListLayoutToEmptyMessage();
            }
            
        }
        
        
        /**
         * Appends and redraws. A non-empty list hides the empty view.
         */
        public void addContent(List<Store> storesList) {
        	listContent.addAll(storesList);
        	notifyDataSetChanged();
        }
        
        /**
         * Drops all rows, so the empty view appears until content is added.
         */
        public void emptyList() {
        	listContent.clear();
            notifyDataSetChanged();
        }
        
        
        /** Empty Layout Control **/
        
        public void emptyListLayoutBind() {
        	
        	// Bind the empty layout views
        	listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_empty_loading);
        	// Looked up again on each call through the fragment's root view.
        	listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_empty_message);

            try {
                // Tapping the empty message runs the whole load again. Errors while attaching are
                // printed and ignored.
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
         * Shows the wheel and hides the message. Failures such as a missing view are swallowed.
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
         * Shows the tappable message and hides the wheel. Failures are swallowed.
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
