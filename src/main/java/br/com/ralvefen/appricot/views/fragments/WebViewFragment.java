/*
 * Shows one web page, whose address comes from the customer_webpage string resource, in a WebView
 * with JavaScript enabled, and lays a status overlay over it. The inner WebViewClient drives that
 * overlay: a page start shows the loading wheel, an error swaps it for a tappable retry message,
 * and a finish without error hides it. The overlay methods look up their views inside the inflated
 * layout, so onCreateView must have run before any of them is called. The Back key steps back
 * through the WebView's own history and is left to the host only when there is no earlier page.
 */
package br.com.ralvefen.appricot.views.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.ralvefen.appricot.R;

public class WebViewFragment extends Fragment {

	private static final String ARG_POSITION = "position";

	/**
	 * Stores the position in the argument bundle under ARG_POSITION, which Android keeps when it
	 * recreates the fragment.
	 */
	public static WebViewFragment newInstance(int position)
	{
		WebViewFragment f = new WebViewFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	/* Empty List Layout */
	private View view;

	/**
	 * The three overlay views are looked up again by emptyListLayoutBind on each overlay call.
	 */
	private ProgressBar listEmptyLayoutLoadingWheel;
	private LinearLayout listEmptyLayoutEmptyMessage;
	private RelativeLayout listEmptyLayout;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

		// With attachToRoot false the container only supplies layout parameters; the fragment
		// manager attaches the returned view itself.
		view = inflater.inflate(R.layout.appricot_fragment_webview, container, false);

		// loadContent, called below, installs a new client and key listener on the same WebView,
		// so the ones set here are replaced before the first page load.
		AppricotWebViewClient client = new AppricotWebViewClient(this);
		webView = (WebView)view.findViewById(R.id.webView);
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean backEventCompleted = false;
				if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() ) {
                    webView.goBack();
                    backEventCompleted = true;
				}

                // Returning false hands the key to the host, so Back leaves the screen only once
                // the WebView has no history left.
                return backEventCompleted;
			}
		});

		loadContent();
	
		return view;
	}

	/**
	 * Wires the WebView and starts the load. It is also the retry action of the empty message, so
	 * each tap installs a fresh client, with its failed flag cleared, and reloads the page.
	 */
	private void loadContent() {
		AppricotWebViewClient client = new AppricotWebViewClient(this);
		webView = (WebView)view.findViewById(R.id.webView);
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key down goes back a page; the key up of the same press is not a second Back.
				if((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView != null && webView.canGoBack()) {
					webView.goBack();
					return true;
				}
				else {
					return false;
				}
			}
		});

		// getString throws if the fragment is not attached; that or any other exception here shows
		// the retry message instead of a blank page.
		try {
			webView.loadUrl(getString(R.string.customer_webpage));
		}
		catch (Exception e) {
			emptyListLayoutToEmptyMessage();
		}
	}

	/**
	 * Looks the overlay views up again and re-registers the retry click listener on each call.
	 * Every overlay state method calls it first, so their fields point into the current view.
	 */
	public void emptyListLayoutBind() {
		listEmptyLayoutLoadingWheel = (ProgressBar) view.findViewById(R.id.appricot_fragment_webview_empty_loading);
		listEmptyLayoutEmptyMessage = (LinearLayout) view.findViewById(R.id.appricot_fragment_webview_empty_message);
		listEmptyLayout = (RelativeLayout) view.findViewById(R.id.appricot_fragment_webview_empty_layout);

		try {
			listEmptyLayoutEmptyMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					loadContent();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the overlay with only the wheel. Exceptions from the visibility calls, such as a
	 * lookup that returned null, are dropped.
	 */
	public void emptyListLayoutToLoadingWheel(){
		emptyListLayoutBind();
	    try{
		    listEmptyLayout.setVisibility(View.VISIBLE);
		    listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
		    listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
	    }
	    catch(Exception e){}
	}
	
	/**
	 * Shows the overlay with only the retry message, which calls loadContent when tapped.
	 */
	public void emptyListLayoutToEmptyMessage(){
		emptyListLayoutBind();
	    try{
		    listEmptyLayout.setVisibility(View.VISIBLE);
		    listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
		    listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
	    }
	    catch(Exception e){}
	}

	/**
	 * Hides the wheel, the message and the overlay itself, uncovering the loaded page.
	 */
	public void removeLoadingScreen(){
		emptyListLayoutBind();
	    try{
		    listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
		    listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
		    listEmptyLayout.setVisibility(View.GONE);
	    }
	    catch(Exception e){}
	}

	/**
	 * Reports page load progress to the overlay. Each page start shows the wheel and each page
	 * finish hides the whole overlay, unless the page failed: then it shows the retry message.
	 */
	private class AppricotWebViewClient extends WebViewClient {
		private Fragment fragment = null;
		/**
		 * Set by onReceivedError and cleared by each onPageStarted, so a finish that follows an
		 * error in the same load leaves the retry message in place.
		 */
		private boolean failed = false;

		public AppricotWebViewClient(Fragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return false; // Always allow WebView browsing
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Example: start, error, finish leaves failed true and the message stays; start then
			// finish hides the overlay.
			if (!failed) removeLoadingScreen();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			failed = false;
			emptyListLayoutToLoadingWheel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			failed = true;
			emptyListLayoutToEmptyMessage();
		}
	}

}
