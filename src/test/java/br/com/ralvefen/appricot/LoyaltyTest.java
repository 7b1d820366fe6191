/*
 * Tests the Loyalty tab and the card detail against the stub server. It covers the balances, QR
 * codes that add points, a code used twice, and a reload after signing out. The scan button checks
 * for a location first, then an account, then a connection. The card detail refreshes after
 * sign-in. Scanning is simulated by answering the scanner intent with a "SCAN_RESULT" extra.
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardActivity;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.appricot.views.fragments.LoyaltyFragment;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class LoyaltyTest extends ServiceTestCase {

    @Test
    public void loyaltyTabShowsBalancesAndScannedCodesAddPoints() {
        signIn("ana.souza@example.com", "segredo123");
        setLocation(-23.5614, -46.6544);
        MainActivity main = openLoyaltyTab();
        // The signed-in user's two cards hold 60 and 10 points.
        waitUntil(() -> "60".equals(points(main, 0)));
        assertEquals("10", points(main, 1));

        scan(main, main.findViewById(R.id.appricot_loyalty_card_button_action), "CAFE10");
        // CAFE10 adds 10 points: 60 becomes 70.
        waitUntil(() -> "70".equals(points(main, 0)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.carambolah_qrcode_reader_success)));

        scan(main, main.findViewById(R.id.appricot_loyalty_card_button_action), "CAFE10");
        // A second scan of the same code is refused with the server's message and leaves the
        // balance at 70.
        waitUntil(() -> ShadowToast.showedToast("Este código já foi utilizado."));
        assertEquals("70", points(main, 0));

        // Signed out, a pull reloads the cards without balances: a recycled row shows none.
        ListView list = (ListView) main.findViewById(R.id.appricot_fragment_loyalty_card_listview);
        // Built while signed in and then reused as convertView after sign-out, to check that the
        // reused row loses its old balance.
        View row = list.getAdapter().getView(0, null, list);
        main.findViewById(R.id.ralvefen_identity_menu_sign_out_button).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Calls the fragment's refresh directly, as a pull on the list would.
            if (f instanceof LoyaltyFragment) ((LoyaltyFragment) f).onRefreshStarted(list);
        }
        // More than one row means the cards have loaded in front of the footer.
        waitUntil(() -> list.getAdapter().getCount() > 1);
        assertEquals("", text(list.getAdapter().getView(0, row, list), R.id.appricot_loyalty_card_list_item_points));
    }

    @Test
    public void scanButtonAsksForLocationThenAccountAndNeedsAConnection() {
        MainActivity main = openLoyaltyTab();
        View button = main.findViewById(R.id.appricot_loyalty_card_button_action);
        button.performClick();
        // With no location, the tap starts an activity with "position" 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("position", 0));
        setLocation(-23.5614, -46.6544);
        button.performClick();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // Once there is a location but no account, the tap opens WelcomeActivity at "position" 2.
        assertEquals(2, welcome.getIntExtra("position", 0));

        signIn("ana.souza@example.com", "segredo123");
        // A null active network stands for no connection: the scan is refused and the server keeps
        // the balance at 60.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        scan(main, button, "CAFE10");
        assertEquals(main.getString(R.string.carambolah_qrcode_reader_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(60, service.getBalance("ana.souza@example.com", 1));
    }

    @Test
    public void cardDetailRefreshesAfterSignInAndShowsItsTabsRulesAndScannedPoints() {
        setLocation(-23.5614, -46.6544);
        LoyaltyCardActivity card = openCard(0);
        card.findViewById(R.id.appricot_loyalty_card_button_action).performClick();
        IntentForResult welcome = shadowOf(card).getNextStartedActivityForResult();
        // Signed out, the card's action starts WelcomeActivity for a result with this request
        // code.
        assertEquals(201, welcome.requestCode);
        assertEquals(2, welcome.intent.getIntExtra("position", 0));
        signIn("ana.souza@example.com", "segredo123");
        // Sign-in happens before the OK result is delivered, so the refresh the card runs on that
        // result loads the balance of 60.
        shadowOf(card).receiveResult(welcome.intent, Activity.RESULT_OK, null);
        waitUntil(() -> "60".equals(text(card, R.id.carambolah_activity_loyalty_card_detail_current_points)));
        assertEquals("Cartão Fidelidade Café", text(card, R.id.carambolah_activity_loyalty_card_detail_title));
        // The expected date is formatted with the device's short date format, so the check holds
        // in any locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2027, 11, 31).getTime()),
                text(card, R.id.carambolah_activity_loyalty_card_detail_valid));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) card.findViewById(R.id.carambolah_activity_loyalty_card_detail_indicator)).getChildAt(0);
        assertEquals("Prêmios", ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) card.findViewById(R.id.carambolah_activity_loyalty_card_detail_viewpager)).getCurrentItem());

        // The rules action shows a DialogFragment tagged "dialog".
        shadowOf(card).clickMenuItem(R.id.carambolah_activity_loyalty_card_action_rules);
        waitUntil(() -> card.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment rules = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("A cada café consumido você recebe um código com pontos. Junte pontos e troque por prêmios nas lojas participantes.",
                ((TextView) rules.getDialog().findViewById(R.id.appricot_loyalty_card_rules_text)).getText().toString());

        scan(card, card.findViewById(R.id.appricot_loyalty_card_button_action), "CAFE50");
        // CAFE50 adds 50 points: 60 becomes 110.
        waitUntil(() -> "110".equals(text(card, R.id.carambolah_activity_loyalty_card_detail_current_points)));
    }

    private MainActivity openLoyaltyTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(4).performClick();
        return main;
    }

    // Opens the card's detail the way a tap on its row in the Loyalty tab does.
    private LoyaltyCardActivity openCard(int position) {
        MainActivity main = openLoyaltyTab();
        ListView list = (ListView) main.findViewById(R.id.appricot_fragment_loyalty_card_listview);
        // The last row is a footer, so the card at position is listed only once the count exceeds
        // position + 1.
        waitUntil(() -> list.getCount() > position + 1);
        list.getAdapter().getView(position, null, list).findViewById(R.id.appricot_loyalty_card_list_item_wrapper).performClick();
        return Robolectric.buildActivity(LoyaltyCardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    // Taps the scan button and answers the scanner's intent with the code.
    private void scan(Activity activity, View button, String code) {
        button.performClick();
        IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // The code travels back in the "SCAN_RESULT" extra, as the scanner's answer would carry
        // it.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    // The points a card's row in the Loyalty tab shows, null before it is listed (the footer is the last row).
    private static String points(Activity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.appricot_fragment_loyalty_card_listview);
        // Positions at or after the footer row give null, so a waitUntil on the value keeps
        // waiting until that card is listed.
        return position < list.getCount() - 1 ? text(list.getAdapter().getView(position, null, list), R.id.appricot_loyalty_card_list_item_points) : null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
