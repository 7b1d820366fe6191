package br.com.ralvefen.common.views.fragments;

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
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.views.activities.NotificationActivity;
import br.com.ralvefen.common.webservices.NotificationWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Shows the user's notifications in a list with pull-to-refresh. A refresh reloads the whole list
 * from the web service.
 */
public class NotificationFragment extends Fragment implements OnRefreshListener {

    NotificationListViewAdapter listViewAdapter;
    View view;
    PullToRefreshLayout pullToRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflates the view
        view = inflater.inflate(R.layout.ralvefen_fragment_notification, container, false); // Inflate the layout for this fragment

        // Pull to refresh
        pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.ralvefen_fragment_notification_pull_to_refresh);
        // The user must pull 35% of the view's height to start a refresh.
        ActionBarPullToRefresh.from(getActivity()).options(Options.create().scrollDistance(.35f).build()).listener(this).setup(pullToRefresh);

        // Gets the notification ListView widget
        ListView listView = (ListView) view.findViewById(R.id.ralvefen_fragment_notification_list_view);
        listViewAdapter = new NotificationListViewAdapter(getActivity());
        listView.setAdapter(listViewAdapter);

        // Empty List View
        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.ralvefen_fragment_notification_empty_layout);
        // The empty layout holds the loading wheel, the empty message and the error view, which
        // are toggled by the emptyListLayoutTo* methods.
        listView.setEmptyView(emptyLayout);

        // Loads the first batch of data
        listViewAdapter.loadContent();

        return view;
    }

    @Override
    public void onRefreshStarted(View view) {

        listViewAdapter.loadContent();

    }

    /**
     * Inner class, because it uses the fragment's view and pullToRefresh.
     */
    public class NotificationListViewAdapter extends BaseAdapter {

        // The adapter inflater, it is necessary to create the list item views within the adapter
        private LayoutInflater inflater;

        // The context, it is used to start Activities from inside the adapter
        private Context context;

        // The list content. All data is prepared in this ArrayList
        private List<Notification> listContent;

        // Constructor
        public NotificationListViewAdapter(Context context) {
            this.listContent = new ArrayList<Notification>();
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
        }

        // Provides the item count to the listView
        @Override
        public int getCount() {
            return this.listContent.size();
        }

        // Gets the item on the index idx
        @Override
        public Object getItem(int idx) {
            return this.listContent.get(idx);
        }

        // Gets the item list Id according with the index idx
        @Override
        public long getItemId(int idx) {
            // The position doubles as the id, so ids are not stable across reloads.
            return idx;
        }

        // Builds or recycles the view of the notification at index i
        @Override
        public View getView(final int i, View currentView, ViewGroup viewGroup) {

            // The view holder, it is necessary for the view listview optimization
            class ViewHolder {
                TextView shortText;
                TextView schedule;
                View readLayerView;
            }

            ViewHolder holder;

            // Inflates a new ListView item
            if (currentView == null) {
                holder = new ViewHolder();

                currentView = inflater.inflate(R.layout.ralvefen_fragment_notification_list_item, viewGroup, false);

                // holder/widget initialization
                holder.shortText = (TextView) currentView.findViewById(R.id.ralvefen_fragment_notification_list_item_short_text);
                holder.schedule = (TextView) currentView.findViewById(R.id.ralvefen_fragment_notification_list_item_date);
                holder.readLayerView = currentView.findViewById(R.id.ralvefen_fragment_notification_list_item_read_layer);

                // Sets the holder
                currentView.setTag(holder);

            } else {
                // We already have a ListView item, so lets recycle it by getting it from the holder
                holder = (ViewHolder) currentView.getTag();
            }

            final Notification item = (Notification) getItem(i);

            // Binds data
            holder.shortText.setText(item.getShortText());
            holder.schedule.setText(item.getPrettyDate());

            if (item.isRead()) {
                // Both branches set visibility explicitly. A recycled row would otherwise keep the
                // read state of the item it last showed.
                holder.readLayerView.setVisibility(View.VISIBLE);
            } else {
                holder.readLayerView.setVisibility(View.INVISIBLE);
            }


            // This will catch the event when someone clicks on that item
            currentView.setOnClickListener(new View.OnClickListener() {
                // A new listener is set on every bind, so it always refers to the item at this
                // position. The notification is passed in its toString() form.
                @Override
                public void onClick(View v) {

                    // Fires the intent to open the 'NotificationActivity' activity and shows the notification.
                    Intent i = new Intent(context, NotificationActivity.class);
                    String notificationString = item.toString();
                    i.putExtra("notification", notificationString);

                    context.startActivity(i);

                }
            });

            return currentView;
        }

        // Loads the first screen content
        public void loadContent() {

            // The loading wheel is shown only when there is nothing on screen. During a
            // pull-to-refresh the old items stay visible until the reply arrives.
            if (listContent.isEmpty()) {
                emptyListLayoutToLoadingWheel();
            }
            final NotificationWebService apiService = NotificationWebService.getInstance();
            apiService.getMessages(new WebServiceArrayCallback<Notification>() {
                @Override
                public void onComplete(List<Notification> resource, Exception exception) {
                    // The cast assumes every error passed in is a VolleyError. Any other exception
                    // type would throw here.
                    VolleyError volleyError = (VolleyError) exception;
                    // The list is cleared before the result is checked, so a failed reload empties
                    // the list and shows the error view.
                    NotificationListViewAdapter.this.emptyList();
                    pullToRefresh.setRefreshComplete();
                    // A null resource with no error would throw here.
                    if (volleyError == null && !resource.isEmpty()) {
                        NotificationListViewAdapter.this.addContent(resource);
                    } else if (volleyError == null && resource.isEmpty()) {
                        NotificationListViewAdapter.this.emptyListLayoutToEmptyMessage();
                    } else {
                        NotificationListViewAdapter.this.emptyListLayoutToEmptyDefaultError();
                    }
                }
            });

        }

        // Adds a new series of items to the list
        public void addContent(List<Notification> list) {
            // Appends to the list. Callers clear it first when they need a replacement.
            this.listContent.addAll(list);
            this.notifyDataSetChanged();
        }

        public void emptyList() {
            this.listContent.clear();
            this.notifyDataSetChanged();
        }

        // Empty list layouts
        private ProgressBar listEmptyLayoutLoadingWheel;
        private LinearLayout listEmptyLayoutEmptyMessage;
        private LinearLayout listEmptyLayoutEmptyDefaultError;

        /**
         * Views are looked up again on every state change. Tapping the empty message retries the
         * load.
         */
        public void emptyListLayoutBind(){
            listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.ralvefen_fragment_notification_empty_loading);
            listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.ralvefen_fragment_notification_empty_message);
            listEmptyLayoutEmptyDefaultError = (LinearLayout) view.findViewById(R.id.ralvefen_fragment_notification_empty_default_error);
            try {
                listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadContent();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The try blocks in these three methods ignore failures, such as a missing view, so the
         * state switch simply does nothing.
         */
        public void emptyListLayoutToLoadingWheel(){
            emptyListLayoutBind();
            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
                listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
                listEmptyLayoutEmptyDefaultError.setVisibility(View.GONE);
            }catch (Exception ex){}
        }

        public void emptyListLayoutToEmptyMessage(){
            emptyListLayoutBind();
            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
                listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
                listEmptyLayoutEmptyDefaultError.setVisibility(View.GONE);
            }catch (Exception ex){}
        }

        public void emptyListLayoutToEmptyDefaultError(){
            emptyListLayoutBind();
            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
                listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
                listEmptyLayoutEmptyDefaultError.setVisibility(View.VISIBLE);
            }catch (Exception ex){}
        }

    }

}
