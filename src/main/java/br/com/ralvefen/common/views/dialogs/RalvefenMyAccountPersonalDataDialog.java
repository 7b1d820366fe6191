/*
 * Shows personal data fields for first name, last name, birthday, gender and CPF, with save and
 * cancel buttons. onCreateDialog inflates the layout, binds the five fields through bindElements
 * and builds the alert. Save shows a success toast. Cancel runs an empty listener.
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

public class RalvefenMyAccountPersonalDataDialog extends RalvefenDialog {
	
	private EditText mFirstNameEditText;
	
	private EditText mLastNameEditText;
	
	private EditText mBirthdayEditText;
	
	private EditText mGenderEditText;
	
	private EditText mCPFEditText;

    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Initialize view
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_my_account_personal_data, null);
    	
    	// Must follow the inflate above, since the lookups search dialogView.
    	bindElements();
    	
    	// Construct view
    	builder.setView(dialogView)
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   // Save action
                	   Toast.makeText(getActivity(), R.string.ralvefen_my_account_edited_personal_data_with_success, Toast.LENGTH_LONG).show();
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // An empty listener; the alert closes on the button click anyway.
                   public void onClick(DialogInterface dialog, int id) {
                	   //If the dialog is canceled, don't save anything.
                   }
               });
    	
    	return builder.create();
	}
    
    /**
     * Each field is looked up by id inside dialogView; an id missing from the layout leaves that
     * field null.
     */
    private void bindElements()
    {
    	mFirstNameEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_personal_data_first_name);
    	mLastNameEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_personal_data_last_name);
    	mBirthdayEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_personal_data_birthday);
    	mGenderEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_personal_data_gender);
    	mCPFEditText = (EditText) dialogView.findViewById(R.id.ralvefen_dialog_my_account_personal_data_cpf);
    }

}
