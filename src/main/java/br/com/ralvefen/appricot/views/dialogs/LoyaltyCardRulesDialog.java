/*
 * Shows loyalty-card rules text in a dialog with a single OK button. newInstance stores the text
 * in the fragment arguments, and onCreateDialog reads it back into the inflated layout.
 */
package br.com.ralvefen.appricot.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;

public class LoyaltyCardRulesDialog extends RalvefenDialog {
	
    /**
     * Create instances here, because onCreateDialog reads the "rules" argument, which a bare
     * constructor never sets.
     */
    public static LoyaltyCardRulesDialog newInstance(String rules) {
    	LoyaltyCardRulesDialog dialog = new LoyaltyCardRulesDialog();

        Bundle args = new Bundle();
        args.putString("rules", rules);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// dialogView, inflater and builder are inherited from RalvefenDialog, not declared here.
    	dialogView = inflater.inflate(R.layout.carambolah_dialog_loyalty_card_rules, null);
    	
        // Display the rules
    	TextView rulesView = (TextView) dialogView.findViewById(R.id.appricot_loyalty_card_rules_text);
        rulesView.setText(getArguments().getString("rules"));
        
        // Only negative button
        this.builder.setView(dialogView)
               .setNegativeButton(R.string.ok, null);

        return builder.create();
    }
}
