/*
 * Lists stores in a pull-to-refresh ListView, sorted by distance from the user when a location is
 * available and by title otherwise. onCreateView builds the list, wires the adapter and empty
 * view, and starts the first load; each pull, and each tap on the empty message, calls loadContent
 * again. The web service reply clears the list and then either fills it through one of the two
 * sorting paths or switches the empty layout to its message. While the list is empty during a
 * load, a spinner shows instead. Each row opens the store screen or a call confirmation dialog.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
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

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.StoreActivity;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.utils.GPSTracker;
import br.com.ralvefen.common.views.dialogs.RalvefenCallConfirm;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class StoresFragment extends Fragment implements OnRefreshListener {
    private static final String ARG_POSITION = "position";

    StoreListViewAdapter listViewAdapter;
    PullToRefreshLayout pullToRefresh;
    /**
     * Root view set in onCreateView. The adapter's empty-layout methods look their views up in it,
     * so they only work after onCreateView has run.
     */
    View                view;

    /**
     * Keeps the position in the arguments bundle, which the framework restores when it recreates
     * the fragment.
     */
    public static StoresFragment newInstance(int position) {
        StoresFragment f  = new StoresFragment();
        Bundle         b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Owns the store list and also drives loading, sorting and the empty-layout state, using the
     * fragment's root view and pull-to-refresh layout.
     */
    public class StoreListViewAdapter extends BaseAdapter {
        /**
         * Alpha for the call icon of a store without a phone number.
         */
        private float                  ALPHA_VALUE                  = 0.2f;
        private List<Store>            listContent                  = new ArrayList<>();
        private LayoutInflater         inflater;
        private Context                context;
        private ProgressBar            listEmptyLayoutLoadingWheel;
        private LinearLayout           listEmptyLayoutEmptyMessage;

        /**
         * The context must be a FragmentActivity for the cast in openCallDialog to succeed;
         * onCreateView passes getActivity().
         */
        public StoreListViewAdapter(Context context) {
            this.context  = context;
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
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parentView) {
            ViewHolder vh;

            // A recycled row keeps its ViewHolder in the tag, so the findViewById lookups run only
            // when a row is first inflated.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.appricot_fragment_stores_list_item, parentView, false);
                vh.title = (TextView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_title);
                vh.distance = (TextView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_distance);
                vh.actionArea = (RelativeLayout) convertView.findViewById(R.id.appricot_fragment_stores_list_item_wrapper);
                vh.call = (ImageView) convertView.findViewById(R.id.appricot_fragment_stores_list_item_call);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Final so the click listeners below act on this row's store; both listeners are set
            // again on every call, so a recycled row never keeps an old store.
            final Store item = listContent.get(position);

            vh.title.setText(item.getTitle());
            vh.distance.setText(item.getAddress());

            // Only stores with a phone number get a call listener; others get a dimmed call icon.
            // Rows are recycled, so both branches set the alpha and the listener.
            if (item.getPrettyPhone1().isEmpty()) {
                vh.call.setAlpha(ALPHA_VALUE);
                vh.call.setOnClickListener(null);
            } else {
                vh.call.setAlpha(1f);
                vh.call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCallDialog(item.getPrettyPhone1());
                    }
                });
            }

            // The store is passed as a JSON string under "store". A failure to serialize it or to
            // start the activity is only printed, so the tap does nothing.
            vh.actionArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(context, StoreActivity.class);
                        intent.putExtra("store", item.toJSON().toString());
                        getActivity().startActivity(intent);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView       title;
            TextView       distance;
            RelativeLayout actionArea;
            ImageView      call;
        }

        /**
         * Shows the spinner only when nothing is listed yet, so a pull over a filled list keeps
         * the old rows until the reply arrives.
         */
        private void loadContent() {
            if (listContent.isEmpty()) emptyListLayoutToLoadingWheel();

            StoreWebService service = new StoreWebService();

            HashMap<String, Object> params = new HashMap<>();
            params.put("limit", "0");

            // The callback ignores the error argument and works from the objects list alone.
            service.getStoreList(params, new WebServiceArrayCallback<Store>() {
                @Override
                public void onComplete(List<Store> objects, Exception error) {
                    // Clearing first makes every load replace the list rather than append to it.
                    // The pull indicator is stopped whatever the outcome.
                    emptyList();
                    pullToRefresh.setRefreshComplete();

                    if (!objects.isEmpty()) {
                        // A new tracker is created for each reply and stopped once the list has
                        // been sorted.
                        GPSTracker gpsTracker = new GPSTracker(context);

                        if (gpsTracker.canGetLocation()) {
                            addContentAndOrderByDistance(objects, gpsTracker);
                        } else {
                            addContentAndOrderByName(objects);
                        }
                        gpsTracker.stopTracking();
                    } else {
                        emptyListLayoutToEmptyMessage();
                    }
                }
            });
        }

        /**
         * Appends to the current items and redraws; callers clear first when they want a
         * replacement.
         */
        public void addContent(List<Store> stores) {
            listContent.addAll(stores);

            notifyDataSetChanged();
        }

        /**
         * Sets each store's distance from the user and skips any store whose coordinates throw
         * NullPointerException. It then sorts ascending so the nearest store comes first:
         * distances of 1200, 300 and 800 metres end up in the order 300, 800, 1200.
         */
        public void addContentAndOrderByDistance(List<Store> storesList, GPSTracker gpsTracker) {
            List<Store> finalContent  = new ArrayList<>();
            float       distance      = 0;

            for (Store current : storesList) {
                try {
                    Location storeLocation = new Location("StoreLocation");
                    storeLocation.setLatitude(current.getLatitude());
                    storeLocation.setLongitude(current.getLongitude());

                    distance = gpsTracker.getDistanceTo(storeLocation);
                    current.setDistanceFromUserInMeters(distance);

                    finalContent.add(current);
                } catch(java.lang.NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // Collections.sort is stable, so stores at equal distances keep the order the service
            // returned.
            Collections.sort(finalContent, new Comparator<Store>() {
                @Override
                public int compare(Store emp1, Store emp2) {
                    Float value1 = emp1.getDistanceFromUserInMeters();
                    Float value2 = emp2.getDistanceFromUserInMeters();
                    return value1.compareTo(value2);
                }
            });

            addContent(finalContent);
        }

        /**
         * Keeps the stores that pass the access check and sorts them by title.
         */
        public void addContentAndOrderByName(List<Store> storesList) {
            List<Store> finalContent  = new ArrayList<>();

            for (Store current : storesList) {
                try {
                    // Stores whose data throws on access are skipped
                    current.getLanguage();
                    current.getLongitude();

                    finalContent.add(current);
                } catch(java.lang.NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // String.compareTo is case-sensitive and compares character codes, so "Zeta" sorts
            // before "apple".
            Collections.sort(finalContent, new Comparator<Store>() {
                @Override
                public int compare(Store emp1, Store emp2) {
                    String value1 = emp1.getTitle();
                    String value2 = emp2.getTitle();
                    return value1.compareTo(value2);
                }
            });

            addContent(finalContent);
        }

        public void emptyList() {
            listContent.clear();
            notifyDataSetChanged();
        }

        /**
         * Looks the empty-layout views up again in the fragment's root on every call, and makes a
         * tap on the empty message retry the load. If the message view is missing, the exception
         * is only printed.
         */
        public void emptyListLayoutBind() {
            listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.appricot_fragment_stores_empty_loading);
            listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.appricot_fragment_stores_list_empty_message);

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
         * Any exception while switching, such as a view that was not found, is swallowed and the
         * layout stays as it was.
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
         * Called when a reply has no stores; the message stays tappable and retries through
         * loadContent.
         */
        public void emptyListLayoutToEmptyMessage() {
            emptyListLayoutBind();

            try {
                listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
                listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
            } catch(Exception e) {
            }
        }

        /**
         * Shows the confirmation through the hosting activity's support fragment manager. If the
         * context is not a FragmentActivity or showing fails, the error is only logged.
         */
        private void openCallDialog(String phoneNumber) {
            try {
                RalvefenCallConfirm dialog = new RalvefenCallConfirm();
                dialog.setPhoneNumber(phoneNumber);
                FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                dialog.show(fm, "dialog");
            } catch (Exception e) {
                Log.e("",e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.appricot_fragment_stores, container, false);
        pullToRefresh   = (PullToRefreshLayout) view.findViewById(R.id.appricot_loyalty_list_pulltorefresh);
        // Registers this fragment as the refresh listener, so a pull calls onRefreshStarted;
        // scrollDistance sets how far the pull must travel before it counts.
        ActionBarPullToRefresh.from(getActivity())
        .options(Options.create().scrollDistance(.35f).build())
        .listener(this)
        .setup(pullToRefresh);

        ListView listView = (ListView) view.findViewById(R.id.appricot_fragment_stores_list_listview);
        listViewAdapter = new StoreListViewAdapter(getActivity());
        listView.setAdapter(listViewAdapter);

        RelativeLayout emptyLayout = (RelativeLayout) view.findViewById(R.id.appricot_fragment_stores_list_empty_layout);
        // The ListView shows this layout only while the adapter reports zero rows; the spinner and
        // empty message live inside it.
        listView.setEmptyView(emptyLayout);

        // The first load starts only after view, pullToRefresh and the adapter are all assigned,
        // since the reply and the empty-layout methods use them.
        listViewAdapter.loadContent();

        return view;
    }

    @Override
    public void onRefreshStarted(View view) {
        // The reply in loadContent calls setRefreshComplete, which ends the indicator this pull
        // started.
        listViewAdapter.loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
