package br.com.ralvefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import br.com.ralvefen.ServiceTestCase;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.activities.WelcomeActivity;
import br.com.ralvefen.common.views.fragments.WelcomeSlideGPSFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class WelcomeTest extends ServiceTestCase {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** From API 28 the location mode reads as high accuracy when location is on, else off. */
    private void setLocation(boolean on) {
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void gpsSlideAsksForHighAccuracyAndMovesOnOnceItIsOn() {
        setLocation(false);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(mContext, WelcomeActivity.class).putExtra("position", 1)).setup();
        WelcomeActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ralvefen_activity_welcome_viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shown(activity, R.id.ralvefen_fragment_welcome_slide_gps_turned_off_group));

        activity.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_allow_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // "Not now" shows the account slide; back on the GPS slide, returning from the settings with
        // high accuracy on shows the other buttons and moves on by itself.
        activity.findViewById(R.id.ralvefen_fragment_welcome_slide_gps_not_now_button).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1, false);
        setLocation(true);
        controller.pause().resume();
        assertTrue(shown(activity, R.id.ralvefen_fragment_welcome_slide_gps_turned_on_group));
        waitUntil(() -> pager.getCurrentItem() == 2);

        // The account slide's "not now" closes the flow without a sign-in.
        activity.findViewById(R.id.ralvefen_fragment_welcome_slide_account_not_now_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Shown alone, on a screen without the welcome pager, the slide resumes with nothing to move.
        FragmentActivity alone = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        alone.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WelcomeSlideGPSFragment.newInstance(1, true)).commit();
        alone.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(alone, R.id.ralvefen_fragment_welcome_slide_gps_turned_on_group));
    }
}
