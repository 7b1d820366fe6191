/*
 * Shows a pull-to-refresh list of event log entries fetched from EventLogWebService. Both the
 * first load in onCreate and every pull or tap on the empty message go through the inner adapter's
 * loadContent. That method swaps the empty view to a loading wheel, calls the service, then clears
 * the list, ends the refresh indicator, and either shows the empty message or adds the entries in
 * reversed order. The adapter reads the activity's views and the pullToRefresh field directly, so
 * it must only be built after setContentView and the pull-to-refresh setup.
 */
package br.com.ralvefen.common.views.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.EventLog;
import br.com.ralvefen.common.views.RalvefenActivity;
import br.com.ralvefen.common.webservices.EventLogWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventLogActivity extends RalvefenActivity implements OnRefreshListener {
    /**
     * The adapter's callback calls setRefreshComplete on this, so it must be assigned before
     * loadContent first runs.
     */
    private PullToRefreshLayout pullToRefresh;
    private EventLogListViewAdapter listViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_event_log);
        configureActionBar();
        
        pullToRefresh = (PullToRefreshLayout) findViewById(R.id.ralvefen_activity_event_log_pulltorefresh);
        // Setting scrollDistance to 0.35 means a pull must cover 35% of the set distance before a
        // refresh starts.
        ActionBarPullToRefresh.from(this)
            .options(Options.create().scrollDistance(0.35f).build())
            .listener(this)
            .setup(pullToRefresh);
        
        ListView listView = (ListView) findViewById(R.id.ralvefen_activity_event_log_listview);
        
        listViewAdapter = new EventLogListViewAdapter(this);
        listView.setAdapter(listViewAdapter);
        
        RelativeLayout emptyLayout = (RelativeLayout) findViewById(R.id.ralvefen_activity_event_log_empty_layout);
        // The list shows this layout whenever the adapter reports zero rows, which covers both the
        // loading wheel and the empty message.
        listView.setEmptyView(emptyLayout);
        
        listViewAdapter.loadContent();
    }
    
    
    /*
     * Pull-to-refresh
     */
    @Override
    public void onRefreshStarted(View view) {
        // A pull reloads everything; existing rows stay visible until the reply comes back and
        // replaces them.
        listViewAdapter.loadContent();
    }
    
    
    /*
     * Action bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eventlog, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Home calls onBackPressed, and the item is then still passed to the superclass handler,
        // whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }
        
        return super.onOptionsItemSelected(item);
    }

    private void configureActionBar() {
        ActionBar ab = getActionBar();
        // getActionBar can return null, for example under a theme without an action bar, so the
        // setup is skipped in that case.
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(R.string.title_ralvefen_activity_event_log);
        }
    }


    /**
     * Holds the fetched entries in memory and also controls the empty-view widgets. As an inner
     * class it reaches the activity's findViewById and pullToRefresh.
     */
    public class EventLogListViewAdapter extends BaseAdapter {
        private List<EventLog> listContent = new ArrayList<EventLog>();
        private Context context;
        private LayoutInflater inflater;

        public EventLogListViewAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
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
            // Row ids are only positions, so they are not stable across reloads.
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
        
            // Caches the three TextViews on each row view so recycled rows skip the findViewById
            // lookups.
            class ViewHolder {
                TextView title;
                TextView text;
                TextView date;
            }
        
            ViewHolder holder;
        
            // Only a new row gets inflated and tagged. A recycled convertView already carries its
            // holder as its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // attachToRoot is false because the ListView attaches the returned row itself.
                convertView = inflater.inflate(R.layout.ralvefen_activity_event_log_list_item, parentView, false);
                holder.title = (TextView) convertView.findViewById(R.id.ralvefen_activity_event_log_list_item_title);
                holder.text = (TextView) convertView.findViewById(R.id.ralvefen_activity_event_log_list_item_text);
                holder.date = (TextView) convertView.findViewById(R.id.ralvefen_activity_event_log_list_item_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        
            EventLog item = (EventLog) getItem(position);
            holder.title.setText(item.getTitle());
            holder.text.setText(item.getPlainTextMessage());
            holder.date.setText(item.getPrettyDate());
        
            return convertView;
        }
    
    
        /*
         * Dados
         */
        public void loadContent() {
            // The loading wheel only appears when nothing is shown yet. On a refresh the old rows
            // stay on screen instead.
            if (listContent.isEmpty())
                emptyListLayoutToLoadingWheel();
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The limit is sent as the string "0" in the request parameters.
            params.put("limit", "0");
            
            EventLogWebService service = new EventLogWebService();
            service.getEventLog(params, new WebServiceArrayCallback<EventLog>() {
                @Override
                public void onComplete(List<EventLog> objects, Exception error) {
                    // Clearing happens inside the callback, so the old rows are replaced only
                    // after the reply arrives.
                    emptyList();
                    pullToRefresh.setRefreshComplete();
                    
                    // An empty reply leaves the list cleared and swaps the wheel for the empty
                    // message. Otherwise the entries are shown in the reverse of the order the
                    // service returned them.
                    if (objects.isEmpty())
                        emptyListLayoutToEmptyMessage();
                    else
                        addContent(reverseList(objects));
                }
            });
        }
    
        public void addContent(List<EventLog> eventLogList) {
            listContent.addAll(eventLogList);
            // notifyDataSetChanged makes the ListView redraw rows and re-check whether its empty
            // view should show.
            notifyDataSetChanged();
        }
    
        public void emptyList() {
            listContent.clear();
            notifyDataSetChanged();
        }


        /*
         * List view empty layout
         */
        private ProgressBar listEmptyLayoutLoadingWheel;
        private LinearLayout listEmptyLayoutEmptyMessage;

        /**
         * Looks the widgets up again on every call, and re-registers the listener so a tap on the
         * empty message runs loadContent again.
         */
        public void emptyListLayoutBind() {
            listEmptyLayoutLoadingWheel = (ProgressBar) findViewById(R.id.ralvefen_activity_event_log_empty_loading);
            listEmptyLayoutEmptyMessage = (LinearLayout) findViewById(R.id.ralvefen_activity_event_log_empty_message);
            
            // Any exception from setting the listener, such as a missing view, is only printed and
            // not passed on.
            try {
                listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadContent();
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the empty layout's inner widgets change. Whether the empty layout itself shows is
         * still decided by the ListView from the row count.
         */
        public void emptyListLayoutToLoadingWheel() {
            emptyListLayoutBind();
            
            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
                listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
            } catch (Exception e) { }
        }

        /**
         * Swaps the two children the other way, so the retry message shows. Exceptions here are
         * silently swallowed.
         */
        public void emptyListLayoutToEmptyMessage() {
            emptyListLayoutBind();
            
            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
                listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
            } catch (Exception e) { }
        }
    
    
        /*
         * Utils
         */
        private List<EventLog> reverseList(List<EventLog> eventLogList) {
            // Reverses a copy, so the list handed to the callback is left unchanged. For example,
            // [A, B, C] becomes [C, B, A].
            List<EventLog> reversedList = new ArrayList<EventLog>(eventLogList);
            Collections.reverse(reversedList);
            return reversedList;
        }
    }
}
