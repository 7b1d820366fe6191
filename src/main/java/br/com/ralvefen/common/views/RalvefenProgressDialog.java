/*
 * Progress dialog whose content is replaced by the app's own layout each time it starts.
 */
package br.com.ralvefen.common.views;

import android.app.ProgressDialog;
import android.content.Context;

import br.com.ralvefen.appricot.R;

public class RalvefenProgressDialog extends ProgressDialog {

	public RalvefenProgressDialog(Context context) {
		super(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// This runs after super.onStart, so the custom layout replaces the stock ProgressDialog
		// content.
		setContentView(R.layout.ralvefen_progress_dialog);
	}
	
}
