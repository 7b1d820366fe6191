/*
 * Shows a stampr token and, when present, the user's email, with a single OK button that only
 * closes the dialog. newInstance stores both values in the fragment arguments, and onCreateDialog
 * reads them back from there. Because the values travel in the arguments, they are still there
 * when the framework recreates the dialog.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;

public class RalvefenStamprInformation extends RalvefenDialog {

    /**
     * Build it through this factory: onCreateDialog reads getArguments() without a null check, so
     * a plain constructor leaves no arguments to read.
     */
    public static RalvefenStamprInformation newInstance(String token, String email) {
    	RalvefenStamprInformation mStamprInformation = new RalvefenStamprInformation();

        // Supply Arguments
        Bundle mArguments = new Bundle();
        mArguments.putString("stamprToken", token); 
        mArguments.putString("userEmail", email);
        mStamprInformation.setArguments(mArguments);
        
        // Return instance with Arguments
        return mStamprInformation;
    }
    
    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Initialize view
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_stampr_information, null);
    	
    	TextView stamprToken = (TextView) dialogView.findViewById(R.id.ralvefen_stampr_information_stampr_token);
    	// A null token just leaves the text view empty.
    	stamprToken.setText(getArguments().getString("stamprToken"));
    	
    	TextView userEmail = (TextView) dialogView.findViewById(R.id.ralvefen_stampr_information_user_email);
    	// Only null hides the email row; an empty string keeps it visible but blank.
    	if(getArguments().getString("userEmail") != null)
    		userEmail.setText(getArguments().getString("userEmail"));
    	else
    		userEmail.setVisibility(View.GONE);
    	
    	// Constrói a View.
    	builder.setView(dialogView)
    	.setNegativeButton(R.string.ok, null);
    	
    	return builder.create();
	}
   
}
