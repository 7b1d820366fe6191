/*
 * Pages through BaseImage items and builds a SliderItemFragment for each position. addImages
 * appends items and refreshes the pager.
 */
package br.com.ralvefen.appricot.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.ralvefen.appricot.models.BaseImage;
import br.com.ralvefen.appricot.views.fragments.SliderItemFragment;

import java.util.ArrayList;
import java.util.List;

public class SliderPagerAdapter extends FragmentPagerAdapter {
	
	private ArrayList<BaseImage> images = new ArrayList<BaseImage>();
	
	public SliderPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void addImages(List<? extends BaseImage> images) {
		this.images.addAll(images);
		
        notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		
		SliderItemFragment itemFragment = new SliderItemFragment();
		
		// Each page gets the whole image list plus its own index, so the fragment for position 2
		// receives all images and activates the third.
		itemFragment.setImages(images);
		itemFragment.activateImage(position);
		
		return itemFragment;
	}
	
	@Override
    public int getCount() {
		return images.size();
	}

}
