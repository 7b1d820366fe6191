/*
 * Shows a phone number and, when confirmed, opens the dialer with it. The caller sets the number
 * through setPhoneNumber before showing the dialog. onSaveInstanceState stores it and
 * onCreateDialog restores it, so a recreated dialog keeps the same number. Before dialing, a
 * leading network country code is removed from the number.
 */
package br.com.ralvefen.common.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;

public class RalvefenCallConfirm extends RalvefenDialog {
	
	private TextView mPhoneNumber;
	/**
	 * Null when setPhoneNumber was not called and there is no saved state.
	 */
	private String phoneNumber;

	public void setPhoneNumber(String phone) {
		this.phoneNumber = phone;
	}

    @NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// A dialog recreated after rotation gets its number back from the saved state
    	if (savedInstanceState != null) phoneNumber = savedInstanceState.getString("phoneNumber");
    	// Initialize view
    	dialogView = inflater.inflate(R.layout.ralvefen_dialog_call_confirm, null);
    	
    	mPhoneNumber = (TextView) dialogView.findViewById(R.id.ralvefen_dialog_call_confirm_phone);
    	mPhoneNumber.setText(phoneNumber);
    	
    	builder.setView(dialogView)
    	// Negative Button
    	.setNegativeButton(R.string.cancel, null)
		   // Positive button
		   .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int id) {
				   TelephonyManager mTelephonyMgr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				   if(mTelephonyMgr != null) {
					   String mCountryISO = mTelephonyMgr.getNetworkCountryIso();
					   // Example: with ISO "br", "br1133334444" becomes "1133334444". The stripped
					   // value replaces the field, so it is also what gets saved on rotation.
					   if(mCountryISO != null && phoneNumber.startsWith(mCountryISO)) {
						   phoneNumber = phoneNumber.substring(mCountryISO.length());
					   }
				   }
				   
				   // ACTION_DIAL only opens the dialer with the number filled in; the user still
				   // places the call.
				   Intent mIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
				   getActivity().startActivityForResult(mIntent, 0);
			   }
		   });
    	
    	return builder.create();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString("phoneNumber", phoneNumber);
    }
    
}
