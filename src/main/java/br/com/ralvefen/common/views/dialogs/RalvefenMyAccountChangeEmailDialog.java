/*
 * Shows a field for a new email address with save and cancel buttons. Save logs the typed text and
 * shows the success toast.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;

public class RalvefenMyAccountChangeEmailDialog extends RalvefenDialog {
	
	private EditText mEmailTextField;

    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Initialize view
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_my_account_change_email, null);
    	
    	mEmailTextField = (EditText)dialogView.findViewById(R.id.ralvefen_dialog_my_account_change_email_new_email);
    	
    	// Construct view
    	builder.setView(dialogView)
		   .setNegativeButton(R.string.cancel, null)
		   .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int id) {
		           // User clicked save.
		    	   Log.i("NOVO EMAIL", String.valueOf(mEmailTextField.getText()));
		    	   // The toast is shown for any input, including an empty field.
		    	   Toast.makeText(getActivity(), R.string.ralvefen_my_account_edited_email_with_success, Toast.LENGTH_LONG).show();
		       }
		   });
    	
    	return builder.create();
	}
	
}
