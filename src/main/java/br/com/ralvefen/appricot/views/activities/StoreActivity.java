/*
 * Shows one store's details, decoded from the JSON string in the store intent extra: title,
 * address, phone, description and up to three photos in a swipeable slider. getStore reparses that
 * extra on each call, so the action bar, the content, the map menu item and the phone tap each
 * work from a freshly decoded Store. onCreate configures the action bar before populateView, which
 * finishes the activity when no store can be decoded and otherwise binds and fills the views.
 * Tapping the phone opens a call confirmation dialog, and the map item starts directions in Google
 * Maps.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.AppConfigImage;
import br.com.ralvefen.appricot.views.adapters.SliderPagerAdapter;
import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;
import br.com.ralvefen.common.views.dialogs.RalvefenCallConfirm;
import br.com.ralvefen.common.webservices.StoreWebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import java.util.ArrayList;

public class StoreActivity extends RalvefenFragmentActivity {
	private TextView title;
	private TextView address;
	private TextView phone;
	private TextView description;
	
	private ViewPager imageSlider;
	private SliderPagerAdapter imageSliderAdapter;
	private ArrayList<AppConfigImage> images;
	private Store currentStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appricot_activity_store_detail);
		// The stores map and its list give only a "storeId": fetch that store into the "store" extra first
		if (!getIntent().hasExtra("store") && getIntent().hasExtra("storeId")) {
			StoreWebService.getInstance().getStoreById(Integer.parseInt(getIntent().getStringExtra("storeId")), new WebServiceResourceCallback<Store>() {
				@Override
				public void onComplete(Store store, Exception error) {
					if (store != null) {
						getIntent().putExtra("store", store.toJSON().toString());
						configureActionBar();
					}
					populateView();
				}
			});
			return;
		}
		this.configureActionBar();
		this.populateView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.store, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				break;
            case R.id.appricot_activity_store_menu_map:
                Store store = this.getStore();
                // The store's latitude and longitude become the destination (daddr) of a
                // directions link, and setClassName sends the intent straight to the Google Maps
                // app component instead of letting the system choose an app.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="+store.getLatitude()+","+store.getLongitude()));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
                break;
		}
		// Both handled and unhandled items return the superclass result.
		return super.onOptionsItemSelected(item);
	}

    private Store getStore() {
		// No Store is cached, so each call decodes the extra again.
		String stringStore = getIntent().getStringExtra("store");
		return Model.fromJSON(stringStore, Store.class);
	}

	private void populateView() {
		Store store = this.getStore();
		if (store != null) {
			addContent(store);
		} else {
			// Without a decodable store there is nothing to show, so the screen closes.
			finish();
		}
	}

	private void bindView() {
		// Bind
		title = (TextView) this.findViewById(R.id.appricot_activity_store_detail_title);
		address = (TextView) this.findViewById(R.id.appricot_activity_store_detail_address);
		phone = (TextView) this.findViewById(R.id.appricot_activity_store_detail_phone);
		description = (TextView) this.findViewById(R.id.appricot_activity_store_detail_description);

		// Slider
		imageSlider = (ViewPager) this.findViewById(R.id.appricot_activity_store_detail_slider);
		// A fresh adapter and image list are created on each bind; bindView runs once, from
		// addContent.
		imageSliderAdapter = new SliderPagerAdapter(this.getSupportFragmentManager());
		imageSlider.setAdapter(imageSliderAdapter);
		images = new ArrayList<AppConfigImage>();

		// Events
		try {
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Store store = getStore();
					openCallDialog(store.getPrettyPhone1());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addContent(Store store) {
		this.bindView();

		// An empty title leaves the layout's own text in place, whereas an empty address or phone
		// and a null description hide their views.
		if (!store.getTitle().isEmpty()) {
			title.setText(Html.fromHtml(store.getTitle()));
		}

		if (!store.getAddressWithNeighborhood().isEmpty()) {
			address.setText(Html.fromHtml(store.getAddressWithNeighborhood()));
		} else {
			address.setVisibility(View.GONE);
		}

		if (!store.getPrettyPhone1().isEmpty()) {
			phone.setText(Html.fromHtml(store.getPrettyPhone1()));
		} else {
			phone.setVisibility(View.GONE);
		}

		if (store.getDescription() != null) {
			description.setText(Html.fromHtml(store.getDescription()));
		} else {
			description.setVisibility(View.GONE);
		}
		// Each non-null photo URL becomes one slide, in order 1 to 3; with none, the slider is
		// hidden.
		if (store.getPhoto_1() != null) {
			AppConfigImage image = new AppConfigImage();
			image.setUrl(store.getPhoto_1());
			images.add(image);
		}
		if (store.getPhoto_2() != null) {
			AppConfigImage image = new AppConfigImage();
			image.setUrl(store.getPhoto_2());
			images.add(image);
		}
		if (store.getPhoto_3() != null) {
			AppConfigImage image = new AppConfigImage();
			image.setUrl(store.getPhoto_3());
			images.add(image);
		}
		if (images.size() > 0) {
			imageSliderAdapter.addImages(images);
		}
		else {
			imageSlider.setVisibility(View.GONE);
		}
	}

	/**
	 * Failures while showing the dialog are logged rather than propagated.
	 */
	private void openCallDialog(String phoneNumber) {
		try {
	        RalvefenCallConfirm dialog = new RalvefenCallConfirm();
	        dialog.setPhoneNumber(phoneNumber);
	        dialog.show(getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
	}

	private void configureActionBar() {
		ActionBar ab = this.getActionBar();
		
		if (ab != null) {
			// The title is set from the decoded store, but setDisplayShowTitleEnabled(false) keeps
			// it from being displayed.
			Store store = this.getStore();
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayUseLogoEnabled(false);
			// Without a store, populateView closes the screen.
			if (store != null) ab.setTitle(store.getTitle());
		}
	}
}
