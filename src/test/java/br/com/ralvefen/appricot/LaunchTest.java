/*
 * Checks the launcher's six tabs and the map action that MainActivity shows only while the stores
 * tab, index 3, is selected. Tapping that action starts StoresMapActivity.
 */
package br.com.ralvefen.appricot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.views.activities.MainActivity;
import br.com.ralvefen.appricot.views.activities.StoresMapActivity;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class LaunchTest extends ServiceTestCase {

    @Test
    public void launcherShowsTheTabsAndTheMapItemOnlyOnTheStoresTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        ViewGroup tabViews = (ViewGroup) tabs.getChildAt(0);
        // The tab strip's first child holds one view per tab.
        assertEquals(6, tabViews.getChildCount());

        // The same menu object is kept after the tab changes, so the later checks read the
        // visibility that MainActivity changes when the tab switches.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.actionbar_map).isVisible());

        tabViews.getChildAt(3).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        // Selecting tab 3 makes the map item visible.
        assertTrue(menu.findItem(R.id.actionbar_map).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.actionbar_map));
        assertEquals(StoresMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
