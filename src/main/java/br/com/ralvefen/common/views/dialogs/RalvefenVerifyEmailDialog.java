/*
 * Asks for an e-mail and a name in a dialog, with the e-mail prefilled from a device account. The
 * fields are used after the dialog's view is destroyed, either to hand off to a password prompt or
 * to create and sign in a limited account. The save button only validates the input and stores it
 * through setSigninData. The network work starts in onDestroyView, on a background thread, behind
 * a non-cancelable progress dialog. checkEmail picks the path: a known address opens
 * RalvefenAlreadyCreatedAccountDialog, and an unknown one goes through createUserLimited and then
 * onLoginInternalComplete, which saves the tokens in SecurePreferences and tells each
 * WelcomeSlideAccountFragment to finish its login.
 */
package br.com.ralvefen.common.views.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.fragments.WelcomeSlideAccountFragment;
import br.com.ralvefen.common.webservices.AppUserWebService;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class RalvefenVerifyEmailDialog extends RalvefenDialog {

    private EditText mEmailTextField;
    private EditText mNameTextField;
    private Context mContext;
    /**
     * Set only by setSigninData; onDestroyView starts the account work only when this holds a
     * non-empty address.
     */
    private String signinEmail;
    private String signinName;
    private Activity activity;
    /**
     * Read by the save button to choose between its last two error toasts; it starts false.
     */
    private boolean loginDone;
    private boolean returnReceived = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onCreateDialog can query AccountManager; onAttach runs before onCreateDialog, so
        // it is set by then.
        this.activity = activity;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // inflater, builder and dialogView are inherited from RalvefenDialog and must be ready
        // before this runs.
        dialogView = inflater.inflate(R.layout.ralvefen_dialog_my_account_verify_email, null);
        mEmailTextField = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_verify_email_input_email);
        mNameTextField = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_verify_email_input_name);

        // Prefills the e-mail field with an e-mail address found among the device accounts
        try {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(activity).getAccounts();
            // Each matching account overwrites the field, so the last e-mail-shaped account name
            // wins; any exception from the lookup is swallowed and the field keeps its default
            // text.
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    String possibleEmail = account.name;
                    mEmailTextField.setText( possibleEmail );
                }
            }
        } catch (Exception e) {
        }

        // Build it !
        builder.setView(dialogView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String signinEmail = String.valueOf(mEmailTextField.getText());
                        String signinName = String.valueOf(mNameTextField.getText());
                        // A non-empty valid address with a non-empty name is stored; "abc" with
                        // any name fails the pattern and gets the invalid-e-mail toast; a valid
                        // address with an empty name falls through to the later branches, chosen
                        // by loginDone.
                        if (!signinEmail.isEmpty() && isValidEmail(signinEmail) && !signinName.isEmpty()) {
                            setSigninData(signinEmail, signinName);
                        } else if (!signinEmail.isEmpty() && !isValidEmail(signinEmail)) {
                            Toast.makeText(getActivity(), R.string.ralvefen_dialog_my_account_verify_email_error_email, Toast.LENGTH_LONG).show();
                        } else if (!loginDone) {
                            Toast.makeText(getActivity(), R.string.ralvefen_dialog_my_account_new_email_error_request, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), R.string.ralvefen_dialog_my_account_verify_email_error_empty, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Checks the text against the platform e-mail pattern and returns false for null instead of
     * throwing; empty text also fails the pattern.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void setSigninData(String email, String name) {
        this.signinEmail = email.trim().toLowerCase();
        this.signinName = name;
    }

    /**
     * Signs in with the e-mail and password of the newly created user and, on success, persists
     * the token for later requests. The progress dialog is passed in because this dialog's view is
     * already gone when this runs; both branches dismiss it.
     */
    public void onLoginInternalComplete(final AppUser createdUser, final ProgressDialog progressDialog, final List<Fragment> fragments, final SecurePreferences securePreferences) {

        final AuthWebService service = AuthWebService.getInstance();
        service.signIn(createdUser.getEmail(), createdUser.getPassword(), new WebServiceResourceCallback<TokenAPI>() {
            @Override
            public void onComplete(TokenAPI resource, Exception exception) {

                if (resource != null) {
                    securePreferences.put("tokenType", "ralvefen");
                    securePreferences.put("accessToken", resource.getAccessToken());
                    securePreferences.put("refreshToken", resource.getRefreshToken());
                    // Values are stored as strings: an expiry of 3600 becomes "3600" and the
                    // creation date is kept in its toString form, so readers must parse them back.
                    securePreferences.put("tokenExpiresIn", Integer.toString(resource.getExpiresIn().intValue()));
                    securePreferences.put("tokenCreatedDate", resource.getCreationDate().toString());

                    // The fragments list was captured in onDestroyView; entries that are not
                    // WelcomeSlideAccountFragment throw ClassCastException and are skipped
                    // silently, while other failures are logged.
                    for (Fragment currentFragment : fragments) {
                        try {
                            ((WelcomeSlideAccountFragment) currentFragment).finishLoginRalvefen();
                        } catch (ClassCastException e) {
                        } catch (Exception e) {
                            Log.e("ACCOUNT_ALREADY_EXISTS", ""+e.getMessage());
                        }
                    }

                    progressDialog.dismiss();

                } else {

                    // The dialog may be detached by now; the progress dialog's context is its activity.
                    Toast.makeText(progressDialog.getContext(), R.string.ralvefen_dialog_my_account_login_password_error, Toast.LENGTH_LONG).show();

                    progressDialog.dismiss();

                }

            }
        });

    }

    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getActivity().getApplicationContext());
    }

    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("public_profile", "email")));
        } else {
            Session.openActiveSession(getActivity(), this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState sessionState, Exception e) {
                    onActivityResult(0, 2, null);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // The fragments, preferences and activity are captured before super.onDestroyView because
        // the callbacks run after the dialog is gone, and getActivity returns null once the
        // fragment is detached.
        final List<Fragment> fragments = this.getFragmentManager().getFragments();
        final SecurePreferences securePreferences = this.getSecurePreferences();
        final FragmentActivity fragmentActivity;
        try {
            fragmentActivity = getActivity();
            // When nothing was stored (cancel, or failed validation), signinEmail is still null;
            // the call throws, the outer catch logs it, and no request is made.
            if (!signinEmail.isEmpty()) {
                final ProgressDialog progressDialog = new RalvefenProgressDialog(getActivity());
                progressDialog.setIndeterminate(true);
                // Not cancelable, so the user waits while requests are pending; every branch below
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                final AppUserWebService appUserWebService = new AppUserWebService();
                                if (isOnline(fragmentActivity)) {
                                    // There are three outcomes: true with no exception means the
                                    // address is registered, false with no exception means it is
                                    // free, and any exception takes the connection-error path.
                                    appUserWebService.checkEmail(signinEmail, new WebServiceBooleanCallback() {
                                        @Override
                                        public void onComplete(boolean result, Exception exception) {
                                            // The e-mail already exists, so the user is asked for
                                            // a password in RalvefenAlreadyCreatedAccountDialog,
                                            // which receives the address under the key "email".
                                            if (result && exception == null) {
                                                // Connectivity is checked again because the network
                                                // can drop while checkEmail is running.
                                                if (isOnline(fragmentActivity)) {
                                                    RalvefenAlreadyCreatedAccountDialog dialog = new RalvefenAlreadyCreatedAccountDialog();
                                                    Bundle bundle = new Bundle(1);
                                                    bundle.putString("email", signinEmail);
                                                    Log.v("dataInPassword", signinEmail+"");
                                                    dialog.setArguments(bundle);
                                                    progressDialog.dismiss();
                                                    // Shown through the captured activity's fragment
                                                    // manager, since this dialog no longer has a usable
                                                    // one.
                                                    dialog.show(fragmentActivity.getSupportFragmentManager(), "enter_password");
                                                } else {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(fragmentActivity, R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                                                }
                                            } else if (!result && exception == null) {
                                                if (isOnline(fragmentActivity)) {
                                                    // Unknown e-mail: a limited account is created and
                                                    // then signed in; onLoginInternalComplete dismisses
                                                    // the dialog when that sign-in ends.
                                                    AppUserWebService appUserWebService = new AppUserWebService();
                                                    appUserWebService.createUserLimited(signinEmail, signinName, new WebServiceResourceCallback<AppUser>() {
                                                        @Override
                                                        public void onComplete(AppUser resource, Exception exception) {
                                                            // A null exception is taken as success, and the
                                                            // created user is passed straight on to be signed
                                                            // in; on failure only the progress dialog is closed.
                                                            if (exception == null)
                                                                onLoginInternalComplete(resource, progressDialog, fragments, securePreferences);
                                                            else
                                                                progressDialog.dismiss();
                                                        }
                                                    });
                                                } else {
                                                    progressDialog.dismiss();
                                                    Toast.makeText(fragmentActivity, R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // The check itself failed: no account is created.
                                                progressDialog.dismiss();
                                                Toast.makeText(fragmentActivity, R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    progressDialog.dismiss();
                                    // A Toast needs a Looper, so it is shown from the main thread.
                                    fragmentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(fragmentActivity.getApplicationContext(), R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception thrown while starting the requests is logged as a
                            // warning.
                            Log.w("VerifyError", ex.getMessage());

                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            Log.e("", ""+ex.getMessage());
        }
        super.onDestroyView();
    }

    /**
     * Reports whether the active network is connected or connecting; with no active network,
     * getActiveNetworkInfo returns null and this yields false.
     */
    public boolean isOnline(Activity myContext) {
        Log.v("testConnection", "HIT");
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
