/*
 * A placeholder page that shows its own position as centred text. newInstance stores the position
 * in the fragment's arguments, and onCreateView reads it back to fill the string resource.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;

/**
 * Fallback page of AppSectionsPagerAdapter: a text showing the page position.
 */
public class SuperAwesomeCardFragment extends Fragment {
    /**
     * This is the bundle key shared by newInstance and onCreateView.
     */
    private static final String ARG_POSITION = "position";

    public static SuperAwesomeCardFragment newInstance(int position) {
        SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        // Arguments survive the system recreating the fragment, so the position outlives a
        // configuration change, unlike a constructor field.
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        // The fragment must be created through newInstance: otherwise getArguments is null and
        // this line throws.
        textView.setText(getString(R.string.appricot_super_awesome_card_text, getArguments().getInt(ARG_POSITION)));
        return textView;
    }
}
