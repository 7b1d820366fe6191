/*
 * End-to-end tests of the brand screens against the stub server's catalogue: the About tab's retry
 * after a failed load, the full-screen image viewer, the showcase tab and the drill-down from
 * category to product. Each test builds activities with Robolectric, waits for the loads through
 * waitUntil and taps views, then feeds the intent the tapped activity started into the next
 * activity it builds. The row and tap helpers find list rows by their visible text.
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.ProductActivity;
import br.com.ralvefen.appricot.views.activities.ShowcaseActivity;
import br.com.ralvefen.appricot.views.activities.SliderFullscreenActivity;
import br.com.ralvefen.common.views.PinnedSectionListView;

import com.squareup.picasso.Picasso;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.service.StubServer;

public class BrandCatalogueTest extends ServiceTestCase {

    @Test
    public void aboutTabShowsTheBrandAndRetriesAfterAFailure() throws Exception {
        // Stops the server the @Before method started, so the tab's first load fails and shows the
        // retry view.
        service.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = activity.findViewById(R.id.appricot_fragment_about_us_empty_message);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);

        // Starts a new server on the same port and stores it in service, so the @After method
        // stops this one.
        service = StubServer.start(8765);
        retry.performClick();
        TextView title = (TextView) activity.findViewById(R.id.appricot_fragment_about_us_brand_title);
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("Casa Aroma Café", title.getText().toString());
        assertTrue(text(activity, R.id.appricot_fragment_about_us_brand_description).startsWith("Desde 1998 servimos café especial"));
        // The slider shows the brand's three images.
        assertEquals(3, pager(activity, R.id.appricot_fragment_about_us_viewpager).getAdapter().getCount());
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void tappedSliderImageOpensTheFullScreenViewerOnIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager slider = pager(activity, R.id.appricot_fragment_about_us_viewpager);
        waitUntil(() -> slider.getAdapter() != null && slider.getAdapter().getCount() == 3);
        slider.setCurrentItem(1);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // position 0 of the main pager is the About fragment.
        Fragment about = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // support-v4 wraps a fragment's view in a NoSaveStateFrameLayout: the page is its child
        View page = about.getChildFragmentManager().findFragmentByTag("android:switcher:" + slider.getId() + ":1").getView();
        ((ViewGroup) page).getChildAt(0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> urls = intent.getStringArrayListExtra("imageUrls");
        // The tapped page is item 1, so the viewer receives the whole list of three URLs, and its
        // index 1 names the tapped image.
        assertEquals("http://127.0.0.1:8765/images/sobre-2.png", urls.get(1));
        assertEquals(3, urls.size());
        // The third image comes from the network, after the viewer is laid out.
        Picasso.with(activity).invalidate(urls.get(2));
        // Holds the server before the viewer is built, so the fetch for the third image stays
        // pending.
        CountDownLatch answers = holdAnswers();
        SliderFullscreenActivity viewer = Robolectric.buildActivity(SliderFullscreenActivity.class, intent).setup().get();
        ViewPager pages = pager(viewer, R.id.appricot_activity_slider_fullscreen_viewpager);
        // The viewer opens on the image that was tapped, index 1.
        assertEquals(1, pages.getCurrentItem());
        pages.setCurrentItem(2);
        Fragment third = viewer.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pages.getId() + ":2");
        ImageView image = (ImageView) third.getView().findViewById(R.id.appricot_aboutus_slider_img_fullscreen);
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        // After 300 ms with the answers held, the image must still be empty, which shows that it
        // comes from the network.
        idleFor(300);
        assertNull(image.getDrawable());
        // Once the image is in, the zoom fits it to the screen.
        answers.countDown();
        waitUntil(() -> image.getDrawable() != null);
        // Once the drawable arrives, the zoom applies a non-identity matrix that fits the image to
        // the screen.
        assertFalse(image.getImageMatrix().isIdentity());
    }

    @Test
    public void showcaseTabOpensTheCategoriesOfTheTappedStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        ListView stores = (ListView) activity.findViewById(R.id.appricot_fragment_showcase_listview);
        waitUntil(() -> stores.getAdapter().getCount() == 4);
        tap(stores, "Casa Aroma Pinheiros");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tapped store's id, 2, travels to ShowcaseActivity as the "storeId" extra.
        assertEquals(2, intent.getIntExtra("storeId", 0));
        ShowcaseActivity showcase = Robolectric.buildActivity(ShowcaseActivity.class, intent).setup().get();
        ListView categories = (ListView) showcase.findViewById(R.id.appricot_activity_showcase_list);
        waitUntil(() -> categories.getAdapter().getCount() == 2);
        assertEquals("Casa Aroma Pinheiros", showcase.getActionBar().getTitle());
        assertEquals("Padaria", ((TextView) row(categories, "Padaria")).getText().toString());
    }

    @Test
    public void catalogueDrillsIntoACategoryAndOpensAProduct() {
        // Built without extras, the showcase lists the three top-level categories.
        ShowcaseActivity main = Robolectric.buildActivity(ShowcaseActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.appricot_activity_showcase_list);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        tap(list, "Cafés");

        ShowcaseActivity cafes = Robolectric.buildActivity(ShowcaseActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PinnedSectionListView rows = (PinnedSectionListView) cafes.findViewById(R.id.appricot_activity_showcase_list);
        PinnedSectionListView.PinnedSectionListAdapter adapter = (PinnedSectionListView.PinnedSectionListAdapter) rows.getAdapter();
        // Five rows: headers at positions 0 and 3 with products between them, so position 3
        // reports a pinned view type.
        assertEquals(5, adapter.getCount());
        assertEquals("ESPRESSOS", ((TextView) adapter.getView(0, null, rows)).getText().toString());
        assertTrue(adapter.isItemViewTypePinned(adapter.getItemViewType(3)));
        tap(rows, "Cappuccino");

        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, shadowOf(cafes).getNextStartedActivity()).setup().get();
        assertEquals("Cappuccino", text(product, R.id.appricot_activity_product_title));
        assertEquals("Cafés › Espressos", text(product, R.id.appricot_activity_product_breadcrumb));
        assertEquals("R$ 12,90", text(product, R.id.appricot_activity_product_price));
        assertEquals("Xícara de 200 ml", text(product, R.id.appricot_activity_product_subtitle));
        assertEquals("Espresso, leite vaporizado e canela.", text(product, R.id.appricot_activity_product_description).trim());
        assertEquals(2, pager(product, R.id.appricot_activity_product_image_slider).getAdapter().getCount());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewPager pager(Activity activity, int id) {
        return (ViewPager) activity.findViewById(id);
    }

    /** The laid-out view that shows the text. */
    private static View row(ListView list, String text) {
        // Lays out the adapter's rows as children so findViewsWithText can reach them; get(0)
        // throws if no row shows the text.
        shadowOf(list).populateItems();
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Taps the row that shows the text. */
    private static void tap(ListView list, String text) {
        View row = row(list, text);
        // The text view itself may lack a listener, so the loop climbs to the nearest ancestor
        // that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }
}
