/*
 * Robolectric tests that drive the stores screens against the service stub set up by
 * ServiceTestCase: the Stores tab in the main activity, the store detail screen, and the stores
 * map with its list adapter. The tests that expect distance order call setLocation before they
 * build the activity. The storesTab helper opens the tab, waits until the adapter has data and
 * lays out its rows, so titles and getChildAt can read them. The assertStoreDetail helper builds
 * the detail screen from an intent the map or its list starts and waits until the store's title
 * arrives. Dialogs are always looked up by the fragment tag "dialog".
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.StoreActivity;
import br.com.ralvefen.appricot.views.activities.StoresMapActivity;
import br.com.ralvefen.appricot.views.adapters.StoresTabListAdapter;
import br.com.ralvefen.common.models.Store;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class StoresTest extends ServiceTestCase {

    @Test
    public void storesTabOrdersByDistanceAndCallsTheStore() {
        // Distance order is measured from this point. The map test expects Paulista at 3.xx Km and
        // Moema at 4.xx Km from here, so Pinheiros, the first title below, is the nearest.
        setLocation(-23.5670, -46.6850);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // storesTab blocks until the adapter has rows and lays them out, so the titles read right
        // after it are final.
        ListView list = storesTab(activity);
        assertEquals(List.of("Casa Aroma Pinheiros", "Casa Aroma Paulista", "Casa Aroma Moema"), titles(list));

        // Child 1 is Paulista in distance order, and its phone is the number the dialog must show.
        list.getChildAt(1).findViewById(R.id.appricot_fragment_stores_list_item_call).performClick();
        // The call dialog is shown through a fragment transaction that runs later, so the test
        // polls for the tag instead of reading it at once.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("(11) 98765-4321", ((TextView) dialog.findViewById(R.id.ralvefen_dialog_call_confirm_phone)).getText().toString());
        // Confirming must start a dial intent whose tel: URI carries the number exactly as
        // displayed, with its parentheses, space and dash.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below still receives it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(11) 98765-4321", dial.getDataString());

        // A recycled row: a store without a phone dims the call icon and drops its call; a phone brings both back.
        BaseAdapter adapter = (BaseAdapter) list.getAdapter();
        ((Store) adapter.getItem(2)).setPhone_1("");
        // Passing an already bound row as convertView exercises the recycling path rather than a
        // fresh inflation.
        View row = adapter.getView(2, list.getChildAt(1), list);
        View call = row.findViewById(R.id.appricot_fragment_stores_list_item_call);
        assertFalse(call.hasOnClickListeners());
        assertEquals(0.2f, call.getAlpha(), 0.01f);
        // Binding the same view back to a store with a phone must restore both the listener and
        // full alpha. This means the adapter has to set both states on every bind, not only when
        // the phone is missing.
        adapter.getView(1, row, list);
        assertTrue(call.hasOnClickListeners());
        assertEquals(1f, call.getAlpha(), 0.01f);
    }

    @Test
    public void storesTabWithoutLocationOrdersByTitle() {
        // With no location set, the order falls back to titles, alphabetically.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Casa Aroma Moema", "Casa Aroma Paulista", "Casa Aroma Pinheiros"), titles(storesTab(activity)));
    }

    @Test
    public void storeDetailShowsTheStoreAndStartsDirections() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a location, row 1 is Paulista in title order. The click only queues the detail
        // intent, and the next line builds the activity from it.
        storesTab(activity).getChildAt(1).performClick();
        // The controller is kept so the same screen can be recreated further down.
        ActivityController<StoreActivity> controller = Robolectric.buildActivity(StoreActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        StoreActivity store = controller.get();
        assertEquals("Casa Aroma Paulista", text(store, R.id.appricot_activity_store_detail_title));
        assertEquals("Av. Paulista, 1578 / Loja 12 - Bela Vista", text(store, R.id.appricot_activity_store_detail_address));
        assertEquals("(11) 98765-4321", text(store, R.id.appricot_activity_store_detail_phone));
        assertEquals("Nossa loja principal, com torrefação à vista e mesas no mezanino.", text(store, R.id.appricot_activity_store_detail_description));
        // The slider is expected to hold three pages for this store.
        assertEquals(3, ((ViewPager) store.findViewById(R.id.appricot_activity_store_detail_slider)).getAdapter().getCount());
        // The call dialog is left open on purpose, so the recreation below has a dialog to
        // restore.
        store.findViewById(R.id.appricot_activity_store_detail_phone).performClick();
        waitUntil(() -> store.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        // The directions intent must put the store's latitude and longitude in the daddr parameter
        // and name the maps activity class explicitly.
        store.onOptionsItemSelected(new RoboMenuItem(R.id.appricot_activity_store_menu_map));
        Intent directions = shadowOf(store).getNextStartedActivity();
        assertEquals("http://maps.google.com/maps?daddr=-23.5614,-46.6544", directions.getDataString());
        assertEquals("com.google.android.maps.MapsActivity", directions.getComponent().getClassName());

        // The call dialog keeps its number when the screen is recreated.
        controller.recreate();
        // controller.get() now returns the recreated instance, not the store reference above.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals("tel:(11) 98765-4321", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Without a store to show, the screen closes.
        assertTrue(Robolectric.buildActivity(StoreActivity.class).setup().get().isFinishing());
    }

    @Test
    public void storesMapAndItsListShowDistancesAndOpenTheDetail() throws Exception {
        setLocation(-23.5670, -46.6850);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        storesTab(activity);
        Menu menu = new RoboMenu(activity);
        // RoboMenu is filled by the activity's own onCreateOptionsMenu, so the map item exists
        // with the real id when it is selected.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.actionbar_map));
        StoresMapActivity map = Robolectric.buildActivity(StoresMapActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        GoogleMap googleMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        // The camera update is set only after the stores reach the map, so it marks when the
        // markers are in place.
        waitUntil(() -> googleMap.getCameraUpdate() != null);

        List<Marker> markers = googleMap.getMarkers();
        // There is one marker per store. The first marker is Paulista, so marker order is not the
        // list's distance order, which starts with Pinheiros.
        assertEquals(3, markers.size());
        assertEquals("Casa Aroma Paulista", markers.get(0).getTitle());
        // The snippet joins the address's first part and the distance with a newline. The distance
        // has two decimals and the unit "Km".
        assertTrue(markers.get(0).getSnippet().matches("Av. Paulista, 1578 / Loja 12\\n3\\.\\d\\d Km"));
        // The expected bounds form a small box whose southwest corner is the device location.
        LatLngBounds bounds = googleMap.getCameraUpdate().getBounds();
        assertEquals(-23.5670, bounds.southwest.latitude, 1e-4);
        assertEquals(-46.6850, bounds.southwest.longitude, 1e-4);
        assertEquals(-23.5664, bounds.northeast.latitude, 1e-4);
        assertEquals(-46.6847, bounds.northeast.longitude, 1e-4);

        // An info-window click must start the detail screen for that marker's store.
        googleMap.performInfoWindowClick(markers.get(0));
        assertStoreDetail(shadowOf(map).getNextStartedActivity(), "Casa Aroma Paulista");

        // A separate adapter on the map activity loads the same stores on its own. loadData
        // answers asynchronously, hence the wait for three items.
        StoresTabListAdapter adapter = new StoresTabListAdapter(map);
        adapter.loadData();
        waitUntil(() -> adapter.getCount() == 3);
        // Position 2 is Moema, the farthest at 4.xx Km, so this adapter also sorts by distance.
        View row = adapter.getView(2, null, new ListView(map));
        assertEquals("Casa Aroma Moema", ((TextView) row.findViewById(R.id.appricot_fragment_stores_list_item_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.appricot_fragment_stores_list_item_distance)).getText().toString().matches("4\\.\\d\\d Km"));
        row.findViewById(R.id.appricot_fragment_stores_list_item_wrapper).performClick();
        assertStoreDetail(shadowOf(map).getNextStartedActivity(), "Casa Aroma Moema");

        // Recycled for a store without a phone, the row's call icon dims and calls nobody; with a phone again it calls.
        ((String[]) adapter.getItem(2))[2] = "";
        // A fresh row bound for position 0 is passed as convertView to position 2, so the no-phone
        // bind runs on a recycled view.
        View recycled = adapter.getView(2, adapter.getView(0, null, new ListView(map)), new ListView(map));
        View call = recycled.findViewById(R.id.appricot_fragment_stores_list_item_call);
        assertFalse(call.hasOnClickListeners());
        assertEquals(0.2f, call.getAlpha(), 0.01f);
        adapter.getView(1, recycled, new ListView(map));
        assertTrue(call.hasOnClickListeners());
        assertEquals(1f, call.getAlpha(), 0.01f);

        // A reload tells the list at once that its rows are gone.
        AtomicInteger shown = new AtomicInteger(-1);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                shown.compareAndSet(-1, adapter.getCount());
            }
        });
        adapter.loadData();
        // This is asserted straight after loadData with no wait, so the adapter must clear its
        // rows and notify before the answer arrives, leaving a count of 0.
        assertEquals(0, shown.get());

        // Leaving the map before its stores arrive.
        CountDownLatch answers = holdAnswers();
        Robolectric.buildActivity(StoresMapActivity.class).setup().destroy();
        answers.countDown();
        idleFor(1000);
    }

    /** Opens the Stores tab and waits for its rows to be laid out. */
    private ListView storesTab(MainActivity activity) {
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        ListView list = (ListView) activity.findViewById(R.id.appricot_fragment_stores_list_listview);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // Without populateItems the ListView has no laid-out children, and getChildAt would return
        // null.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Only laid-out children are read, so callers must run storesTab, which populates the list,
     * first.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.appricot_fragment_stores_list_item_title)).getText().toString());
        }
        return titles;
    }

    /** Starts the store detail from the id the map and its list give, and waits for the store. */
    private void assertStoreDetail(Intent intent, String title) {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // The detail screen loads the store from the id in the intent, so the title stays empty
        // until the answer arrives.
        waitUntil(() -> text(store, R.id.appricot_activity_store_detail_title).length() > 0);
        assertEquals(title, text(store, R.id.appricot_activity_store_detail_title));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
