/*
 * Robolectric tests of the signed-in account screens: the event log opened from the drawer, the My
 * Account dialogs, and the user-details slide of the welcome screen, all against the service stub.
 * Each test calls signIn before it builds any screen. The scan helper sends a promo code through
 * the loyalty-card service and blocks until its callback fires, so the new event exists before a
 * reload is triggered. The messages helper binds every adapter position instead of reading
 * laid-out children, so it sees rows the list has not drawn.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.carambolah.webservices.LoyaltyCardWebService;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.activities.EventLogActivity;
import br.com.ralvefen.common.views.activities.MyAccountActivity;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountChangeEmailDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountChangePasswordDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountPersonalDataDialog;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountScreensTest extends ServiceTestCase {

    /**
     * The application context, shared by the preferences below and the scan helper's service
     * calls.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * These are the app's encrypted preferences, read to see when the main screen has stored the
     * profile.
     */
    private final SecurePreferences mPrefs = new SecurePreferences(mContext);

    @Test
    public void drawerOpensTheEventLogNewestFirstAndAPullReloadsIt() {
        signIn("ana.souza@example.com", "segredo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer button only queues the intent. The test checks its target, then builds the
        // event log from it.
        main.findViewById(R.id.ralvefen_identity_menu_event_log_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EventLogActivity.class.getName(), intent.getComponent().getClassName());

        EventLogActivity activity = Robolectric.buildActivity(EventLogActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.ralvefen_activity_event_log_listview);
        // The three seeded events arrive asynchronously, with the newest first.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Você ganhou 10 pontos no Cartão Fidelidade Café.",
                "Você ganhou 10 pontos no Cartão Padaria.", "Você ganhou 50 pontos no Cartão Fidelidade Café."), messages(list));

        // The new event is created on the service before the pull, so the reload has something new
        // to show.
        scan("PADARIA20");
        View layout = activity.findViewById(R.id.ralvefen_activity_event_log_pulltorefresh);
        // The gesture ends at 60% of the layout's height, taken as far enough to trigger a
        // refresh.
        float bottom = layout.getHeight() * 0.6f;
        // This is a synthetic drag at x 100: a press at the top, a short move of 40 pixels to
        // start dragging, a move to the bottom, and a release there.
        for (float[] touch : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, bottom}, {MotionEvent.ACTION_UP, bottom}}) {
            long now = SystemClock.uptimeMillis();
            // Each event uses the current uptime as both its down time and its event time. The
            // first array entry is cast back to the action code.
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) touch[0], 100, touch[1], 0));
        }
        // After the refresh the new 20-point event heads the list, ahead of the three older ones.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Você ganhou 20 pontos no Cartão Padaria.", messages(list).get(0));
    }

    @Test
    public void anEmptyEventLogShowsTheMessageWhichRetriesOnTap() {
        // This second user has no events, so the log shows its empty message instead of rows.
        signIn("bruno.lima@example.com", "cafe2024");
        EventLogActivity activity = Robolectric.buildActivity(EventLogActivity.class).setup().get();
        View message = activity.findViewById(R.id.ralvefen_activity_event_log_empty_message);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);

        scan("CAFE10");
        // The event is added first, so tapping the empty message makes a retry that loads exactly
        // one row.
        message.performClick();
        ListView list = (ListView) activity.findViewById(R.id.ralvefen_activity_event_log_listview);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Você ganhou 10 pontos no Cartão Fidelidade Café."), messages(list));
    }

    @Test
    public void myAccountButtonsOpenTheirDialogsAndSaveShowsTheirToasts() {
        signIn("ana.souza@example.com", "segredo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(R.id.ralvefen_identity_menu_my_account_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), intent.getComponent().getClassName());

        MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
        // Each case holds a button id, the dialog class it must open, and the toast that saving
        // must show.
        Object[][] cases = {
                {R.id.ralvefen_my_account_personal_data_button, RalvefenMyAccountPersonalDataDialog.class, "Dados pessoais salvos com sucesso."},
                {R.id.ralvefen_my_account_change_email_button, RalvefenMyAccountChangeEmailDialog.class, "E-mail alterado com sucesso."},
                {R.id.ralvefen_my_account_change_password_button, RalvefenMyAccountChangePasswordDialog.class, "Senha alterada com sucesso."}};
        for (Object[] c : cases) {
            activity.findViewById((Integer) c[0]).performClick();
            // Idling the main looper runs the pending fragment transaction, so the dialog is
            // attached before the lookup.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            assertEquals(c[1], dialog.getClass());
            ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling again lets the save finish and post its toast before the text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void userDetailsSlideShowsTheStoredProfileLocked() throws Exception {
        signIn("ana.souza@example.com", "segredo123");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The profile email appears in the preferences only after the main screen's load
        // completes, and the slide is expected to show that stored profile.
        waitUntil(() -> mPrefs.getString("userEmail") != null);

        // On a slow network the slide shows at once and the avatar follows.
        CountDownLatch answers = holdAnswers();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(mContext, WelcomeActivity.class).putExtra("position", 3)).setup().get();
        ImageView avatar = (ImageView) activity.findViewById(R.id.ralvefen_user_details_avatar);
        assertNull(avatar.getDrawable());
        answers.countDown();
        waitUntil(() -> avatar.getDrawable() != null);
        // The avatar must come from the loaded profile, not the default profile drawable.
        assertNotEquals(R.drawable.ralvefen_default_profile, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        int[] ids = {R.id.ralvefen_user_details_first_name_edit_text, R.id.ralvefen_user_details_last_name_edit_text,
                R.id.ralvefen_user_details_email_edit_text};
        String[] values = {"Ana", "Souza", "ana.souza@example.com"};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) activity.findViewById(ids[i]);
            assertEquals(values[i], field.getText().toString());
            // The fields show the stored values but are locked, because none of them can take
            // focus.
            assertFalse(field.isFocusable());
        }
    }

    /** A promo code scanned by the signed-in user: the service logs it as a new event. */
    private void scan(String code) {
        // Either a result or an error ends the wait, and the helper does not check which one
        // arrived.
        AtomicBoolean done = new AtomicBoolean();
        new LoyaltyCardWebService().scanCode(code, new LatLng(-23.56, -46.65), 10f, new WebServiceResourceCallback<StatusFeedback>() {
            @Override
            public void onComplete(StatusFeedback result, Exception error) {
                done.set(true);
            }
        });
        waitUntil(done::get);
    }

    private static List<String> messages(ListView list) {
        List<String> out = new ArrayList<>();
        // Each position is bound into a new row with a null convertView, so the texts do not
        // depend on which rows are laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.ralvefen_activity_event_log_list_item_text)).getText().toString());
        }
        return out;
    }
}
