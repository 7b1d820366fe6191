/*
 * Launcher: hosts MainFragment, which builds the tabs, the drawer and the action bar menu. The
 * activity only forwards the menu calls and the drawer toggle sync to it.
 */
package br.com.ralvefen.appricot.views.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import br.com.ralvefen.appricot.views.fragments.MainFragment;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;

public class MainActivity extends RalvefenFragmentActivity {
    private MainFragment mMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            mMainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mMainFragment, MainFragment.TAG)
                    .commit();
        } else {
            // The fragment manager restores the fragment itself.
            mMainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's view (and its drawer toggle) exists once onStart has run.
        mMainFragment.syncState();
    }

    // onConfigurationChanged needs no override: FragmentActivity already passes it to
    // MainFragment.onConfigurationChanged, which hands it to the drawer toggle.

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMainFragment.onCreateMenuOptions(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mMainFragment.onOptionMenuSelected(item) || super.onOptionsItemSelected(item);
    }
}
