/*
 * Shows fields for the current password, the new password and its confirmation, with save and
 * cancel buttons. bindElements looks up the three fields after the layout is inflated, and save
 * shows a success toast.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.EditText;
import android.widget.Toast;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;

public class RalvefenMyAccountChangePasswordDialog extends RalvefenDialog {
	
	private EditText mCurrentPassordEditText;
	private EditText mNewPasswordEditText;
	private EditText mNewPasswordConfirmationEditText;

    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Initialize view
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_my_account_change_password, null);
    	
    	// Has to run after dialogView is inflated, because bindElements searches that view.
    	bindElements();
    	
    	// Construct view
    	builder.setView(dialogView)
		   .setNegativeButton(R.string.cancel, null)
		   .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int id) {
		           // User clicked save.
		    	   Toast.makeText(getActivity(), R.string.ralvefen_my_account_edited_password_with_success, Toast.LENGTH_LONG).show();
		       }
		   });
    	
    	return builder.create();
	}
    
    private void bindElements()
    {
    	// A lookup returns null if the layout lacks that id.
    	mCurrentPassordEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_change_password_current);
    	mNewPasswordEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_change_password_new);
    	mNewPasswordConfirmationEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_change_password_new_confirmation);
    }
	
}
