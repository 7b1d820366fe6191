/*
 * Map of the brand's stores, opened from the main screen's map menu item. The map itself is
 * StoresTabMapFragment; the home button acts as back.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import br.com.ralvefen.appricot.views.fragments.StoresTabMapFragment;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;

public class StoresMapActivity extends RalvefenFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new StoresTabMapFragment())
                    .commit();
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
