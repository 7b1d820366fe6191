/*
 * Shows the brand's stores as a list with pull-to-refresh, an empty layout and a tap target that
 * opens each store's showcase. onCreateView inflates the layout, attaches the inner
 * DirectoryListViewAdapter, registers this fragment as the refresh listener and triggers the first
 * load. The adapter fetches stores from the StoreWebService singleton. When a response arrives, it
 * clears its rows, ends the refresh indicator, and either shows the empty message or adds the
 * stores. The adapter uses the fragment's view and pullToRefresh, so it works only after
 * onCreateView has set them.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.ShowcaseActivity;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class DirectoryFragment extends Fragment implements OnRefreshListener {
 
    /**
     * Key for the tab position stored by newInstance.
     */
    private static final String ARG_POSITION = "position";
    
    private View view;
    
    private PullToRefreshLayout pullToRefresh;
    
    /**
     * An inner, non-static adapter, so it can use this fragment's view and pullToRefresh fields.
     */
    private DirectoryListViewAdapter listViewAdapter;
 
    public static DirectoryFragment newInstance(int position) {
        DirectoryFragment f = new DirectoryFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    							Bundle savedInstanceState) {   	
        
    	// Load the showcase tab view
        view = inflater.inflate(R.layout.appricot_fragment_showcase, container, false);
        
        // Bind the list view
        ListView listView = (ListView) view.findViewById(R.id.appricot_fragment_showcase_listview);
        
        // Enable list adapter
        listViewAdapter = new DirectoryListViewAdapter(getActivity());
        
        // Set the list adapter on the list view
        listView.setAdapter(listViewAdapter);        
        
        // Setup pull to refresh
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.appricot_fragment_showcase_pull_to_refresh);
        // Registers this fragment as the listener, so a pull calls onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity()).options(Options.create()
                .scrollDistance(.35f)
                .build()).listener(this).setup(pullToRefresh);
        
        // Setup the empty layout
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.appricot_fragment_showcase_empty_layout);
        // ListView shows this layout whenever the adapter reports zero rows.
        listView.setEmptyView(emptyLayout);                
        
        // Load content to the list
        listViewAdapter.loadContent();
        
        // Return the view
        return view;
    }
    
    @Override
    public void onRefreshStarted(View view) {
        // Reloads without clearing first, so the current rows stay on screen and no loading wheel
        // appears until the new response replaces them.
        listViewAdapter.loadContent();
    }
    
    /**
     * List Adapter
     */
    
    public class DirectoryListViewAdapter extends BaseAdapter {
    	
    	/**
    	 * Loading wheel and empty message of the fragment's empty state, found again on each
    	 * toggle by emptyListLayoutBind.
    	 */
    	private LinearLayout listEmptyLayoutEmptyMessage;
    	private ProgressBar listEmptyLayoutLoadingWheel;
        
        private ArrayList<Store> listContent = new ArrayList<Store>();
        
        private LayoutInflater inflater;
        
        /**
         * Must be an Activity, because the row click casts it to start ShowcaseActivity for a
         * result.
         */
        private Context context;

        public DirectoryListViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Local holder class cached in the row tag, so recycled rows skip findViewById.
        	class ViewHolder {
    	        TextView text;
    	        RelativeLayout actionArea;
    	    }
        	
        	ViewHolder holder;
        	
            if (convertView == null) {
            	holder = new ViewHolder();
            	
                convertView = inflater.inflate(R.layout.appricot_fragment_showcase_list_item, parent, false);
                
                holder.text = (TextView) convertView.findViewById(R.id.appricot_fragment_showcase_list_item_title);
                holder.actionArea = (RelativeLayout) convertView.findViewById(R.id.appricot_list_item_showcase_store_wrapper);
                
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }
            
            // Final so the click listener captures this row's store. The listener is replaced on
            // every bind.
            final Store store = (Store) getItem(position);
            
            holder.text.setText(store.getTitle());
            
            // Load the store page
            holder.actionArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					Intent myIntent = new Intent(context, ShowcaseActivity.class);
		        	myIntent.putExtra("storeTitle", store.getTitle());
		        	// The id goes out as an int extra alongside the title. The result comes back
		        	// to the Activity with request code 0.
		        	myIntent.putExtra("storeId", store.getId());
		        	((Activity) context).startActivityForResult(myIntent, 0);
				}
			});
            
            return convertView;
        }
        
        /**
         * The wheel shows only when the list is empty. When rows are present, a refresh keeps them
         * visible until the response arrives.
         */
        public void loadContent() {
        	// If our list is empty, show the loading wheel
        	if (listContent.isEmpty()) {
        		emptyListLayoutToLoadingWheel();
        	}
        	
            StoreWebService service = StoreWebService.getInstance();            
            
            service.getBrandStores(new WebServiceArrayCallback<Store>() {
				// Rows are cleared only when the response arrives, and then the pull indicator is
				// stopped. The exception argument is not read.
				@Override
				public void onComplete(List<Store> response, Exception exception) {
					// Empty list
					emptyList();
					
					// Stop the loading to hide the progressbar
					pullToRefresh.setRefreshComplete();	
					
					// If we didn't get any info from the server, show the empty message
					if(response.isEmpty()) {
						// An empty response, after the clear above, leaves the list at zero rows.
						// The empty layout then shows with the message instead of the wheel.
						emptyListLayoutToEmptyMessage();
					} else {
						addContent(response);
					}
				}
			});
        }

		/**
		 * Appends; loadContent clears first, so a reload does not duplicate stores.
		 */
		public void addContent(List<Store> content) {
			listContent.addAll(content);

			notifyDataSetChanged();
		}
        
        public void emptyList() {
        	listContent.clear();
    		
    		notifyDataSetChanged();
    	}
        
        /**
         * Finds the views in the fragment's view on every call and re-attaches the listener, so
         * tapping the empty message retries loadContent.
         */
        public void emptyListLayoutBind() {
    		listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.appricot_fragment_showcase_empty_loading);
    		listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.appricot_fragment_showcase_empty_message);					
    		
    		try {
	        	listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadContent();
					}
				});
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	/**
    	 * Both toggles swallow any exception, so a missing view leaves the layout as it was.
    	 */
    	public void emptyListLayoutToLoadingWheel() {
    		emptyListLayoutBind();
    		
    		try {
				listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
				listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
    		} catch(Exception e) {};
    	}
    	
    	public void emptyListLayoutToEmptyMessage() {
    		emptyListLayoutBind();
    		
    		try {
				listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
				listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
    		} catch(Exception e) {};
    	}


    }
    
}
