package br.com.ralvefen.common.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the app's dialogs: the inflater and an AlertDialog builder are ready once the dialog is
 * attached, so a subclass's onCreateDialog only inflates dialogView and fills the builder.
 */
public abstract class RalvefenDialog extends DialogFragment {

    protected View dialogView;
    protected LayoutInflater inflater;
    protected AlertDialog.Builder builder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inflater = activity.getLayoutInflater();
        builder = new AlertDialog.Builder(activity);
    }
}
