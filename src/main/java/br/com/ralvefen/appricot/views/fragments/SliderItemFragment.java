/*
 * Shows one image of a slider and opens the full-screen slider on tap. The host fills the image
 * list and picks the index, and onCreateView loads that image with Picasso. A tap sends every
 * image address plus the index to the full-screen activity.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.BaseImage;
import br.com.ralvefen.appricot.views.activities.SliderFullscreenActivity;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SliderItemFragment extends Fragment {
    private int position;
    private ArrayList<BaseImage> images = new ArrayList<>();

    /**
     * Appends rather than replaces, so calling it twice keeps the earlier images in the list.
     */
    public void setImages(ArrayList<BaseImage> images) {
        this.images.addAll(images);
    }

    /**
     * Call before the view is created. The index defaults to 0 and is also the one handed to the
     * full-screen screen.
     */
    public void activateImage(int position) {
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
        R.layout.fragment_slider_item, container, false);

        ImageView image = (ImageView) rootView.findViewById(R.id.appricot_aboutus_slider_img);
        // An index past the end, for example 3 with three images, throws before the listener is
        // set. The row then stays blank and untappable, and only a log entry records it.
        try {
            BaseImage img      = images.get(this.position);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(v.getContext(), SliderFullscreenActivity.class);
                    myIntent.putExtra("imageUrls", getImageUrls());
                    myIntent.putExtra("currentImage", position);
                    startActivity(myIntent);
                }
            });
            Picasso.with(rootView.getContext()).load(img.getUrl()).into(image);
        } catch (IndexOutOfBoundsException e) {
            // The "" + prefix turns a null exception message into the text "null" instead of
            // passing null to Log.e.
            Log.e("SlideItemFragment:onCreateView", "" + e.getMessage());
        } catch (Exception e) {
            Log.e("SlideItemFragment:onCreateView", "" + e.getMessage());
        }

        return rootView;
    }

    /**
     * Copies the addresses in list order, so the index passed to the full-screen activity matches
     * this fragment's image.
     */
    private ArrayList<String> getImageUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (BaseImage img : images) {
            urls.add(img.getUrl());
        }
        return urls;
    }
}
