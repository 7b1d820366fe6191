/*
 * Presents the login slide of the welcome flow and closes the hosting activity with a result code
 * that tells how the user left it. Three buttons drive it: a Facebook login button whose taps open
 * or reuse the active Facebook session, an email sign-in button that opens a verification dialog
 * when a network is up, and a "not now" button. Facebook results come back through
 * onActivityResult. Once the session is open with the public profile permission, it exchanges the
 * Facebook access token for the server's tokens through AuthWebService, stores them in
 * SecurePreferences and finishes the activity. The mSigningIn flag keeps that exchange to one
 * request at a time.
 */
package br.com.ralvefen.common.views.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenVerifyEmailDialog;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;

/** Tela de Convite para Login na APP */
public class WelcomeSlideAccountFragment extends Fragment {
	/**
	 * Bundle key that newInstance writes and onCreate reads back.
	 */
	private static final String ARG_POSITION = "position";
	
	/**
	 * Cria um Instancia do fragment com uma determinada pasta
	 *
	 * @param position pasta do fragment
	 */
	public static WelcomeSlideAccountFragment newInstance(int position) {
		// Arguments travel in a Bundle rather than constructor parameters, so the framework can
		// restore them when it recreates the fragment.
		WelcomeSlideAccountFragment fragment = new WelcomeSlideAccountFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}
	
	private int position;
	private Context mContext;
	private FragmentActivity mAct;
	private View mView;
	private Button mCloseButton;
	private LoginButton mFacebookButton;
	private Button mLoginButton;
	/**
	 * True from the moment the server sign-in request starts until it fails, so a second call of
	 * onActivityResult does not send the token again; after success it stays true while the
	 * activity finishes.
	 */
	private boolean mSigningIn = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be made through newInstance: without arguments getArguments()
        // returns null and this line throws.
        position = getArguments().getInt(ARG_POSITION);
        mContext = getActivity().getApplicationContext();
        mAct = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.ralvefen_fragment_welcome_slide_account, container, false);
        
        
        Drawable drawableRight = getResources().getDrawable(R.drawable.ralvefen_sign_in_with_facebook_button_image);
        drawableRight.setBounds(0, 0, 0, 0);
        
	    mFacebookButton = (LoginButton) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_facebook_button);
	    mFacebookButton.setBackgroundResource(R.drawable.ralvefen_sign_in_facebook_button_background);//Sets custom background
	    mFacebookButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);//Clear default icon
	    // These are the same two permissions that onClickLogin requests, so both ways of opening
	    // the session ask for the same scopes.
	    mFacebookButton.setReadPermissions(Arrays.asList("public_profile","email"));
	    mFacebookButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableRight, null);//Adds custom icon
	    mFacebookButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); //Sets text alignment
	    // Padding values are pixels, not density-independent units, so the text offset from the
	    // left edge changes with screen density.
	    mFacebookButton.setPadding(38, 0, 10, 0); //Adds padding to the already sized button
	    
	    // Makes the Facebook login screen's result arrive at this fragment's onActivityResult
	    // instead of the activity's.
	    mFacebookButton.setFragment(this);
	    mFacebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickLogin();
			}
		});
	    
	    mLoginButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_sign_in_button);
	    mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					  // Connectivity is checked first, so the dialog opens only when a network is
					  // connected or connecting; otherwise a long toast shows the connection
					  // error.
					  if (isOnline(getActivity())) {
		                    RalvefenVerifyEmailDialog dialog = new RalvefenVerifyEmailDialog();
		                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		                
		                }else{
		                    Toast.makeText(getActivity(), R.string.ralvefen_dialog_my_account_verify_email_error_connection, Toast.LENGTH_LONG).show();
		                }
				}catch(Exception e){
					 Log.e("", e.getMessage());
				}
			}
		});

        mCloseButton = (Button) mView.findViewById(R.id.ralvefen_fragment_welcome_slide_account_not_now_button);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED tells the caller the user skipped login; a successful Facebook
				// login sets RESULT_FIRST_USER and finishLoginRalvefen sets RESULT_OK.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		});
        return mView;
    }
     
    
    
    /**
     * Returns a new SecurePreferences on each call, built on the application context, so a caller
     * that writes several keys creates one instance per write.
     */
    protected SecurePreferences getSecurePreferences() {
        return new SecurePreferences(getActivity().getApplicationContext());
    }
    
    
    /**
     * Returns true when the active network is connected or connecting; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    public  boolean isOnline(Activity activity) {
        Log.v("testConnection","HIT");
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()){
            return true;
        }
        return false;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try{
            final Session currentSession = Session.getActiveSession();
            // Hands the result to the session so it can finish opening; if there is no active
            // session this line throws, and the catch below shows the Facebook login error toast.
            currentSession.onActivityResult(getActivity(), requestCode, resultCode, data);

            // The login screen's result and the status callback both get here: the server
            // sign-in starts once.
            if(currentSession.isOpened() && !mSigningIn) {
                // Without the public_profile permission nothing is sent and mSigningIn stays
                // false, so a later call can try again.
                if (currentSession.isPermissionGranted("public_profile")) {
                    final ProgressDialog progress = new RalvefenProgressDialog(getActivity());
                    progress.show();
                    // Set before the request goes out, so a state change reported while it is
                    // pending does not start a second request.
                    mSigningIn = true;

                    String token = currentSession.getAccessToken();
                    AuthWebService authWebService = new AuthWebService();
                    
                    authWebService.signInUsingFacebook(token, new WebServiceResourceCallback<TokenAPI>() {
                        @Override
                        public void onComplete(TokenAPI resource, Exception error) {
                            // The progress dialog is dismissed first, on success and on failure
                            // alike.
                            progress.dismiss();

                            if (error == null) {
                                // Five keys are stored; tokenExpiresIn holds the expiry as decimal
                                // text, e.g. 3600 is saved as "3600", and tokenCreatedDate holds
                                // the creation date's toString form.
                                getSecurePreferences().put("tokenType", "facebook");
                                getSecurePreferences().put("accessToken", resource.getAccessToken());
                                getSecurePreferences().put("refreshToken", resource.getRefreshToken());
                                getSecurePreferences().put("tokenExpiresIn", Integer.toString(resource.getExpiresIn()));
                                getSecurePreferences().put("tokenCreatedDate", resource.getCreationDate().toString());

                                getActivity().setResult(Activity.RESULT_FIRST_USER);
                                getActivity().finish();
                            } else {
                                // On failure the flag is cleared and the session is closed with
                                // its token cleared, so the next tap finds a closed session and
                                // onClickLogin opens a fresh one.
                                mSigningIn = false;
                                currentSession.closeAndClearTokenInformation();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.ralvefen_welcome_slide_account_error_login_facebook, Toast.LENGTH_SHORT).show();
        }
    }


    private void onClickLogin() {
        Session session = Session.getActiveSession();
        // Without an active session (a fresh install) a new one is opened below.
        if (session != null && !session.isOpened() && !session.isClosed()) {
            // An existing session that is neither open nor closed is reused and opened for read,
            // with this fragment receiving the login result.
            session.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("public_profile","email")));
        } else {
            // Any other case goes through openActiveSession with the login UI allowed: no session
            // at all, an open session or a closed one.
            Session.openActiveSession(getActivity(), this, true, Arrays.asList("public_profile","email"), new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Every state change is fed into onActivityResult with request code 0,
                    // RESULT_FIRST_USER and no data; only the session's open state checked there
                    // decides whether the server sign-in starts.
                    onActivityResult(0, Activity.RESULT_FIRST_USER, null);
                }
            });
        }
    }

    /**
     * Checks whether String is a valid email pattern
     *
     * @param email {@link CharSequence} string to validate
     * @return {@code boolean}
     */
    public final static boolean isValidEmail(CharSequence email) {
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    public void showPasswordDialog(String signinEmail) {
    }

    public void createRalvefenAccount() {
        Log.e("CREATE_RALVEFEN_ACCOUNT", "");
    }


    /**
     * Ends the flow with RESULT_OK, which differs from the RESULT_FIRST_USER code set after a
     * Facebook sign-in.
     */
    public void finishLoginRalvefen() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
    

}
