/*
 * Pages through a list of image URLs with one full-screen fragment per URL. setImagesUrls fills
 * the list, and getItem builds a SliderFullscreenItemFragment for the URL at a position.
 */
package br.com.ralvefen.appricot.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.ralvefen.appricot.views.fragments.SliderFullscreenItemFragment;

import java.util.ArrayList;

public class SliderFullscreenPagerAdapter extends FragmentPagerAdapter {
	
	private ArrayList<String> imagesUrls = new ArrayList<String>();
	
	public SliderFullscreenPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setImagesUrls(ArrayList<String> imagesUrls) {
		// Appends rather than replaces, so calling this twice with the same list doubles the
		// pages.
		this.imagesUrls.addAll(imagesUrls);
		
        notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		
		String imageUrl = imagesUrls.get(position);
		
		SliderFullscreenItemFragment itemFragment = new SliderFullscreenItemFragment();
		itemFragment.setImageUrl(imageUrl);
		
		return itemFragment;
	}
	
	@Override
    public int getCount() {
		return imagesUrls.size();
	}

}
