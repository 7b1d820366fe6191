/*
 * Drives the sign-in screens with Robolectric: the welcome flow's account slide and
 * `SignInActivity`. Tests answer dialogs found by fragment tag and fake the Facebook login
 * screen's result. A success means the activity finishes with the expected result code and
 * `SecurePreferences` holds a token of the expected type: 32-character access and refresh tokens
 * and a "36000" expiry. Failure paths wait for the toast each case shows: an invalid e-mail, a
 * wrong password, password recovery, no connection, and a service that stopped answering. A
 * refused Facebook token must close the `Session` and leave no token type stored.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.activities.SignInActivity;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ServiceTestCase {

    /**
     * Password field of the "enter_password" dialog, used by every `answer` below that types a
     * password.
     */
    private static final int PASSWORD = R.id.ralvefen_dialog_already_created_account_password_edit_text;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SecurePreferences mPreferences = new SecurePreferences(mContext);

    /** The welcome flow at its account slide; the main screen has made the Facebook session. */
    private WelcomeActivity welcome() {
        // The active session is set before the activity is built; position 2 opens the welcome
        // flow at the account slide.
        Session.setActiveSession(new Session(mContext));
        return Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(mContext, WelcomeActivity.class).putExtra("position", 2)).setup().get();
    }

    /** Waits for the dialog shown under the tag. */
    private AlertDialog shown(FragmentActivity activity, String tag) {
        // Dialog fragments are shown asynchronously, so this waits until the fragment exists, has
        // a dialog, and that dialog is showing.
        waitUntil(() -> {
            DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Waits for the dialog shown under the tag, types the texts into the fields and presses the button. */
    private void answer(FragmentActivity activity, String tag, int button, int[] fields, String... texts) {
        AlertDialog dialog = shown(activity, tag);
        // Fields and texts pair by index, so `texts` needs at least as many entries as `fields`.
        // With no fields only the button is pressed.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.getButton(button).performClick();
    }

    /** Account slide's e-mail button, then the e-mail dialog with a name. */
    private void enterEmail(WelcomeActivity activity, String email) {
        // Opens the e-mail dialog, tagged "dialog", and always types the same name alongside the
        // given e-mail.
        activity.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_button).performClick();
        answer(activity, "dialog", AlertDialog.BUTTON_POSITIVE, new int[] {R.id.ralvefen_dialog_my_account_verify_email_input_email,
                R.id.ralvefen_dialog_my_account_verify_email_input_name}, email, "Ana Souza");
    }

    /** Answers Facebook's login screen, started by the activity's Facebook button, with the token. */
    private void facebook(Activity activity, int button, String token) {
        activity.findViewById(button).performClick();
        // The button must have started an activity for result with the Facebook login action. The
        // result fed back carries only the access token.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", login.intent.getAction());
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    private void assertSignedIn(Activity activity, String tokenType, int result) {
        // Waits for the activity to finish, then checks the result code and the five stored token
        // keys.
        waitUntil(activity::isFinishing);
        assertEquals(result, shadowOf(activity).getResultCode());
        assertEquals(tokenType, mPreferences.getString("tokenType"));
        assertEquals(32, mPreferences.getString("accessToken").length());
        assertEquals(32, mPreferences.getString("refreshToken").length());
        assertEquals("36000", mPreferences.getString("tokenExpiresIn"));
        assertTrue(mPreferences.containsKey("tokenCreatedDate"));
    }

    @Test
    public void knownEmailAndPasswordSignInFromTheWelcomeFlow() {
        WelcomeActivity activity = welcome();
        // The mixed-case e-mail still reaches the password dialog of the known account.
        enterEmail(activity, "Ana.Souza@example.com");
        answer(activity, "enter_password", AlertDialog.BUTTON_POSITIVE, new int[] {PASSWORD}, "segredo123");
        assertSignedIn(activity, "ralvefen", Activity.RESULT_OK);
    }

    @Test
    public void unknownEmailCreatesALimitedAccountAndSignsIn() {
        WelcomeActivity activity = welcome();
        // An unknown e-mail signs in straight away, with no password dialog.
        enterEmail(activity, "carla.dias@example.com");
        assertSignedIn(activity, "ralvefen", Activity.RESULT_OK);
    }

    @Test
    public void facebookTokenFromTheAccountSlideIsExchanged() {
        WelcomeActivity activity = welcome();
        facebook(activity, R.id.ralvefen_fragment_welcome_slide_account_sign_in_facebook_button, "fb-token-ana-souza");
        // The Facebook path finishes with `RESULT_FIRST_USER` rather than `RESULT_OK`.
        assertSignedIn(activity, "facebook", Activity.RESULT_FIRST_USER);

        // With no session yet (a fresh install) the button opens one that asks for the e-mail too, and signs in once.
        Session.setActiveSession(null);
        WelcomeActivity fresh = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(mContext, WelcomeActivity.class).putExtra("position", 2)).setup().get();
        // Counts dialogs shown so far so the check after sign-in allows exactly one more.
        int dialogs = ShadowDialog.getShownDialogs().size();
        facebook(fresh, R.id.ralvefen_fragment_welcome_slide_account_sign_in_facebook_button, "fb-token-ana-souza");
        // The session the button opened was granted the e-mail permission.
        assertTrue(Session.getActiveSession().isPermissionGranted("email"));
        assertSignedIn(fresh, "facebook", Activity.RESULT_FIRST_USER);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void signInActivityTakesTheEmailAndPasswordOrFacebook() {
        Session.setActiveSession(new Session(mContext));
        // `SignInActivity` finishes with result code 1 for the password path and the Facebook path
        // alike.
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.ralvefen_sign_in_email_edit_text)).setText("bruno.lima@example.com");
        activity.findViewById(R.id.ralvefen_sign_in_button).performClick();
        answer(activity, "enter_password", AlertDialog.BUTTON_POSITIVE, new int[] {PASSWORD}, "cafe2024");
        assertSignedIn(activity, "ralvefen", 1);

        // A new instance is needed because the first one has finished.
        SignInActivity second = Robolectric.setupActivity(SignInActivity.class);
        facebook(second, R.id.ralvefen_sign_in_with_facebook_button, "fb-token-ana-souza");
        assertSignedIn(second, "facebook", 1);
    }

    @Test
    public void wrongInputShowsItsToastAndRefusedFacebookTokenClearsTheSession() {
        WelcomeActivity activity = welcome();
        // An address with nothing after the @ shows the invalid e-mail toast. The same activity
        // can then take the e-mail again.
        enterEmail(activity, "ana.souza@");
        waitUntil(() -> "E-mail inválido.".equals(ShadowToast.getTextOfLatestToast()));

        enterEmail(activity, "ana.souza@example.com");
        answer(activity, "enter_password", AlertDialog.BUTTON_POSITIVE, new int[] {PASSWORD}, "errada");
        waitUntil(() -> "Senha incorreta. Tente de novo.".equals(ShadowToast.getTextOfLatestToast()));

        // An empty password and "forgot my password" both ask for a new one.
        String recovered = "Enviamos para o seu e-mail as instruções para criar uma nova senha.";
        enterEmail(activity, "ana.souza@example.com");
        answer(activity, "enter_password", AlertDialog.BUTTON_POSITIVE, new int[] {PASSWORD}, "");
        waitUntil(() -> recovered.equals(ShadowToast.getTextOfLatestToast()));
        enterEmail(activity, "ana.souza@example.com");
        answer(activity, "enter_password", AlertDialog.BUTTON_NEUTRAL, new int[0]);
        // The empty password and the neutral button each sent one recovery request; the second was
        // for this e-mail.
        waitUntil(() -> service.getRecoveries().size() == 2);
        assertEquals("ana.souza@example.com", service.getRecoveries().get(1));

        // An unknown Facebook token closes the session without a token, stores no token type and
        // keeps the activity open.
        facebook(activity, R.id.ralvefen_fragment_welcome_slide_account_sign_in_facebook_button, "fb-token-desconhecido");
        waitUntil(() -> Session.getActiveSession().isClosed());
        assertNull(Session.getActiveSession().getAccessToken());
        assertNull(mPreferences.getString("tokenType"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closedOrUnansweredRequestsSendNothingAndSaySo() {
        WelcomeActivity activity = welcome();
        // The password dialog closed with back asks for no new password.
        enterEmail(activity, "ana.souza@example.com");
        // Cancelling sends no recovery; the check below that no recoveries were recorded covers
        // this step.
        shown(activity, "enter_password").cancel();

        // Offline when the e-mail is saved: the connection error shows.
        activity.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_button).performClick();
        AlertDialog email = shown(activity, "dialog");
        ((EditText) email.findViewById(R.id.ralvefen_dialog_my_account_verify_email_input_email)).setText("ana.souza@example.com");
        ((EditText) email.findViewById(R.id.ralvefen_dialog_my_account_verify_email_input_name)).setText("Ana Souza");
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes the app see no connection. The saved network is put
        // back afterwards so the later steps reach the service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Sem conexão com a internet. Tente de novo.".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A recovery request the service never answers is reported as failed.
        enterEmail(activity, "ana.souza@example.com");
        shown(activity, "enter_password");
        // Confirms no recovery had been sent before the service is stopped.
        assertTrue(service.getRecoveries().isEmpty());
        // Stopped after the password dialog shows, so only the recovery request goes unanswered
        // and its failure toast appears.
        service.stop();
        answer(activity, "enter_password", AlertDialog.BUTTON_NEUTRAL, new int[0]);
        waitUntil(() -> "Não foi possível recuperar a senha. Tente de novo.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
