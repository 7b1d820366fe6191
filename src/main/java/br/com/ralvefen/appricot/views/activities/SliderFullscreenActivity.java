/*
 * Full screen image viewer: pages through the "imageUrls" extra, opened at "currentImage". Each
 * page zooms with PhotoView (SliderFullscreenItemFragment).
 */
package br.com.ralvefen.appricot.views.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.views.adapters.SliderFullscreenPagerAdapter;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;

import java.util.ArrayList;

public class SliderFullscreenActivity extends RalvefenFragmentActivity {
    private ViewPager mViewPager;
    private SliderFullscreenPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appricot_activity_slider_fullscreen);

        // This is null when the intent lacks the extra; the adapter is then attached without any
        // image list set.
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");

        mViewPager = (ViewPager) findViewById(R.id.appricot_activity_slider_fullscreen_viewpager);
        mAdapter = new SliderFullscreenPagerAdapter(getSupportFragmentManager());
        if (imageUrls != null) {
            mAdapter.setImagesUrls(imageUrls);
        }
        // The adapter must be attached before setCurrentItem, or the pager has no pages to move
        // to.
        mViewPager.setAdapter(mAdapter);
        // With false the pager jumps straight to the page without a scroll animation. A missing
        // extra opens at page 0.
        mViewPager.setCurrentItem(getIntent().getIntExtra("currentImage", 0), false);
    }
}
