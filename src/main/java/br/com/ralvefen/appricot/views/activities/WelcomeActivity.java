/*
 * Welcome flow: a pager of slides opened at the "position" extra. Page 1 asks for the GPS, page 2
 * signs in, page 3 shows the user details. Page 0, which no caller opens, holds the GPS slide
 * shown alone, whose buttons close the activity. The slides page forward by looking up the pager
 * and set the activity result themselves.
 */
package br.com.ralvefen.appricot.views.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;
import br.com.ralvefen.common.views.fragments.WelcomeSlideAccountFragment;
import br.com.ralvefen.common.views.fragments.WelcomeSlideGPSFragment;
import br.com.ralvefen.common.views.fragments.WelcomeSlideUserDetailsFragment;

public class WelcomeActivity extends RalvefenFragmentActivity {
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_welcome);

        mViewPager = (ViewPager) findViewById(R.id.ralvefen_activity_welcome_viewpager);
        mViewPager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager()));
        // Set before the slides resume, so the GPS slide sees its own index when it auto-advances.
        mViewPager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }

    /** The slides live in the activity's fragment manager, where the sign-in dialogs look for them. */
    private static class WelcomePagerAdapter extends FragmentPagerAdapter {
        WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return WelcomeSlideGPSFragment.newInstance(position, false);
                case 2:
                    return WelcomeSlideAccountFragment.newInstance(position);
                case 3:
                    return WelcomeSlideUserDetailsFragment.newInstance(position);
                default:
                    return WelcomeSlideGPSFragment.newInstance(position, true);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
