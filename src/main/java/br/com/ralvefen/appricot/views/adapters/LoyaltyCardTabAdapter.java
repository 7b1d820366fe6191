package br.com.ralvefen.appricot.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.fragments.LoyaltyCardTabPrizesFragment;
import br.com.ralvefen.appricot.views.fragments.LoyaltyCardTabVenuesFragment;

/**
 * Tabs of the loyalty card screen: Prizes then Venues. Both fragments read the card from
 * LoyaltyCardActivity, so they need no arguments; the titles feed the TabPageIndicator.
 */
public class LoyaltyCardTabAdapter extends FragmentPagerAdapter {

    public LoyaltyCardTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new LoyaltyCardTabPrizesFragment();
        }
        return new LoyaltyCardTabVenuesFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int title = position == 0 ? R.string.carambolah_loyalty_card_tab_prizes : R.string.carambolah_loyalty_card_tab_venues;
        return AppricotApplication.getInstance().getString(title);
    }
}
