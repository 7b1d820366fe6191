/*
 * Robolectric tests of the notifications tab and its detail screen, the help topics, the
 * suggestions form and the web tab, against the service stub. One test changes the default time
 * zone so that dates format predictably, and the @After method puts the previous zone back.
 * Another test restarts the stub with edited seed data, and the suggestions test stops and starts
 * it to simulate a missing service. The openTab helper builds the main screen and clicks a tab by
 * its index in the strip. The tap helper clicks a view, checks which activity the click asked for,
 * and builds that activity.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.BuildConfig;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.HelpActivity;
import br.com.ralvefen.appricot.views.activities.HelpDetailActivity;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.SuggestionsActivity;
import br.com.ralvefen.common.models.Notification;
import br.com.ralvefen.common.views.activities.NotificationActivity;
import br.com.ralvefen.common.webservices.NotificationWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.service.StubServer;

/** Notifications tab, help, suggestions and the web tab. */
public class MessagesTest extends ServiceTestCase {

    /**
     * JUnit builds a new instance for each test, so this captures the zone in force before that
     * test.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void notificationsTabListsTheMessagesWithReadLayerAndOpensOne() throws Exception {
        // The date texts asserted below are formatted in this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        PublicCallsTest.allowPatch();
        // Notification 2 is marked read through the service before the tab opens, so its row shows
        // the read layer.
        Notification second = new Notification();
        second.setId(2);
        AtomicBoolean marked = new AtomicBoolean();
        NotificationWebService.getInstance().markAsRead(second, true, new WebServiceEmptyCallback() {
            @Override
            public void onComplete(Exception error) { marked.set(true); }
        });
        waitUntil(marked::get);

        // Index 2 of the tab strip is the notifications tab.
        MainActivity main = openTab(2);
        ListView list = (ListView) main.findViewById(R.id.ralvefen_fragment_notification_list_view);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        // Row 1 is the notification marked read above. Row 0 is unread, so its read layer stays
        // invisible.
        View row = list.getChildAt(1);
        assertEquals("Cappuccino em dobro às quartas", text(row, R.id.ralvefen_fragment_notification_list_item_short_text));
        assertEquals("12/11/2026 15:30", text(row, R.id.ralvefen_fragment_notification_list_item_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ralvefen_fragment_notification_list_item_read_layer).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ralvefen_fragment_notification_list_item_read_layer).getVisibility());

        // This notification has a photo, so its header image wrapper is shown. The one in row 0
        // has none, and its wrapper is gone.
        Activity withPhoto = tap(main, row, NotificationActivity.class);
        assertEquals("Cappuccino em dobro às quartas", text(withPhoto, R.id.ralvefen_activity_notification_title));
        assertEquals("12/11/2026 15:30", text(withPhoto, R.id.ralvefen_activity_notification_schedule));
        assertEquals("Toda quarta-feira, o segundo cappuccino sai pela metade do preço.", text(withPhoto, R.id.ralvefen_activity_notification_text));
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.ralvefen_activity_notification_header_image_wrapper).getVisibility());
        Activity withoutPhoto = tap(main, list.getChildAt(0), NotificationActivity.class);
        assertEquals(View.GONE, withoutPhoto.findViewById(R.id.ralvefen_activity_notification_header_image_wrapper).getVisibility());
    }

    @Test
    public void notificationsTabShowsTheEmptyMessageAndOnAFailedRetryTheErrorView() throws Exception {
        // The stub's seed data is loaded, and its notification list is replaced with an empty
        // array.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/service/data.json"))).getAsJsonObject();
        data.add("brand_messages", new JsonArray());
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toString());
        // The stub is restarted with the stub.data property pointing at the edited copy. The
        // property is cleared afterwards so that later starts use the default data.
        service.stop();
        System.setProperty("stub.data", file.toString());
        service = StubServer.start(8765);
        System.clearProperty("stub.data");

        MainActivity main = openTab(2);
        View empty = main.findViewById(R.id.ralvefen_fragment_notification_empty_message);
        View error = main.findViewById(R.id.ralvefen_fragment_notification_empty_default_error);
        // With no messages, the empty message shows and the error view stays hidden.
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, error.getVisibility());
        // With the service stopped, the retry started by tapping the empty message fails, and the
        // error view replaces the message.
        service.stop();
        empty.performClick();
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void helpTopicsOpenTheirPagesFromTheEnglishFolderWhenTheLocaleHasNone() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HelpActivity help = tap(main, main.findViewById(R.id.ralvefen_identity_menu_help_button), HelpActivity.class);
        ListView list = (ListView) help.findViewById(R.id.ralvefen_activity_help_listview);
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            HelpDetailActivity detail = tap(help, row, HelpDetailActivity.class);
            String url = shadowOf((WebView) detail.findViewById(R.id.ralvefen_activity_help_detail_webview)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("file:///android_asset/help/en_US/"));
            // Removing the asset URL prefix gives the path AssetManager opens, so the test reads
            // the very page the WebView was told to load.
            try (InputStream page = detail.getAssets().open(url.substring("file:///android_asset/".length()))) {
                String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
                // Each page's h1 must match the title shown in its row.
                assertTrue(html.contains("<h1>" + text(row, R.id.ralvefen_activity_help_list_item_title) + "</h1>"));
            }
        }
    }

    @Test
    public void suggestionsSendTheMessageOrShowTheError() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SuggestionsActivity form = tap(main, main.findViewById(R.id.ralvefen_identity_menu_suggestions_button), SuggestionsActivity.class);
        ((EditText) form.findViewById(R.id.appricot_activity_suggestions_first_name)).setText("Ana");
        ((EditText) form.findViewById(R.id.appricot_activity_suggestions_last_name)).setText("Souza");
        ((EditText) form.findViewById(R.id.appricot_activity_suggestions_email)).setText("ana.souza@example.com");
        View send = form.findViewById(R.id.appricot_activity_suggestions_send_button);
        // The first send has no message text, so it must fail with the error toast, leave the form
        // open and store no contact.
        send.performClick();
        waitUntil(() -> form.getString(R.string.appricot_suggestions_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertTrue(service.getContacts().isEmpty());

        ((EditText) form.findViewById(R.id.appricot_activity_suggestions_message)).setText("Adorei o cappuccino!");
        // With no answer from the service the message is not sent.
        service.stop();
        // The error text is the same as before, so the toast count is what shows a new toast
        // appeared.
        int toasts = ShadowToast.shownToastCount();
        send.performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(form.getString(R.string.appricot_suggestions_error), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // The stub is restarted on the same port, so the form's next send reaches it.
        service = StubServer.start(8765);
        send.performClick();
        waitUntil(() -> form.getString(R.string.appricot_suggestions_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isFinishing());
        JsonObject kept = service.getContacts().get(0);
        assertEquals("Adorei o cappuccino!", kept.get("message").getAsString());
        // The stored contact joins the form fields with the device model, the build flavor and the
        // version name.
        assertEquals("Ana Souza ana.souza@example.com " + Build.MODEL + " " + BuildConfig.FLAVOR + " " + BuildConfig.VERSION_NAME,
                kept.get("first_name").getAsString() + " " + kept.get("last_name").getAsString() + " " + kept.get("email").getAsString()
                        + " " + kept.get("phone_model").getAsString() + " " + kept.get("app_brand").getAsString() + " " + kept.get("app_version").getAsString());
    }

    @Test
    public void webTabLoadsTheCustomerPageWithTheWheelAndRetries() {
        // Index 5 of the tab strip is the web tab, which loads the customer page at once.
        MainActivity main = openTab(5);
        WebView web = (WebView) main.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        String url = main.getString(R.string.customer_webpage);
        assertEquals(url, shadow.getLastLoadedUrl());
        View overlay = main.findViewById(R.id.appricot_fragment_webview_empty_layout);
        View wheel = main.findViewById(R.id.appricot_fragment_webview_empty_loading);
        View retry = main.findViewById(R.id.appricot_fragment_webview_empty_message);

        // The client's callbacks are invoked directly, so the overlay's states can be checked
        // without a real page load.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, wheel.getVisibility());
        client.onPageFinished(web, url);
        assertEquals(View.GONE, overlay.getVisibility());

        // A page that fails to load shows the retry message; tapping it loads the page again.
        client.onPageStarted(web, url, null);
        // An error between start and finish must leave the retry message visible once the page
        // finishes.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // This makes the next load run the started and finished callbacks, so the reload triggered
        // by the retry tap ends with the overlay hidden.
        shadow.performSuccessfulPageLoadClientCallbacks();
        retry.performClick();
        waitUntil(() -> overlay.getVisibility() == View.GONE);

        // One press of Back (its key down and key up reach the page's key listener) goes back one page.
        shadow.setCanGoBack(true);
        // View has no public getter for its key listener, so it is read from the view's
        // ListenerInfo by reflection.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Key down and key up both reach the listener, yet only one goBack call must result.
        assertEquals(1, shadow.getGoBackInvocations());
    }

    private MainActivity openTab(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        return main;
    }

    /** Clicks the view and starts the activity it asked for. */
    private static <T extends Activity> T tap(Activity from, View view, Class<T> expected) {
        view.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * This accepts either an activity or a row view, and trims the text so that padding whitespace
     * in the layouts does not affect comparisons.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString().trim();
    }
}
