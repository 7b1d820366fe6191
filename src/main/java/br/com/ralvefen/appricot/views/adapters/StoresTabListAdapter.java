/*
 * Lists the brand's stores with their distance from the device, a call button and a tap target
 * that opens the store page. loadData clears the rows and, if GPSTracker can get a location, asks
 * StoreWebService for the stores. The callback turns each store with coordinates into a row of
 * title, formatted distance, phone and id, then stops the tracker and refreshes the list. getView
 * binds those rows, dims the call icon when the phone is empty, and routes taps to a call-confirm
 * dialog or to StoreActivity.
 */
package br.com.ralvefen.appricot.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.StoreActivity;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.views.dialogs.RalvefenCallConfirm;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoresTabListAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	/**
	 * Alpha for the call icon on rows whose phone is empty; rows with a phone are reset to full
	 * opacity.
	 */
	private float ALPHA_VALUE = 0.2f;
	
	/**
	 * Each row is a string array: 0 is the title, 1 the formatted distance, 2 the phone and 3 the
	 * store id as text. getView and its listeners read these fixed indexes.
	 */
	private List<String[]> mContent = new ArrayList<String[]>();
	
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1;
	
    public StoresTabListAdapter(Context context) {
         
    	mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    
    public void loadData() {
    	// The list is cleared and redrawn before the request, so old rows vanish at once. If no
    	// location is available, the list stays empty.
    	mContent.clear();
    	notifyDataSetChanged();
    	
    	// A new tracker is made on each call and is stopped inside the callback once the distances
    	// are computed.
    	final GPSTracker gpsTracker = new GPSTracker(mContext);
    	
    	final StoreWebService storeWebService = new StoreWebService();       
        
        // Get current location
        if(gpsTracker.canGetLocation()){
        	
            // Get Stores from API
            HashMap<String, Object> params = new HashMap<String, Object>();
            
        	// The request goes out with an empty params map. The callback reads only the stores
        	// list, not the exception.
        	storeWebService.getBrandStores(params, new WebServiceArrayCallback<Store>() {
				@Override
				public void onComplete(List<Store> stores, Exception exception) {
					
					// Put each store in our list
                    for(Store currentStore : stores){
                    	// A store without coordinates has no distance: left out, as on the map
                    	if (currentStore.getCoords() == null) continue;
                    	
                    	// Mount a location object representing the store to be able to calculate the distance from our current location
                    	Location storeLocation = new Location("storeLocation");

                        storeLocation.setLatitude(currentStore.getLatitude());
                        storeLocation.setLongitude(currentStore.getLongitude());
                    	
                		// Calculate the distance in km or m depending on the values
                        String distanceText = "%.2f m";
                		
                    	// Values above 1000 are shown in Km. For example, 1534.2 becomes "1.53
                    	// Km", while 850 stays "850.00 m".
                    	float distance = gpsTracker.getDistanceTo(storeLocation);
                    	
                    	if (distance > 1000) {
                    		distanceText = "%.2f Km";
                    		distance = distance / 1000;
                    	}
                    	
                    	// String.format uses the default locale, so the decimal separator may be a
                    	// comma, as in "1,53 Km".
                    	distanceText = String.format(distanceText, distance);	
                    	
                    	// Cast store id from int to string
                    	String storeId = Integer.toString(currentStore.getId());
                    	
                    	// Add store to list
                    	mContent.add(new String[] {currentStore.getTitle(), distanceText, currentStore.getPhone_1(), storeId});
                    }   
                    
                    // Stop GPS
                    gpsTracker.stopTracking();
            	     
					// There is one refresh after the whole loop, so the list redraws once with all
					// the stores.
					notifyDataSetChanged();
				}
			});        	
        }
    }

    @Override
    public int getCount() {
        return mContent.size();
    }

    @Override
    public Object getItem(int position) {
        return mContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
    	
    	ViewHolder holder;
    	
        if (convertView == null) {
        	holder = new ViewHolder();
        	
            convertView = mInflater.inflate(R.layout.appricot_fragment_stores_list_item, parentView, false);
            
            holder.title = (TextView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_title);
            holder.distance = (TextView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_distance);
            holder.call = (ImageView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_call);
            holder.actionArea = (RelativeLayout) convertView.findViewById(R.id.appricot_fragment_stores_list_item_wrapper);
            
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // Final so the listeners below can capture this row's phone and id.
        final String[] tempItem = mContent.get(position);
        
        holder.title.setText(tempItem[0]);
        holder.distance.setText(tempItem[1]);
        
        // Only an empty string counts as "no phone"; rows are recycled, so both branches set the
        // alpha and the listener.
        if ("".equals(tempItem[2])) {
        	// Set a transparent alpha value to the image because the store does
        	// not have a telephone to call
        	holder.call.setAlpha(ALPHA_VALUE);
        	holder.call.setOnClickListener(null);
        } else {
        	holder.call.setAlpha(1f);
        	holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        // Open the call dialog
			        openCallDialog(tempItem[2]);
				}
			});
        }
        
        // Passes the store id as a string extra. The cast requires mContext to be an Activity, and
        // StoreActivity's result returns to that Activity with request code 0.
        holder.actionArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Load the store page
				Intent myIntent = new Intent(mContext, StoreActivity.class);
	        	myIntent.putExtra("storeId", tempItem[3]);
	        	((Activity) mContext).startActivityForResult(myIntent, 0);
			}
        });
        
        
        
        return convertView;
    }
    
    /**
     * Shows the call-confirm dialog through the support fragment manager, so mContext must be a
     * FragmentActivity. Any exception, including a failed cast, is only logged with an empty tag.
     */
    private void openCallDialog(String phoneNumber) {
        try {
        	RalvefenCallConfirm dialog = new RalvefenCallConfirm();
        	dialog.setPhoneNumber(phoneNumber);
        	FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
            dialog.show(fm, "dialog");
        } catch (Exception e) {
        	Log.e("", e.getMessage());
        }
    }
    
	/**
	 * Drops all rows and redraws; unlike loadData, it starts no new request.
	 */
	public void emptyList() {
		mContent.clear();
		
		notifyDataSetChanged();
	}
    
    class ViewHolder {
    	TextView title;
    	TextView distance;
    	RelativeLayout actionArea;
    	ImageView call;
    }

}
