/*
 * onAttach reads the account email from the fragment arguments, and both buttons only store the
 * password and mark the dialog answered. The network work happens in onDestroyView: when answered,
 * it shows a cancelable progress dialog and starts a thread that calls AuthWebService. A non-empty
 * password signs in, stores the token fields in SecurePreferences and calls finishLoginRalvefen on
 * each WelcomeSlideAccountFragment in the fragment manager. Any other password requests recovery
 * and reports the result in a toast. Both service callbacks dismiss the progress dialog, and the
 * sign-in callback also calls the onLoginComplete hook.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.RalvefenProgressDialog;
import br.com.ralvefen.common.views.fragments.WelcomeSlideAccountFragment;
import br.com.ralvefen.common.webservices.AuthWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import java.util.List;

/**
 * Asks for the password of an existing account and, when the dialog view is torn down after a
 * button, either signs in or requests password recovery, depending on what was entered.
 */
public class RalvefenAlreadyCreatedAccountDialog extends RalvefenDialog {
	
	private EditText mPasswordEditText;
	private String mEmail;
	private String mPassword;
	/**
	 * Set only by loginUser; onDestroyView sends nothing while this is false.
	 */
	private boolean mAnswered = false;

	
	/**
	 * Filled in onAttach; onDestroyView writes the token to a separate instance it builds itself.
	 */
	private SecurePreferences securePreferences;

	private Context mContext;
	
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Must be set before getSecurePreferences, which builds its instance from mContext.
		mContext = getActivity().getApplicationContext();
		securePreferences = getSecurePreferences();
		
		// Needs non-null arguments; when the "email" key is absent, mEmail is null and is passed
		// as is to the service.
		if(getArguments().containsKey("email"))
			mEmail = getArguments().getString("email");
		else
			mEmail = null;
		mContext = getActivity().getApplicationContext();
	}
    
    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	super.onCreateDialog(savedInstanceState);
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_already_created_account, null);
    	
    	mPasswordEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_already_created_account_password_edit_text);
    	
    	getActivity();
    	
    	// Constrói a View.
    	builder.setView(dialogView)
    	// Botão de Login Positivo.
    	.setPositiveButton(R.string.signin, new DialogInterface.OnClickListener()
    	{
            @Override
			public void onClick(DialogInterface dialogInterface, int i)
            {
            	// An empty field stores a null password, so this button then acts like "forgot
            	// password" and triggers recovery instead of sign-in.
            	if(mPasswordEditText.getText().toString().isEmpty())
            		loginUser(mEmail, null);
            	else
            		loginUser(mEmail, mPasswordEditText.getText().toString());
            	Log.i("", String.format("email: %s", mEmail));
            }
        })
        // Botão de "Esqueceu a senha?"
        .setNeutralButton(R.string.forgot_my_password, new DialogInterface.OnClickListener()
        {
            @Override
			public void onClick(DialogInterface dialogInterface, int i)
            {
            	loginUser(mEmail, null); //esta chamada fará a recuperação de senha (pois o segundo atributo estará vazio)
                // Gatilho para usuário esqueceu a senha.
            }
        });
    	return builder.create();
	}
    
    /**
     * Only records the credentials; the network call happens in onDestroyView, once a button has
     * answered the dialog.
     */
    private void loginUser(String email, String password)
    {
    	// Guarda as credenciais usadas ao fechar o diálogo.
    	mEmail = email; mPassword = password;
    	// Without this flag, onDestroyView would treat the dismissal as unanswered and skip the
    	// request.
    	mAnswered = true;
    }
    
	/**
	 * Empty hook run at the end of the sign-in callback for both success and failure; subclasses
	 * may override it. It is not called on the recovery path.
	 */
	public void onLoginComplete(TokenAPI mToken, Exception mError) { }
	
	@Override
	public void onDestroyView() {
		// Closed with back or by a rotation, without a button: nothing is sent.
		if (!mAnswered) {
			super.onDestroyView();
			return;
		}
		try {
			// The activity is captured now because the callbacks use it for toasts after this view
			// is gone.
			final FragmentActivity mActivity = getActivity();
			
			final SecurePreferences mPreferences = new SecurePreferences(getActivity().getApplicationContext());
			// The fragment list is read now, while this dialog is still attached, and is iterated
			// later in the sign-in callback.
			final List<Fragment> fragmentsInFragmentManager = this.getFragmentManager().getFragments();
	
			// Dismissed only inside the service callbacks; being cancelable lets the user close it
			// before the request finishes.
			final RalvefenProgressDialog mProgressDialog = new RalvefenProgressDialog(getActivity());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
	
			new Thread(new Runnable()
	        {
	               public void run()
	               {
	            	   try {
	            		   synchronized(this) {
	            			   
	            			   final AuthWebService service = AuthWebService.getInstance();
	            			   
	            			   //checa se há necessidade de recuperação de senha ou login
	            			   if (mPassword != null && !mPassword.isEmpty()) {
	            				   // Example: a typed password "abc" takes this sign-in branch; a
	            				   // null or "" password goes to recoverPassword.
	            				   service.signIn(mEmail, mPassword, new WebServiceResourceCallback<TokenAPI>() {
			                           @Override
			                           public void onComplete(TokenAPI token, Exception exception) {
			                               // A null token counts as failure even when no exception
			                               // is given.
			                               if(token != null)
			                               {
			                                   // Five keys are written: the type label, both
			                                   // tokens, the expiry as a decimal string of its int
			                                   // value and the creation date's toString form.
			                                   mPreferences.put("tokenType", "ralvefen");
			                                   mPreferences.put("accessToken", token.getAccessToken());
			                                   mPreferences.put("refreshToken", token.getRefreshToken());
			                                   mPreferences.put("tokenExpiresIn", Integer.toString(token.getExpiresIn().intValue()));
			                                   mPreferences.put("tokenCreatedDate", token.getCreationDate().toString());
			                                   
			                                   // Percorre todos os Fragments da sessão para continuar todo o Login.
			                                   for(Fragment fragment : fragmentsInFragmentManager) {
			                                	   // Fragments of other types throw ClassCastException
			                                	   // here and are only logged, so finishLoginRalvefen
			                                	   // runs only on WelcomeSlideAccountFragment
			                                	   // instances; a null entry ends in the generic catch.
			                                	   try {
			                                		   ((WelcomeSlideAccountFragment) fragment).finishLoginRalvefen();
			                                	   } catch(ClassCastException ccexception) {
			                           			   		Log.e("RalvefenAlreadyCreatedAccountDialog:onDestroyView", "" + ccexception.getMessage());
			                                   	   } catch(Exception e) {
			                                		   Log.e("RalvefenAlreadyCreatedAccountDialog:onDestroyView", "" + e.getMessage());
			                                	   }
			                                   }
			                                   
			                                   mProgressDialog.dismiss();
			                               } else {
			                            	   Toast.makeText(mActivity, R.string.ralvefen_dialog_my_account_login_password_error, Toast.LENGTH_LONG).show();
			                                   mProgressDialog.dismiss();
			                               }
			                               // Runs after either outcome, with whatever token and
			                               // exception the service returned.
			                               onLoginComplete(token, exception);
			                           }
			                       });
		        			} else {
		                       // Recupera a senha.
		                       service.recoverPassword(mEmail, new WebServiceEmptyCallback() {
		                    	   @Override
								public void onComplete(Exception exception) {
		                    		   // A null exception is read as a successful recovery
		                    		   // request.
		                    		   if(exception == null)
		                            	   Toast.makeText(mActivity, R.string.ralvefen_dialog_my_account_login_recover_password, Toast.LENGTH_LONG).show();
		                    		   else
		                            	   Toast.makeText(mActivity, R.string.ralvefen_dialog_my_account_login_recover_password_error, Toast.LENGTH_LONG).show();
		                    		   mProgressDialog.dismiss();
								   }
							   });
	            		   }
	            	   }
	               } catch (Exception e) {
	               		// Failures while starting the request are only logged.
	               		Log.w("VerifyError", "" + e.getMessage());
	               }
	           }
	       }).start();
		} catch(Exception exc) {
			Log.e("", "" + exc.getMessage());
		}
		// The superclass teardown runs whether or not a request was started.
		super.onDestroyView();
	}
	   
	protected SecurePreferences getSecurePreferences() {
        // Builds a new instance from mContext, so it needs onAttach to have set the context first.
        return new SecurePreferences(mContext);
    }

}
