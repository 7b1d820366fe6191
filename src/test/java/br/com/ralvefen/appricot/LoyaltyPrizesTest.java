/*
 * Tests the loyalty card detail against the stub server's balances. They cover the prize list and
 * its availability, redeeming a prize by dragging the locker handle, and the venues tab's
 * distances. A signed-in user opens card 1 with 60 points. Redemption passes the locker's result
 * back to the card, which starts a feedback screen and reloads the balance. Rows are built
 * straight from the adapter with no layout.
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardActivity;
import br.com.ralvefen.appricot.views.activities.LoyaltyCardRedeemFeedback;
import br.com.ralvefen.appricot.views.activities.LoyaltyRedeemActivity;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.StoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoyaltyPrizesTest extends ServiceTestCase {

    @Test
    public void prizesTabSortsByPointsAndOpensOnlyAvailablePrizes() {
        LoyaltyCardActivity card = openSignedInCard();
        ListView prizes = (ListView) card.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_listview);
        // Rows come from getView with a null convertView, so each is a fresh view, independent of
        // the list's layout.
        View espresso = row(prizes, 0);
        View mug = row(prizes, 1);
        assertEquals("Espresso grátis", text(espresso, R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_title));
        assertEquals("150", text(mug, R.id.carambolah_list_item_prize_points));
        // The mug costs 150 points against a balance of 60, and its row is dimmed to alpha 0.2 to
        // mark it as unavailable.
        assertEquals(0.2f, mug.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_wrapper).getAlpha(), 0.01f);

        // Recycled for the prize without a photo, a row drops the earlier prize's image.
        View recycled = row(prizes, 0);
        ImageView image = (ImageView) recycled.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_image);
        // Waits until the first prize's image is loaded, so that the reuse below has an image to
        // drop.
        waitUntil(() -> image.getDrawable() != null);
        prizes.getAdapter().getView(2, recycled, prizes);
        assertEquals("Pacote de café 250 g", text(recycled, R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_title));
        assertNull(image.getDrawable());

        // Tapping the unavailable prize shows the insufficient-points toast and starts no
        // activity.
        mug.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_wrapper).performClick();
        assertEquals(card.getString(R.string.carambolah_loyalty_card_insufficient_points), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(card).getNextStartedActivityForResult());

        IntentForResult redeem = openRedeem(card);
        assertEquals(LoyaltyRedeemActivity.class.getName(), redeem.intent.getComponent().getClassName());
        // The card travels to the locker as a string extra that contains its name.
        assertTrue(redeem.intent.getStringExtra("loyaltyCard").contains("Cartão Fidelidade Café"));
    }

    @Test
    public void draggingTheHandleOutRedeemsAndTheCardShowsFeedbackAndBalance() {
        LoyaltyCardActivity card = openSignedInCard();
        IntentForResult redeem = openRedeem(card);
        LoyaltyRedeemActivity locker = Robolectric.buildActivity(LoyaltyRedeemActivity.class, redeem.intent).setup().get();
        // A drop inside the locker area opens no dialog; the drop at the drag area's corner that
        // follows finishes the locker.
        drag(locker, true);
        assertNull(ShadowDialog.getLatestDialog());
        drag(locker, false);
        waitUntil(locker::isFinishing);
        // Hands the locker's result back to the card, as the system does when a started-for-result
        // activity finishes.
        shadowOf(card).receiveResult(redeem.intent, shadowOf(locker).getResultCode(), shadowOf(locker).getResultIntent());
        Activity feedback = Robolectric.buildActivity(LoyaltyCardRedeemFeedback.class, shadowOf(card).getNextStartedActivity()).setup().get();
        assertEquals("Espresso grátis", ((TextView) feedback.findViewById(R.id.carambolah_activity_redeem_success_prize)).getText().toString());
        // 60 points minus the prize's 50 leaves 10, which the card shows after it reloads.
        waitUntil(() -> "10".equals(text(card.getWindow().getDecorView(), R.id.carambolah_activity_loyalty_card_detail_current_points)));

        // The balance left (10) is short of the prize's 50 points.
        locker = Robolectric.buildActivity(LoyaltyRedeemActivity.class, redeem.intent).setup().get();
        // The locker is rebuilt from the same intent, but with 10 points the redemption fails and
        // the feedback screen shows its error close button.
        drag(locker, false);
        waitUntil(locker::isFinishing);
        shadowOf(card).receiveResult(redeem.intent, shadowOf(locker).getResultCode(), shadowOf(locker).getResultIntent());
        feedback = Robolectric.buildActivity(LoyaltyCardRedeemFeedback.class, shadowOf(card).getNextStartedActivity()).setup().get();
        assertNotNull(feedback.findViewById(R.id.carambolah_activity_redeem_error_close));
    }

    @Test
    public void venuesTabListsTheCardsStoresWithDistancesAndOpensAStore() {
        setLocation(-23.5614, -46.6544);
        LoyaltyCardActivity card = openCard();
        ListView stores = (ListView) card.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_listview);
        assertEquals(2, stores.getCount());
        // The first store shows "0m", so the simulated fix is at that store; the second lies 3.1
        // km away.
        assertEquals("0m", text(row(stores, 0), R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_distance));
        View pinheiros = row(stores, 1);
        assertEquals("Casa Aroma Pinheiros", text(pinheiros, R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_title));
        assertEquals("3.1km", text(pinheiros, R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_distance));

        pinheiros.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_stores_list_item_wrapper).performClick();
        // The store detail is started for a result, so it is read from the for-result queue.
        Intent store = shadowOf(card).getNextStartedActivityForResult().intent;
        Activity detail = Robolectric.buildActivity(StoreActivity.class, store).setup().get();
        assertEquals("Casa Aroma Pinheiros", text(detail.getWindow().getDecorView(), R.id.appricot_activity_store_detail_title));
    }

    // Ana (60 points on card 1) opens card 1 with a known location and waits for its prizes.
    private LoyaltyCardActivity openSignedInCard() {
        signIn("ana.souza@example.com", "segredo123");
        setLocation(-23.5614, -46.6544);
        LoyaltyCardActivity card = openCard();
        ListView prizes = (ListView) card.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_listview);
        // The prizes tab lists three prizes once they have loaded.
        waitUntil(() -> prizes.getCount() == 3);
        return card;
    }

    // Opens card 1 from its row in the Loyalty tab.
    private LoyaltyCardActivity openCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(4).performClick();
        ListView cards = (ListView) main.findViewById(R.id.appricot_fragment_loyalty_card_listview);
        // More than one row means at least one card has loaded, because the list's last row is a
        // footer.
        waitUntil(() -> cards.getCount() > 1);
        row(cards, 0).findViewById(R.id.appricot_loyalty_card_list_item_wrapper).performClick();
        return Robolectric.buildActivity(LoyaltyCardActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    // Taps the first (available) prize of the Prizes tab.
    private static IntentForResult openRedeem(LoyaltyCardActivity card) {
        ListView prizes = (ListView) card.findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_listview);
        row(prizes, 0).findViewById(R.id.carambolah_fragment_loyalty_card_detail_tab_prizes_list_item_wrapper).performClick();
        IntentForResult redeem = shadowOf(card).getNextStartedActivityForResult();
        // The locker has to be started with this request code for its result to reach the card.
        assertEquals(49375, redeem.requestCode);
        return redeem;
    }

    // Drags the handle and drops it at the locker area's centre (inside) or at the drag area's corner (outside).
    private static void drag(LoyaltyRedeemActivity locker, boolean inside) {
        View area = locker.findViewById(R.id.carambolah_activity_redeem_drag_area);
        // Inside means half the screen width and half of the locker area's layout height; outside
        // means (0, 0).
        float x = inside ? locker.getResources().getDisplayMetrics().widthPixels / 2f : 0;
        float y = inside ? locker.findViewById(R.id.carambolah_activity_redeem_locker_area).getLayoutParams().height / 2f : 0;
        // Dispatches a started, drop and ended event at the same point, the order a real drag
        // delivers them in.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            area.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).build());
        }
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
