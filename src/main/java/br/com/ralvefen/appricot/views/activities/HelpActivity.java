/*
 * Shows a list of help topics through HelpListAdapter and lets the action bar's home button act as
 * back. onCreate binds the list view to its adapter before it configures the action bar. The title
 * is set, but the bar is told not to show titles.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.adapters.HelpListAdapter;
import br.com.ralvefen.common.views.RalvefenActivity;

public class HelpActivity extends RalvefenActivity {
    private ListView listView;
    private HelpListAdapter listAdapter;
    private LinearLayout emptyListLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_help);

        listView = (ListView) findViewById(R.id.ralvefen_activity_help_listview);
        listAdapter = new HelpListAdapter(this);
        listView.setAdapter(listAdapter);

        // getActionBar can return null depending on the theme, so setup is skipped then.
        ActionBar ab = getActionBar();
        if (ab != null) {
            String mTitle = new String("Ajuda");
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            // With title display turned off, the title set below is stored but not drawn.
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(mTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        // Returning the base class result leaves it to decide whether the inflated menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The home button is treated as back, so it returns to whatever screen started this
            // one rather than to a fixed parent.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
