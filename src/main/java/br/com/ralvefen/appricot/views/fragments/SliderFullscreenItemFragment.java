/*
 * Shows one image full screen with pinch-zoom and panning: the host sets the image address, the
 * view is built, Picasso loads the image asynchronously, and the zoom helper is refreshed once the
 * bitmap is in place.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.ralvefen.appricot.R;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SliderFullscreenItemFragment extends Fragment {
    private String imageUrl;

    private LayoutInflater mInflater;
    private ViewGroup mContainer;

    /**
     * Must be called before the view is created, because onCreateView reads the address only once.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;

        // Passing false leaves attaching the root to the container to the fragment framework,
        // which adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
        R.layout.fragment_slider_fullscreen_item, container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.appricot_aboutus_slider_img_fullscreen);
        image.setFitsSystemWindows(true);

        // The zoom helper is updated once Picasso has set the loaded image, so zoom and pan work
        // on it.
        final PhotoViewAttacher attacher = new PhotoViewAttacher(image);

        Picasso.with(rootView.getContext())
        .load(imageUrl)
        .into(image, new Callback() {
            @Override
            public void onSuccess() {
                attacher.update();
            }

            // A failed load leaves the image view empty and the zoom helper untouched.
            @Override
            public void onError() {
            }
        });

        return rootView;
    }
}
