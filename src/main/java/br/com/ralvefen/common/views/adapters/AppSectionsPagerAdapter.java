/*
 * Supplies the fragments and tab header views for a view pager shown under a sliding tab strip.
 * The constructor sizes the header array at five or six slots and inflates one layout per slot;
 * getCount and getPageView both read that array, so its length decides how many pages exist.
 * getItem maps each position to a new fragment instance. setTabs swaps the array afterwards, which
 * changes the page count and headers together.
 */
package br.com.ralvefen.common.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.fragments.AboutUsFragment;
import br.com.ralvefen.appricot.views.fragments.DirectoryFragment;
import br.com.ralvefen.appricot.views.fragments.LoyaltyFragment;
import br.com.ralvefen.appricot.views.fragments.StoresFragment;
import br.com.ralvefen.appricot.views.fragments.SuperAwesomeCardFragment;
import br.com.ralvefen.appricot.views.fragments.WebViewFragment;
import br.com.ralvefen.common.views.fragments.NotificationFragment;

import im.amomo.widget.tabstrip.PagerSlidingTabStrip;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.ViewTabProvider {
	
	/**
	 * Header views by position; the array length is the pager's page count.
	 */
	private View TABS[];
	
	public AppSectionsPagerAdapter(FragmentManager fm, LayoutInflater inflater) {
        super(fm);
        
        // Stays five if reading the string resource throws, since the empty catch leaves this
        // value untouched.
        int tabsSize = 5;
        
		// Verifica se deve ou não exibir o Webview.
		try {
			String WEB_VIEW_URL = AppricotApplication.getInstance().getApplicationContext().getString(R.string.customer_webpage);
			// A non-empty customer web page string gives six tabs; null or "" gives five, so the
			// web view page only exists when that resource has text.
			tabsSize = (WEB_VIEW_URL!=null&&!WEB_VIEW_URL.isEmpty())?6:5;
		} catch (Exception e) { }
		
        // Positions 0 to 4 are always filled; slot 5 exists only in the six-tab case.
        TABS = new View[tabsSize];
        
        // Ordem: Sobre, Vitrine, Notificações, Lojas, Fidelidade, WebView
    	TABS[0] = inflater.inflate(R.layout.appricot_main_tab_item_about_us, null);
    	TABS[1] = inflater.inflate(R.layout.appricot_main_tab_item_showcase, null);
    	TABS[2] = inflater.inflate(R.layout.appricot_main_tab_item_notifications, null);
    	TABS[3] = inflater.inflate(R.layout.appricot_main_tab_item_stores, null);
    	TABS[4] = inflater.inflate(R.layout.appricot_main_tab_item_loyalty, null);
    	
    	// Verifica se deve ou não exibir o Webview.
    	if(TABS.length == 6) TABS[5] = inflater.inflate(R.layout.appricot_main_tab_item_webview, null);
    }

    @Override
    public int getCount() {
        // With five tabs, position 5 is never requested, so the web view fragment is never built.
        return TABS.length;
    }

    @Override
    public Fragment getItem(int i) {
    	Fragment fragment;
    	
    	// Tabs
    	switch (i)
    	{
    		case 0: fragment = AboutUsFragment.newInstance(i);
    				break;
    		case 1: fragment = DirectoryFragment.newInstance(i);
    				break;
    		// Unlike the other pages, this fragment gets no position argument.
    		case 2: fragment = new NotificationFragment();
    				break;
    		case 3: fragment = StoresFragment.newInstance(i);
    				break;
    		case 4: fragment = LoyaltyFragment.newInstance(i);
    				break;
    		case 5: fragment = WebViewFragment.newInstance(i);
    				break;
    		// Reached only for positions above 5, which happen only when setTabs supplies a longer
    		// array.
    		default: fragment = SuperAwesomeCardFragment.newInstance(i);
    				break;
    	}
    	
        return fragment;
    }

    /**
     * The new array's length becomes the page count; positions beyond 5 fall to the default
     * fragment in getItem.
     */
    public void setTabs(View tabs[]) {
        TABS = tabs;
    }

    @Override
    public View getPageView(int position) {

        // A position outside the array throws ArrayIndexOutOfBoundsException.
        return TABS[position];
    }
}
