/*
 * Sign-in screen with two routes, both ending with the API tokens stored in SecurePreferences and
 * the activity finishing with RESULT_FIRST_USER, or RESULT_CANCELED on failure. The email route asks
 * AppUserWebService whether the typed email exists, and if it does, opens a password dialog whose
 * onLoginComplete stores the tokens. The Facebook route opens a Facebook session. onActivityResult
 * then exchanges the session's access token through AuthWebService and records tokenType
 * "facebook". Both routes write the same five preference keys, and only tokenType differs.
 */
package br.com.ralvefen.common.views.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;
import br.com.ralvefen.common.views.dialogs.RalvefenAlreadyCreatedAccountDialog;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

public class SignInActivity extends RalvefenFragmentActivity {
    private Activity mParentActivity;
    private EditText mEmailEditText;
    private LoginButton mSignInWithFacebookButton;
    private boolean mSigningIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_sign_in);
        
        mParentActivity = getParent();
        
        final EditText nameEditText = (EditText) findViewById(R.id.ralvefen_sign_in_name_edit_text);
        mEmailEditText = (EditText) findViewById(R.id.ralvefen_sign_in_email_edit_text);
        Button mSignInButton = (Button) findViewById(R.id.ralvefen_sign_in_button);

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String signinEmail = String.valueOf(mEmailEditText.getText());

                AppUserWebService appUserWebService = new AppUserWebService();
                appUserWebService.checkEmail(signinEmail, new WebServiceBooleanCallback() {
                    @Override
                    public void onComplete(boolean emailExists, Exception error) {
                        // The password dialog opens only when checkEmail reports true. An unknown
                        // e-mail changes nothing on screen; a failed check shows the connection error.
                        if (emailExists) {
                            RalvefenAlreadyCreatedAccountDialog dialog = new RalvefenAlreadyCreatedAccountDialog() {
                                @Override
                                public void onLoginComplete(TokenAPI tokenAPI, Exception authError) {
                                    if (tokenAPI != null) {
                                        // The five values are written through separate
                                        // SecurePreferences instances, each from a new
                                        // getSecurePreferences call.
                                        getSecurePreferences().put("tokenType", "ralvefen");
                                        getSecurePreferences().put("accessToken", tokenAPI.getAccessToken());
                                        getSecurePreferences().put("refreshToken", tokenAPI.getRefreshToken());
                                        // Expiry and creation date are stored as strings, using
                                        // Integer.toString and the date's toString.
                                        getSecurePreferences().put("tokenExpiresIn", Integer.toString(tokenAPI.getExpiresIn()));
                                        getSecurePreferences().put("tokenCreatedDate", tokenAPI.getCreationDate().toString());
                                        
                                        // RESULT_FIRST_USER marks a successful sign-in to the caller.
                                        SignInActivity.this.setResult(RESULT_FIRST_USER);
                                        SignInActivity.this.finish();
                                    } else {
                                        SignInActivity.this.setResult(RESULT_CANCELED);
                                        SignInActivity.this.finish();
                                    }
                                }
                            };
                            
                            // The dialog reads the email from its arguments, so the user does not
                            // type it again.
                            Bundle bundle = new Bundle(1);
                            bundle.putString("email", signinEmail);
                            dialog.setArguments(bundle);
                            
                            dialog.show(getSupportFragmentManager(), "enter_password");
                        } else if (error != null) {
                            Toast.makeText(SignInActivity.this, R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        mSignInWithFacebookButton = (LoginButton) findViewById(R.id.ralvefen_sign_in_with_facebook_button);
        // Replaces the LoginButton's stock look with the app's background and removes its built-in
        // icon.
        mSignInWithFacebookButton.setBackgroundResource(R.drawable.ralvefen_sign_in_facebook_button_background);
        mSignInWithFacebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // These permissions match the ones requested in onClickLogin, and onActivityResult checks
        // that public_profile was granted.
        mSignInWithFacebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        mSignInWithFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLogin();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Session currentSession = Session.getActiveSession();
        // The result is forwarded to the active session so it can finish opening after the
        // Facebook login flow returns here.
        currentSession.onActivityResult(this, requestCode, resultCode, data);

        // Only an open session that holds public_profile continues. Otherwise the activity stays
        // on screen. The login screen's result and the status callback both get here: the server
        // sign-in starts once.
        if (currentSession.isOpened() && currentSession.isPermissionGranted("public_profile") && !mSigningIn) {
            final ProgressDialog progress = new ProgressDialog(SignInActivity.this);
            progress.setTitle("Entrando");
            progress.setMessage("Aguarde...");
            progress.show();
            mSigningIn = true;

            // The Facebook access token is exchanged for the app's own API tokens.
            String token = currentSession.getAccessToken();

            AuthWebService authWebService = new AuthWebService();
            authWebService.signInUsingFacebook(token, new WebServiceResourceCallback<TokenAPI>() {
                @Override
                public void onComplete(TokenAPI resource, Exception error) {
                    progress.dismiss();

                    if (error == null) {
                        getSecurePreferences().put("tokenType", "facebook");
                        getSecurePreferences().put("accessToken", resource.getAccessToken());
                        getSecurePreferences().put("refreshToken", resource.getRefreshToken());
                        getSecurePreferences().put("tokenExpiresIn", Integer.toString(resource.getExpiresIn()));
                        getSecurePreferences().put("tokenCreatedDate", resource.getCreationDate().toString());

                        setResult(RESULT_FIRST_USER);
                        finish();
                    } else {
                        // On failure the Facebook session and its cached token are cleared, so the
                        // next attempt starts a new login.
                        currentSession.closeAndClearTokenInformation();

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            });
        }
    }

    protected SecurePreferences getSecurePreferences() {
        // A new wrapper around the application context is built on every call.
        return new SecurePreferences(getApplicationContext());
    }

    private void onClickLogin() {
        Session session = Session.getActiveSession();

        // A session that is neither opened nor closed, such as a new one, is opened for read with
        // the permissions. Any other state, or no session yet, goes through openActiveSession with
        // the same permissions and a callback.
        if (session != null && !session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "email")));
        } else {
            Session.openActiveSession(this, true, Arrays.asList("public_profile", "email"), new Session.StatusCallback() {
                // callback when session changes state
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Each state change calls onActivityResult with request 0, RESULT_FIRST_USER and null
                    // data, which re-runs the open-and-permission check above.
                    SignInActivity.this.onActivityResult(0, RESULT_FIRST_USER, null);
                }
            });
        }
    }
}
