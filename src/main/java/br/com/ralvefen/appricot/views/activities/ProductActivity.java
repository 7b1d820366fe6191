/*
 * Shows a product's details from a JSON string in the "product" extra, which configureActionBar
 * and populateView each parse. populateView calls bindView first because it assigns every view
 * field and attaches the empty slider adapter; it then fills each section in its own try block, so
 * an exception in one section is printed and the rest still render. Sections with no data are
 * hidden with GONE.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.Product;
import br.com.ralvefen.appricot.models.ProductImage;
import br.com.ralvefen.appricot.views.adapters.SliderPagerAdapter;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class ProductActivity extends RalvefenFragmentActivity {

    private TextView title;
    private TextView breadCrumb;
    private TextView price;
    private TextView subtitle;
    private TextView description;
    private ViewPager imageSlider;
    private SliderPagerAdapter imageSliderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.appricot_activity_product);

        configureActionBar();
        populateView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is consumed here with true; every other item goes to super.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private Product getProduct() {
        // The extra is read as Serializable and cast to String, so it must have been put as a
        // String or the cast fails.
        String productData = (String) getIntent().getSerializableExtra("product");
        return (Product.fromJSON(productData, Product.class));
    }

    private void populateView() {

        Product product;

        // Must run first, since every section below writes to fields it assigns.
        bindView();
        product = getProduct();

        // add title
        try {
            // Each section has its own try block, so a failure such as a null getter result skips
            // only that section.
            title.setText(product.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add breadcrumb
        try {
            if (!product.getBreadcrumb().isEmpty()) {
                // Joins the breadcrumb with a right-pointing angle quote; e.g. ["Home", "Shoes"]
                // becomes "Home › Shoes".
                final String separator = " \u203a ";
                breadCrumb.setText(TextUtils.join(separator, product.getBreadcrumb()));
            } else {
                breadCrumb.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add price
        try {
            // A price of exactly 0 counts as no price and hides the view.
            if (product.getPrice() != 0) {
                price.setText(product.getPriceWithCurrency());
            } else {
                price.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add subtitle
        try {
            if (!product.getSubtitle().isEmpty()) {
                subtitle.setText(product.getSubtitle());
            } else {
                subtitle.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add description
        try {
            if (!product.getDescription().isEmpty()) {
                // The description is rendered as HTML markup, not plain text.
                description.setText(Html.fromHtml(product.getDescription()));
            } else {
                description.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add images
        try {
            List<ProductImage> images = product.getPhotos();
            // An empty photo list hides the whole slider; otherwise the images go to the adapter
            // bound in bindView.
            if (images.size() > 0) {
                imageSliderAdapter.addImages(images);
            } else {
                imageSlider.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindView() {
        title = (TextView) findViewById(R.id.appricot_activity_product_title);
        breadCrumb = (TextView) findViewById(R.id.appricot_activity_product_breadcrumb);
        price = (TextView) findViewById(R.id.appricot_activity_product_price);
        subtitle = (TextView) findViewById(R.id.appricot_activity_product_subtitle);
        description = (TextView) findViewById(R.id.appricot_activity_product_description);
        imageSlider = (ViewPager) findViewById(R.id.appricot_activity_product_image_slider);

        // The adapter must be set before setViewPager, because CirclePageIndicator rejects a
        // ViewPager that has no adapter.
        imageSliderAdapter = new SliderPagerAdapter(getSupportFragmentManager());
        imageSlider.setAdapter(imageSliderAdapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.appricot_activity_product_image_slider_indicator);
        titleIndicator.setViewPager(imageSlider);

        // With snap on, the indicator moves only once the page has settled instead of following
        // the swipe.
        titleIndicator.setSnap(true);
    }

    private void configureActionBar() {

        final ActionBar ab = getActionBar();
        if (ab != null) {
            Product product;

            product = getProduct();
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setTitle(product.getTitle());
        }
    }

}
