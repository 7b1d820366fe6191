/*
 * Checks how `MainActivity` treats a stored session. A test signs in through `AuthWebService`,
 * writes the token into `SecurePreferences` with `store`, then builds the activity and waits for
 * the drawer views and preferences to change. Cases cover a fresh ralvefen token, one past its
 * age, an unknown token type, and a Facebook token tied to the active Facebook `Session`. A
 * further case migrates the earlier app's key from the default shared preferences through
 * `StamprMigrator`. `store` waits on `mTokenCallback`, so a sign-in must be started before it, and
 * `mToken` must be cleared before a second sign-in.
 */
package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.utils.StamprMigrator;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends ServiceTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SecurePreferences mPrefs = new SecurePreferences(mContext);
    /**
     * Last token the sign-in callback delivered; atomic because the callback may run off the test
     * thread.
     */
    private final AtomicReference<TokenAPI> mToken = new AtomicReference<>();
    private final WebServiceResourceCallback<TokenAPI> mTokenCallback = new WebServiceResourceCallback<TokenAPI>() {
        @Override
        public void onComplete(TokenAPI token, Exception error) {
            // A failed sign-in sets null, so `store` keeps waiting as if no answer had come.
            mToken.set(token);
        }
    };

    @Test
    public void ralvefenTokenFillsTheDrawerOnceAndSignOutClearsEverything() {
        AuthWebService.getInstance().signIn("ana.souza@example.com", "segredo123", mTokenCallback);
        store("ralvefen");
        // Overwrites the date `store` just wrote. At nine hours the token is still inside the
        // 36000 seconds (ten hours) that sign-in tokens carry in `SignInTest`, while the next
        // test's eleven hours is past it.
        mPrefs.put("tokenCreatedDate", hoursAgo(9));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView title = (TextView) activity.findViewById(R.id.ralvefen_identity_menu_layout_title);
        // The drawer title is filled asynchronously once the user is fetched, so the test waits
        // before checking the greeting toast.
        waitUntil(() -> title.getText().toString().equals("Ana Souza"));
        assertEquals("Olá, Ana Souza", ShadowToast.getTextOfLatestToast());
        ImageView avatar = (ImageView) activity.findViewById(R.id.ralvefen_identity_menu_layout_profile_image);
        // Done once the avatar is no longer the default drawable; by then the user's document
        // number has also been saved.
        waitUntil(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ralvefen_default_profile);
        assertEquals("12345678909", mPrefs.getString("userDocument"));

        // Pausing and resuming fetches the user again and saves the name, but the toast count
        // stays at one, so the greeting is not repeated.
        controller.pause().resume();
        waitUntil(() -> "Ana Souza".equals(mPrefs.getString("userName")));
        assertEquals(1, ShadowToast.shownToastCount());

        // Signing out restores the signed-out drawer: sign-in button visible, my-account button
        // gone, title back to the question.
        activity.findViewById(R.id.ralvefen_identity_menu_sign_out_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ralvefen_identity_menu_sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ralvefen_identity_menu_my_account_button).getVisibility());
        assertEquals("Quem é você?", title.getText().toString());
        // Reads the raw preferences file behind `SecurePreferences` to prove every key was
        // removed.
        assertTrue(mContext.getSharedPreferences("ralvefen_secure_preferences", 0).getAll().isEmpty());
    }

    @Test
    public void expiredOrUnknownTokensSignOutAndFacebookTokensFollowTheSession() {
        AuthWebService.getInstance().signIn("ana.souza@example.com", "segredo123", mTokenCallback);
        store("ralvefen");
        mPrefs.put("tokenCreatedDate", hoursAgo(11));
        // With an eleven-hour-old token the activity signs out while starting.
        assertSignedOut(Robolectric.buildActivity(MainActivity.class).setup().get());
        // `mToken` still holds the password token, so `store` returns at once and only the type
        // changes to one the app does not know.
        store("google");
        assertSignedOut(Robolectric.buildActivity(MainActivity.class).setup().get());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The Facebook session is opened on a plain host activity and completed with a login
        // result carrying token, id and name. It is then made active so `MainActivity` finds it.
        Session session = new Session(host);
        session.openForRead(new Session.OpenRequest(host));
        session.onActivityResult(host, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token-ana-souza").putExtra("id", "7").putExtra("name", "Ana S."));
        Session.setActiveSession(session);
        // Cleared so that `store` waits for the Facebook exchange's token rather than reusing the
        // password token.
        mToken.set(null);
        AuthWebService.getInstance().signInUsingFacebook("fb-token-ana-souza", mTokenCallback);
        store("facebook");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> "12345678909".equals(mPrefs.getString("userDocument")));
        // The title shows the Facebook session's name "Ana S." rather than the service's full
        // name.
        assertEquals("Ana S.", ((TextView) activity.findViewById(R.id.ralvefen_identity_menu_layout_title)).getText().toString());
    }

    @Test
    public void stamprKeyIsMigratedAtStartAndShownOnHelpLongPress() {
        stamprPreferences("stampr-7f3a9c2e");
        // Starting the activity runs the migration, which leaves a ralvefen token behind.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> new StamprMigrator(mContext).isAccountMigrated());
        assertEquals("ralvefen", mPrefs.getString("tokenType"));

        // A second start, after migration, shows the migrated user with the default avatar.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = (TextView) activity.findViewById(R.id.ralvefen_identity_menu_layout_title);
        waitUntil(() -> title.getText().toString().equals("Bruno Lima"));
        ImageView avatar = (ImageView) activity.findViewById(R.id.ralvefen_identity_menu_layout_profile_image);
        assertEquals(R.drawable.ralvefen_default_profile, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // The long press reports itself handled; idling the main looper lets the information
        // dialog show before it is read.
        assertTrue(activity.findViewById(R.id.ralvefen_identity_menu_help_button).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("stampr-7f3a9c2e", ((TextView) dialog.findViewById(R.id.ralvefen_stampr_information_stampr_token)).getText().toString());
        assertEquals("bruno.lima@example.com", ((TextView) dialog.findViewById(R.id.ralvefen_stampr_information_user_email)).getText().toString());
    }

    @Test
    public void refusedStamprKeyShowsTheErrorAndIsRetriedAtTheNextStart() {
        // A refused key shows the error toast and leaves the account unmigrated, so the next start
        // with a valid key migrates it.
        stamprPreferences("stampr-revogada");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> "Não foi possível atualizar sua conta. Tentaremos de novo mais tarde.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new StamprMigrator(mContext).isAccountMigrated());

        stamprPreferences("stampr-7f3a9c2e");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> new StamprMigrator(mContext).isAccountMigrated());
    }

    /** The default preferences the earlier app left: its API key and user e-mail, not online. */
    private void stamprPreferences(String key) {
        // `commit` writes synchronously, so the activity built next reads both values.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("user_api_key", key).putString("email", "bruno.lima@example.com").commit();
    }

    private static String hoursAgo(int hours) {
        // The `L` makes the multiplication by 1000 long arithmetic; for 9 hours that is 32,400,000
        // ms. The text uses `Date.toString`, the same form `store` writes.
        return new Date(System.currentTimeMillis() - hours * 3600 * 1000L).toString();
    }

    /**
     * Signed out means the sign-in button shows and no token type is stored.
     */
    private void assertSignedOut(MainActivity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ralvefen_identity_menu_sign_in_button).getVisibility());
        assertFalse(mPrefs.containsKey("tokenType"));
    }

    /** Stores the token mTokenCallback receives under the keys the app's sign-in code writes. */
    private void store(String type) {
        // Writes the five keys in the forms the app's sign-in stores: the expiry as decimal text
        // and the date as `Date.toString` text.
        waitUntil(() -> mToken.get() != null);
        TokenAPI token = mToken.get();
        mPrefs.put("tokenType", type);
        mPrefs.put("accessToken", token.getAccessToken());
        mPrefs.put("refreshToken", token.getRefreshToken());
        mPrefs.put("tokenExpiresIn", Integer.toString(token.getExpiresIn()));
        mPrefs.put("tokenCreatedDate", token.getCreationDate().toString());
    }
}
