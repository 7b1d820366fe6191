/*
 * Shows the brand's about page: a title, an HTML description and an image slider with a circle
 * indicator. onCreateView inflates the layout and starts loadContent, which shows a loading wheel
 * and asks BrandWebService for the brand's AppConfig. On a non-null response, bindView wires the
 * views and the slider, then addContent fills them. On null, the empty message is shown, and
 * tapping it calls loadContent again.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.AppConfig;
import br.com.ralvefen.appricot.models.AppConfigImage;
import br.com.ralvefen.appricot.views.adapters.SliderPagerAdapter;
import br.com.ralvefen.common.webservices.BrandWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class AboutUsFragment extends Fragment {
	 
    /**
     * Key for the tab position stored by newInstance.
     */
    private static final String ARG_POSITION = "position";
    
    private View view;
    
    private ViewPager imageSlider;
    private SliderPagerAdapter imageSliderAdapter;
    
    private TextView title;
    private TextView description;
    
	private LinearLayout listEmptyLayoutEmptyMessage;
	private ProgressBar listEmptyLayoutLoadingWheel;    
 
    public static AboutUsFragment newInstance(int position) {
        AboutUsFragment f = new AboutUsFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    							Bundle savedInstanceState) {   	
        
    	// Load the about tab view
        view = inflater.inflate(R.layout.appricot_fragment_about_us, container, false);
        
        // Load the title and description
    	populateView();
		
        // Return the view
        return view;
    }
    
    private void populateView() {
    	// Load the brand informations
	    loadContent();
    }
    
    /**
     * Runs only after a successful response. It builds a new slider adapter each time, using the
     * child fragment manager because the slider pages are fragments nested inside this one.
     */
    private void bindView() {
    	title = (TextView)view.findViewById(R.id.appricot_fragment_about_us_brand_title);
    	description = (TextView)view.findViewById(R.id.appricot_fragment_about_us_brand_description);
    	
    	imageSlider = (ViewPager) view.findViewById(R.id.appricot_fragment_about_us_viewpager);	
    	imageSliderAdapter = new SliderPagerAdapter(getChildFragmentManager());
		imageSlider.setAdapter(imageSliderAdapter);	
		CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.appricot_fragment_about_us_viewpager_indicator);
		titleIndicator.setViewPager(imageSlider);
		titleIndicator.setSnap(true);
    }
	
	private void loadContent() {		
		// Set loading wheel
		emptyListLayoutToLoadingWheel();
		
		BrandWebService brandWebService = new BrandWebService();
		
		brandWebService.getInformations(new WebServiceResourceCallback<AppConfig>() {
			
			@Override
			public void onComplete(AppConfig appConfig, Exception exception) {
				// A null AppConfig counts as failure; the exception argument is not read.
				if(appConfig != null) {
					// If we have success in our request, bind the view
					bindView();
					
					addContent(appConfig);
				}
				else {					
					emptyListLayoutToEmptyMessage();
				}
			}
		});
	}
	
	private void addContent(AppConfig appConfig) {
		// Any exception while filling the views is printed, and the remaining steps are skipped.
		try {
			// Add text
			title.setText(appConfig.getTitle());
			// The description is HTML and is rendered into styled text.
			description.setText(Html.fromHtml(appConfig.getDescription()));
			
			// Add images locations
			List<AppConfigImage> images = appConfig.getImages();
			// An empty image list hides the slider instead of leaving a blank pager.
			if(images.size() > 0) {
				imageSliderAdapter.addImages(images);
			} else {
				imageSlider.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks the empty-state views up again on every call and re-attaches the retry listener, so
	 * tapping the empty message starts a new loadContent.
	 */
	public void emptyListLayoutBind() {
		listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.appricot_fragment_about_us_empty_loading);
		listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.appricot_fragment_about_us_empty_message);					
		
		try {
			listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadContent();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both toggles swallow any exception, so a missing view leaves the layout as it was.
	 */
	public void emptyListLayoutToLoadingWheel() {
		emptyListLayoutBind();
		
		try {
			listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
			listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
		} catch(Exception e) {};
	}
	
	public void emptyListLayoutToEmptyMessage() {
		emptyListLayoutBind();
		
		try {
			listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
			listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
		} catch(Exception e) {};
	}
   
}
