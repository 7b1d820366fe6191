/*
 * Shows the user's loyalty cards in a pull-to-refresh list and lets them send a scanned QR code to
 * the loyalty web service. onCreateView inflates the layout, sets up pull-to-refresh and the list
 * adapter, wires the scan button and starts a load. onResume and the pull gesture reload through
 * the adapter's loadContent, which clears the rows, asks LoyaltyCardWebService for the cards and
 * either refills the list or shows the empty message. The scan button checks location and then a
 * stored "accessToken" before opening the scanner. The scan comes back in onActivityResult, which
 * posts the code with the location when there is one and reloads on success; redeem results there
 * are forwarded to a feedback screen. The inner adapter shares the fragment's pullToRefresh and
 * activity.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardActivity;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardRedeemFeedback;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.carambolah.CarambolahConstants;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.webservices.LoyaltyCardWebService;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Registered as the pull-to-refresh listener in configureListView, so a pull gesture lands in
 * onRefreshStarted.
 */
public class LoyaltyFragment extends Fragment implements OnRefreshListener {

    /**
     * Key under which newInstance stores the position in the fragment arguments.
     */
    private static final String ARG_POSITION = "position";

    /**
     * Root of the inflated layout; it is assigned in onCreateView before the configure methods,
     * which look up their child views through it.
     */
    private View view;
    /**
     * Also used by the adapter's load callback to end the refresh indicator.
     */
    private PullToRefreshLayout pullToRefresh;
    /**
     * Created in configureListView; before that, refreshContent's call on it throws, and
     * refreshContent catches the exception.
     */
    private LoyaltyCardListViewAdapter listViewAdapter;
    private Button scanButton;

    public static LoyaltyFragment newInstance(int position) {
        LoyaltyFragment f = new LoyaltyFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Builds a new SecurePreferences on each call from the application context, so it needs the
     * fragment to be attached to an activity.
     */
    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getActivity().getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.appricot_fragment_loyalty_card, container, false);
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.appricot_loyalty_list_pulltorefresh);
        // Must run before refreshContent, which needs the adapter this creates, and after
        // pullToRefresh is found, since it sets that layout up.
        configureListView();
        configureQRCodeReaderButton();
        // The adapter's constructor and onResume also load, so a first display sends several
        // requests. Each reply clears the list before adding, so the rows come only from the last
        // reply.
        refreshContent();
        return view;
    }

    @Override
    public void onRefreshStarted(View view) {
        // The load callback calls setRefreshComplete, which ends the pull indicator.
        listViewAdapter.loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment becomes visible again, for example on return from a card
        // or feedback screen.
        refreshContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code of the scan started by openQRCodeReader through IntentIntegrator; REQUEST_CODE_REDEEM
        // below is handled as a separate redeem flow.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // For RESULT_OK the intent is expected to be non-null and to carry the decoded
                // text under SCAN_RESULT.
                final String contents = intent.getStringExtra("SCAN_RESULT");
                intent.getStringExtra("SCAN_RESULT_FORMAT");
                String code;

                try {
                    // Encodes the code for the request, e.g. "a b&c" becomes "a+b%26c"; if
                    // encoding throws, for instance on null contents, the raw text is used.
                    code = URLEncoder.encode(contents, "UTF-8");
                }catch(Exception e1){
                    code = contents;
                }
                
                // Current location and accuracy, if available
                GPSTracker gpsTracker = new GPSTracker(getActivity());
                // Location and accuracy stay null when no location is available, and are passed to
                // scanCode that way.
                LatLng currentLoc = null;
                Float accuracy = null;
                // If getLatitude succeeds but getLocation returns null, the NPE is caught after
                // currentLoc is set, so the location is sent with a null accuracy.
                try{    
                    if(gpsTracker.canGetLocation()){
                        currentLoc = new LatLng(gpsTracker.getLatitude(),gpsTracker.getLongitude());
                        accuracy = new Float(gpsTracker.getLocation().getAccuracy());
                    }
                }catch(NullPointerException e1){
                    e1.printStackTrace();
                }

                // Blocks the screen until the request ends; it is dismissed both in the callback
                // and on the offline path.
                final RalvefenProgressDialog pd = new RalvefenProgressDialog(getActivity());
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();

                // The connection is checked before the request; when offline, only an error toast
                // is shown.
                if(this.isOnline(getActivity())){
                    LoyaltyCardWebService loyaltyCardWebService = new LoyaltyCardWebService();
                    loyaltyCardWebService.scanCode(code, currentLoc, accuracy, new WebServiceResourceCallback<StatusFeedback>() {

                        @Override
                        public void onComplete(StatusFeedback st, Exception e) {
                            // On success, reloads the list so the cards reflect the scan.
                            if (e == null) {
                                Toast toast = Toast.makeText(getActivity(), R.string.carambolah_qrcode_reader_success, Toast.LENGTH_LONG);
                                toast.show();
                                listViewAdapter.loadContent();
                            } else {
                                // On error, shows the server's message; if st is null the NPE is
                                // caught and the default error text is shown instead.
                                try {
                                    Toast toast = Toast.makeText(getActivity(), st.getMessage()+"", Toast.LENGTH_LONG);
                                    toast.show();
                                } catch (Exception exception) {
                                    Toast toast = Toast.makeText(getActivity(), R.string.carambolah_qrcode_reader_default_error, Toast.LENGTH_LONG);
                                    toast.show();
                                    exception.printStackTrace();
                                }
                            }
                            // Reached on success and failure alike, so the dialog always closes
                            // once the callback runs.
                            pd.dismiss();
                        }
                    });
                }else{
                    Toast toast = Toast.makeText(getActivity(), R.string.carambolah_qrcode_reader_connection_error, Toast.LENGTH_LONG);
                    toast.show();
                    pd.dismiss();
                }

            }
        } else if (requestCode == CarambolahConstants.REQUEST_CODE_REDEEM) {
            // Only RESULT_OK and RESULT_ERROR open the feedback screen; any other result code,
            // such as a cancel, does nothing.
            if (resultCode == Activity.RESULT_OK) {
                Intent feedback = new Intent(getActivity(), LoyaltyCardRedeemFeedback.class);
                // Here SCAN_RESULT holds an int result code, unlike the string read under the same
                // key in the scan branch.
                feedback.putExtra("SCAN_RESULT", Activity.RESULT_OK);
                feedback.putExtra("PRIZE_TITLE", intent.getStringExtra("PRIZE_TITLE"));
                startActivity(feedback);
            } else if (resultCode == CarambolahConstants.RESULT_ERROR) {
                Intent feedback = new Intent(getActivity(), LoyaltyCardRedeemFeedback.class);
                feedback.putExtra("SCAN_RESULT", CarambolahConstants.RESULT_ERROR);
                startActivity(feedback);
            }
        }

    }

    public void showWelcomeAccount() {
        Intent welcomeIntent = new Intent(getActivity(), WelcomeActivity.class);
        // Opens the welcome screen at position 2; showWelcomeGPS uses position 1.
        welcomeIntent.putExtra("position", 2);
        startActivity(welcomeIntent);
    }

    /**
     * Returns true while the active network is connected or connecting, and false when there is no
     * active network.
     */
    public boolean isOnline(Activity fa) {
        Log.v("testConnection", "HIT");
        ConnectivityManager cm = (ConnectivityManager) fa.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void showWelcomeGPS() {
        Intent welcomeIntent = new Intent(getActivity(), WelcomeActivity.class);
        welcomeIntent.putExtra("position", 1);
        startActivity(welcomeIntent);
    }

    public void openQRCodeReader() {
        // Built for the support fragment, so the scan result is delivered to this fragment's
        // onActivityResult rather than to the activity.
        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setCaptureLayout(R.layout.carambolah_activity_qrcode_reader);
        integrator.setLegacyCaptureLayout(R.layout.carambolah_activity_qrcode_reader);
        // Accepts only QR formats and locks the scanner to portrait.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        integrator.initiateScan();
    }

    private void configureQRCodeReaderButton() {

        scanButton = (Button) view.findViewById(R.id.appricot_loyalty_card_button_action);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Location is checked first and then the account; the scanner opens only when both
                // checks pass.
                GPSTracker gpsTracker = new GPSTracker(getActivity().getApplicationContext());
                if (!gpsTracker.canGetLocation()) {
                    showWelcomeGPS();

                } else {
                    // Only the presence of the key is checked, not its value.
                    if (!getSecurePreferences().containsKey("accessToken")) {
                        showWelcomeAccount();
                    } else {
                        openQRCodeReader();
                    }
                }
            }
        });

        ImageView buttonIcon = (ImageView) view.findViewById(R.id.appricot_activity_suggestions_button_icon);
        Drawable icon = buttonIcon.getDrawable();
        // mutate gives this view its own drawable state, so the color filter doesn't tint other
        // views that load the same resource.
        icon.mutate().setColorFilter(getResources()
                        .getColor(R.color.brand_actionbar_text_color_primary),
                PorterDuff.Mode.SRC_IN);
    }

    private void configureListView() {
        // Set up pull-to-refresh on the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(.35f)  // the user has to scroll down 35% of the screen for a refresh to be started
                        .build())
                .allChildrenArePullable()
                        // We'll set the OnRefreshListener, so we'll be notified when a refresh is
                        //     started by the user
                .listener(this)
                        // Finally commit the setup to our PullToRefreshLayout
                .setup(pullToRefresh);

        // Now find our ListView
        ListView listView = (ListView) view.findViewById(R.id.appricot_fragment_loyalty_card_listview);
       
        // The constructor starts loading at once, before the adapter is set on the list.
        listViewAdapter = new LoyaltyCardListViewAdapter(getActivity());
        listView.setAdapter(listViewAdapter);
       
        // Give listview empty layout
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.appricot_loyalty_card_list_empty_layout);
        // The list shows this layout whenever the adapter has no cards.
        listView.setEmptyView(emptyLayout);
        
        // Give listview footer layout
        RelativeLayout footerLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.appricot_fragment_loyalty_card_list_footer, null);
        // The footer is appended after the card rows.
        listView.addFooterView(footerLayout);

    }

    /**
     * Swallows errors such as the adapter not existing yet, so callers need no guard.
     */
    public void refreshContent() {
        try {
            listViewAdapter.loadContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner class, so it reads the fragment's getActivity() and pullToRefresh directly.
     */
    public class LoyaltyCardListViewAdapter extends BaseAdapter {

        /**
         * Filled only by addContent and cleared by emptyList.
         */
        private List<LoyaltyCard> listContent = new ArrayList<LoyaltyCard>();
        private Context context;
    	private LayoutInflater inflater;
    	
    	/**
    	 * These two fields are looked up from the activity again each time the empty state
    	 * changes.
    	 */
    	private LinearLayout listEmptyLayoutEmptyMessage;
        private ProgressBar listEmptyLayoutLoadingWheel;

        public LoyaltyCardListViewAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            loadContent();
        }

        @Override
        public int getCount() {
            return this.listContent.size();
        }

        @Override
        public Object getItem(int position) {
            return this.listContent.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so it is not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {

        	// Caches the row's child views on the row, so a recycled row skips the findViewById
        	// calls.
        	class ViewHolder{
				TextView title;
				TextView currentPoints;
				RelativeLayout actionArea;
                ImageView image;
			}
		    ViewHolder holder;
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.appricot_fragment_loyalty_card_list_item, parentView, false);
				holder.title = (TextView) convertView.findViewById(R.id.appricot_loyalty_card_list_item_title);
				holder.currentPoints = (TextView)  convertView.findViewById(R.id.appricot_loyalty_card_list_item_points);
				holder.actionArea = (RelativeLayout) convertView.findViewById(R.id.appricot_loyalty_card_list_item_wrapper);
                holder.image = (ImageView)convertView.findViewById(R.id.appricot_list_item_loyalty_card_image);
				convertView.setTag(holder);
			}else{
			  holder = (ViewHolder)convertView.getTag();
			}

            // Final so the click listener below captures this row's card.
            final LoyaltyCard item = listContent.get(position);

			holder.title.setText(item.getTitle());
            // The balance is printed as a whole number with the fraction dropped, e.g. 12.9 shows
            // as 12. A null balance shows none, also on a recycled view.
            if(item.getBalance() != null) {
                // Goes through the balance's string form and drops the fraction, e.g. 12.9 shows
                // as 12 and -3.7 as -3.
                Double points = Double.parseDouble(String.valueOf(item.getBalance()));
                holder.currentPoints.setText(String.valueOf(points.intValue()));
            } else {
                holder.currentPoints.setText("");
            }

            String photo = item.getPhoto();
            // A null photo clears the recycled row's image and pending load.
            if (photo != null) {
                Picasso.with(context).load(photo).into(holder.image);
            } else {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }

            // Set on every bind so a recycled row opens the card it now shows.
            holder.actionArea.setOnClickListener(new View.OnClickListener() {

                
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(context, LoyaltyCardActivity.class);
                      // The card is passed to LoyaltyCardActivity as a JSON string extra.
                      myIntent.putExtra("loyaltyCard", item.toJSON().toString());
                      context.startActivity(myIntent);
                }
            });
            
            return convertView;
        }

        public void loadContent(){
            
        	// Clears at once so old rows vanish while the request is in flight.
        	emptyList();
        	LoyaltyCardWebService service = LoyaltyCardWebService.getInstance();
        	service.getCardsList(new WebServiceArrayCallback<LoyaltyCard>() {
				
				@Override
				public void onComplete(List<LoyaltyCard> objects, Exception e) {
					// Cleared again on reply so overlapping requests don't pile up rows.
					emptyList();
					// Ends the pull indicator for every load, including ones not started by a
					// pull.
					pullToRefresh.setRefreshComplete();
					// An empty reply shows the empty message instead of adding rows.
					if(!objects.isEmpty()){
						addContent(objects);
					}else{
						emptyListLayoutToEmptyMessage();
					}
				}
			});
        }
        
        /**
         * Appends rather than replaces; loadContent's callback clears first.
         */
        public void addContent(List<LoyaltyCard> loyaltyCards){
        	this.listContent.addAll(loyaltyCards);
        	notifyDataSetChanged();
        }

        public void emptyList(){
        	this.listContent.clear();
        	notifyDataSetChanged();
        }

        // Binds the views of the list's empty layout.
        public void emptyListLayoutBind(){
        	// Looks the views up through the activity's view tree; when the fragment is detached
        	// or the views are absent, the exception is printed and the fields are left as they
        	// were.
        	try{
        		listEmptyLayoutLoadingWheel = (ProgressBar) getActivity().findViewById(R.id.appricot_loyalty_card_list_empty_loading);
        		listEmptyLayoutEmptyMessage = (LinearLayout) getActivity().findViewById(R.id.appricot_loyalty_card_list_empty_message);
            
        		// Tapping the empty message starts a new load.
        		listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadContent();
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
        }
        
        /**
         * Shows the loading wheel and hides the empty message; errors from missing views are
         * ignored.
         */
        public void emptyListLayoutToLoadingWheel(){
        	emptyListLayoutBind();
            try{
            	listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
            	listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
        	}catch(Exception e){
        		
        	}
        }

        /**
         * Shows the empty message and hides the wheel; called when a reply has no cards.
         */
        public void emptyListLayoutToEmptyMessage(){
        	emptyListLayoutBind();
            try{
            	listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
            	listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
        	}catch(Exception e){
        		
        	}
        }
    }

}
