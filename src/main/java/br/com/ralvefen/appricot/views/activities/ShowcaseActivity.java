/*
 * Displays a browsable catalogue of product categories and products in a list whose section
 * headers stay pinned while scrolling. onCreate wires the list and its empty view, then the inner
 * adapter loads data by one of three routes chosen from intent extras. It can fetch a store's
 * categories or the main categories through ProductWebService, or decode a single category from
 * JSON passed in by a previous screen. addContent flattens the category tree into one mixed list
 * of header rows, category rows and product rows, which getItemViewType and getView map back to
 * three row layouts. Tapping a non-empty category opens another ShowcaseActivity for that
 * category, and tapping a product opens ProductActivity.
 */
package br.com.ralvefen.appricot.views.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.Product;
import br.com.ralvefen.appricot.models.ProductCategory;
import br.com.ralvefen.appricot.webservices.ProductWebService;
import br.com.ralvefen.common.views.RalvefenActivity;
import br.com.ralvefen.common.views.PinnedSectionListView;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class ShowcaseActivity extends RalvefenActivity {
	private PinnedSectionListView listView;
	private ShowcaseListAdapter listAdapter;
	private RelativeLayout emptyListLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appricot_activity_showcase);

		// Bind list
		listView = (PinnedSectionListView) findViewById(R.id.appricot_activity_showcase_list);

		// Bind empty list layout
		emptyListLayout = (RelativeLayout) findViewById(R.id.appricot_activity_showcase_empty_layout);
		// The empty layout is shown whenever the adapter reports zero rows, so the loading wheel
		// and retry message that the adapter toggles appear there.
		listView.setEmptyView(emptyListLayout);

		//Setting up the adapter
		listAdapter = new ShowcaseListAdapter(this);
		// Loading starts before the adapter is attached; the categoryId route fills the list
		// synchronously here, while the web-service routes fill it later from their callbacks.
		listAdapter.populateView();
		listView.setAdapter(listAdapter);
		listView.setShadowVisible(false);
		configureActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.showcase_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home/up button behaves like Back, returning to the previous showcase level or
			// screen.
			this.onBackPressed();
			selected = true;
			break;
		default:
			selected = super.onOptionsItemSelected(item);
			break;
		}
		return selected;
	}

	private void configureActionBar() {
		ActionBar ab = this.getActionBar();

		if (ab != null) {
			String title = "Vitrine de Produtos";
			// Child screens opened from a category row pass that category's name as storeTitle, so
			// each level is titled after the category it shows; otherwise the fixed default title
			// stays.
			if (this.getIntent().hasExtra("storeTitle"))
				title = this.getIntent().getStringExtra("storeTitle");

			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setTitle(title);
		}
	}

	// Custom list adapter for showcase
	public class ShowcaseListAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {

		/**
		 * Row type codes run from 0 to 2, matching getViewTypeCount, and only the header type is
		 * pinned.
		 */
		private static final int VIEW_TYPE_HEADER = 0;
		private static final int VIEW_TYPE_CATEGORY_CELL = 1;
		private static final int VIEW_TYPE_PRODUCT_CELL = 2;

		private Context context;
		/**
		 * Flat, ordered mix of ProductCategory and Product objects rebuilt by addContent; an index
		 * here is a row position in the list.
		 */
		private List<Object> listContent = new ArrayList<Object>();
		private LayoutInflater inflater;
		private ProgressBar listEmptyLayoutLoadingWheel;
		private LinearLayout listEmptyLayoutEmptyMessage;
		/**
		 * Holds the last list passed to addContent and is read only inside that method.
		 */
		private List<ProductCategory> mainCategories; // List of main categories

		// Constructor
		public ShowcaseListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listContent.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= this.getCount()) {
				return null;
			} else {
				return listContent.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever addContent rebuilds the list.
			return position;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == VIEW_TYPE_HEADER;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct codes getItemViewType returns, because the list
			// keeps one recycling pool per type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// addContent stores only Product and ProductCategory objects, so rows it builds never
			// return the -1 initial value.
			int viewType = -1;
			Object item = this.getItem(position);
			if (item.getClass().equals(Product.class)) {
				viewType = VIEW_TYPE_PRODUCT_CELL;
			} else if (item.getClass().equals(ProductCategory.class)) {
				ProductCategory productCategory = (ProductCategory) item;
				// A category becomes a pinned header only when it has no parent and addContent
				// marked it with setShowSep(true); a subcategory marked the same way still renders
				// as a plain cell if getParentCategory() returns a parent.
				if (productCategory.getParentCategory() == null
						&& productCategory.isShowSep())
					viewType = VIEW_TYPE_HEADER;
				else
					viewType = VIEW_TYPE_CATEGORY_CELL;
			}
			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = this.getItem(position);
			int itemViewType = this.getItemViewType(position);
			// Dispatching on the same code that getItemViewType reports means a recycled
			// convertView came from the matching layout, so the holder cast inside each helper
			// fits.
			switch (itemViewType) {
			case VIEW_TYPE_HEADER:
				convertView = this.getHeaderView(item, convertView, parent);
				break;
			case VIEW_TYPE_CATEGORY_CELL:
				convertView = this.getCategoryView(item, convertView, parent);
				break;
			case VIEW_TYPE_PRODUCT_CELL:
				convertView = this.getProductView(item, convertView, parent);
				break;
			}
			return convertView;
		}

		// Category header
		class HeaderViewHolder {
			TextView textView;
		}

		public View getHeaderView(Object item, View convertView,
				ViewGroup parent) {
			HeaderViewHolder holder;
			// A null convertView means no recycled row is available, so the layout is inflated
			// once and its child views are cached in a holder stored as the tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(
						R.layout.appricot_activity_showcase_list_header, parent,
						false);
				holder.textView = (TextView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_header_text);
				convertView.setTag(holder);
			} else
				holder = (HeaderViewHolder) convertView.getTag();

			ProductCategory productCategory = (ProductCategory) item;
			holder.textView.setText(productCategory.getName().toUpperCase());
			return convertView;
		}

		// Category
		class CategoryViewHolder {
			RelativeLayout actionArea;
			TextView titleTextView;
			ImageView icon;
		}

		public View getCategoryView(Object item, View convertView,
				ViewGroup parent) {
			CategoryViewHolder holder;
			if (convertView == null) {
				holder = new CategoryViewHolder();
				convertView = inflater
						.inflate(
								R.layout.appricot_activity_showcase_list_item_category,
								parent, false);
				holder.actionArea = (RelativeLayout) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_category_wrapper);
				holder.titleTextView = (TextView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_category_title);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_category_icon);

				convertView.setTag(holder);
			} else
				holder = (CategoryViewHolder) convertView.getTag();

			final ProductCategory category = (ProductCategory) item;
			holder.titleTextView.setText(category.getName());
			// A category with neither subcategories nor products has nothing to drill into, so its
			// icon is hidden and the row does nothing when tapped.
			if (category.getSubcategories().size() == 0
					&& category.getProducts().size() == 0) {
				holder.icon.setVisibility(View.GONE);
				// A recycled row may still carry the listener of another category
				holder.actionArea.setOnClickListener(null);
			}

			else {
				holder.icon.setVisibility(View.VISIBLE);
				// category is final so the listener captures this row's current category;
				// rebinding a recycled row replaces the listener.
				holder.actionArea.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The child ShowcaseActivity gets categoryId, which selects the
						// synchronous route in loadContent, and categoryContent, the category as
						// JSON, which that route decodes instead of calling the web service. The
						// cast to Activity requires the adapter's context to be an Activity, as it
						// is when onCreate creates the adapter.
						Intent myIntent = new Intent(context,
								ShowcaseActivity.class);
						myIntent.putExtra("storeTitle",
								category.getName());
						myIntent.putExtra("categoryId", category.getId());
						myIntent.putExtra("categoryContent",
								category.toJSON().toString());
						((Activity) context).startActivityForResult(myIntent, 0);
					}
				});
			}
			return convertView;
		}

		// Product
		class ProductItemViewHolder extends CategoryViewHolder {
			/**
			 * Declares its own actionArea, which hides the inherited field; getProductView sets
			 * and uses only this one, titleTextView comes from the parent holder, and icon stays
			 * unset.
			 */
			RelativeLayout actionArea;
			TextView subtitleTextView;
			TextView priceTextView;
		}

		public View getProductView(Object item, View convertView,
				ViewGroup parent) {
			ProductItemViewHolder productHolder;
			if (convertView == null) {
				productHolder = new ProductItemViewHolder();
				convertView = inflater
						.inflate(
								R.layout.appricot_activity_showcase_list_item_product,
								parent, false);

				productHolder.actionArea = (RelativeLayout) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_product_wrapper);
				productHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_product_title);
				productHolder.subtitleTextView = (TextView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_product_subtitle);
				productHolder.priceTextView = (TextView) convertView
						.findViewById(R.id.appricot_activity_showcase_list_item_product_price);

				convertView.setTag(productHolder);
			} else {
				productHolder = (ProductItemViewHolder) convertView.getTag();
			}

			final Product product = (Product) item;
			productHolder.titleTextView.setText(product.getTitle());

			// Optional fields are shown or hidden on every bind, not only on inflation, so a
			// recycled row never keeps a previous product's subtitle or price; an empty subtitle
			// or a price of exactly 0 hides its view.
			if (!product.getSubtitle().isEmpty()) {
				productHolder.subtitleTextView.setVisibility(View.VISIBLE);
				productHolder.subtitleTextView.setText(Html.fromHtml(product
						.getSubtitle()));
			} else {
				productHolder.subtitleTextView.setVisibility(View.GONE);
			}

			if (product.getPrice() != 0) {
				productHolder.priceTextView.setVisibility(View.VISIBLE);
				productHolder.priceTextView.setText(product
						.getPriceWithCurrency());
			} else {
				productHolder.priceTextView.setVisibility(View.GONE);
			}

			productHolder.actionArea
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent myIntent = new Intent(context,
									ProductActivity.class);
							// The whole product is passed to ProductActivity as its JSON string
							// under the product extra.
							myIntent.putExtra("product", product.toJSON()
									.toString());
							context.startActivity(myIntent);
						}
					});

			return convertView;
		}

		public void populateView() {
			this.loadContent();
		}

		public void loadContent() {
			// The wheel is switched on only when no rows exist, since the empty layout is visible
			// only then.
			if (listContent.isEmpty())
				this.emptyListLayoutToLoadingWheel();

			if (getIntent().hasExtra("storeId")) {
				// storeId takes precedence over categoryId; 0 is used if the extra cannot be read
				// as an int.
				int mStoreId = getIntent().getIntExtra("storeId", 0);
				ProductWebService.getInstance().getCategories(mStoreId,
						new WebServiceArrayCallback<ProductCategory>() {
							@Override
							public void onComplete(List<ProductCategory> objects,
									Exception e) {
								// The cast expects any reported error to be a VolleyError; a null
								// e stays null.
								VolleyError error = (VolleyError) e;
								// An empty result, from a failed request or from a store with no
								// categories, switches the empty layout to the tap-to-retry
								// message.
								if (!objects.isEmpty()) {
									addContent(objects);
									Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
											"HIT 1");
									Log.d("objects.size()", "" + objects.size());
								} else {
									emptyListLayoutToEmptyMessage();
									Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
											"HIT 2");
									if (error != null)
										Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
												"" + error.getClass()
														.getSimpleName());
								}
							}
						});

			}

			else if (getIntent().hasExtra("categoryId")) {

				List<ProductCategory> objects = new ArrayList<ProductCategory>();
				// categoryContent is the JSON string put by getCategoryView, read back through the
				// Serializable extra API and decoded into one category, which is wrapped as a
				// single-element list.
				String categoryData = (String) getIntent().getSerializableExtra(
						"categoryContent");
				ProductCategory productCategory = ProductCategory.fromJSON(
						categoryData, ProductCategory.class);
				objects.add(productCategory);
				this.addContent(objects);
			} else {
				// With neither extra present, the top-level main categories are fetched.
				ProductWebService.getInstance().getMainCategories(
						new WebServiceArrayCallback<ProductCategory>() {
							@Override
							public void onComplete(List<ProductCategory> objects,
									Exception e) {

								if (!objects.isEmpty()) {
									addContent(objects);
									Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
											"HIT 5");
								} else {
									emptyListLayoutToEmptyMessage();
									Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
											"HIT 6");
									if (e != null)
										Log.d("ShowCaseActivity::ShowcaseListAdapter::loadContent",
												"" + e.getClass()
														.getSimpleName());
								}
							}
						});
			}
		}

		// Add object to list
		public void addContent(List<ProductCategory> categories) {
			// Clearing first makes addContent replace rather than append, so a retry or a repeated
			// callback does not duplicate rows.
			this.emptyList();
			mainCategories = categories;

			// Suppose there are none separators (VIEW_TYPE_HEADER) at first.
			// We'll check each level because they might be different.
			// If any of them has subcategories, the variable bellow will be true
			boolean catView = false;
			// With several main categories, depth decides the layout. If any main category has a
			// subcategory, every main category becomes a plain drill-down cell. Otherwise each
			// becomes a header followed by its products, e.g. mains A(p1,p2) and B(p3) with no
			// subcategories give rows A, p1, p2, B, p3.
			if (mainCategories.size() > 1) {
				// If there is more than 1 main categories, we'll need
				// to check each category, because we might have
				// different levels. The most careful way to check is
				// by iterating every level, even though most situations
				// won't need it.
				for (ProductCategory mainCategory : mainCategories) {
					// If there is any subcategory, we have
					// to separate the items into categories
					for (ProductCategory category : mainCategory
							.getSubcategories()) {
						catView = true;
						// This break leaves only the inner loop; the outer loop keeps running, but
						// catView stays true.
						break;
					}
				}
				if (catView) {
					// Set the main categories
					for (ProductCategory mainCategory : mainCategories) {
						// Main categories are shown as plain cells
						mainCategory.setShowSep(false);
						listContent.add(mainCategory);
					}
				} else {
					// Set the categories and products
					for (ProductCategory mainCategory : mainCategories) {
						// Main categories are shown as headers
						mainCategory.setShowSep(true);
						listContent.add(mainCategory);
						for (Product product : mainCategory
								.getProducts()) {
							listContent.add(product);

						}
					}
				}
			} else {
				// If there is only one main category, we might get the 
				// next ProductCategory (the subcategory) instead.
				// We'll check if this subcategories have subcategories
				// or not. If they do, we'll have categories to 
				// separate, otherwise they'll be products
				// First we check the subcategories to the variable
				// to statement as explained
				for (ProductCategory mainCategory : mainCategories) {
					// The callers always pass at least one category, so this branch sees
					// exactly one, and catView becomes true if any of its subcategories has
					// subcategories of its own, making them plain drill-down cells.
					for (ProductCategory subcategory : mainCategory
							.getSubcategories()) {
						for (ProductCategory subsubcategory : subcategory
								.getSubcategories()) {
							catView = true;
							break;
						}
					}
				}
				// Now we check what we'll show
				if (catView) {
					// Set the subcategories
					for (ProductCategory mainCategory : mainCategories) {
						for (ProductCategory subcategory : mainCategory
								.getSubcategories()) {
							subcategory.setShowSep(false);
							listContent.add(subcategory);
						}
					}
				} else if (mainCategories.get(0).getSubcategories().size() > 0) {
					// Set the subcategories and products
					for (ProductCategory mainCategory : mainCategories) {
						// Two-level case: each subcategory with products becomes a marked section
						// followed by its products, and each subcategory without products becomes
						// a plain cell, e.g. S1(p1) and S2() give rows S1, p1, S2.
						for (ProductCategory subcategory : mainCategory
								.getSubcategories()) {
							if (subcategory.getProducts().size() > 0) {
								subcategory.setShowSep(true);
								listContent.add(subcategory);
								for (Product product : subcategory
										.getProducts()) {
									listContent.add(product);
								}
							} else {
								subcategory.setShowSep(false);
								listContent.add(subcategory);
							}
						}
					}
				} else {
					// Set the products
					for (ProductCategory mainCategory : mainCategories) {
						// Flat case: with no subcategories, the single category's products are
						// listed directly with no header row.
						if (mainCategory.getProducts().size() > 0) {
							for (Product product : mainCategory
									.getProducts()) {
								listContent.add(product);

							}
						}
					}
					// A category with neither subcategories nor products shows the empty message.
					if (listContent.isEmpty()) emptyListLayoutToEmptyMessage();
				}
			}
			// Notify the listView
			notifyDataSetChanged();

		}

		// Empty list
		public void emptyList() {
			listContent.clear();
			// Notifying at once lets the list show its empty view until rows are added.
			notifyDataSetChanged();
		}

		// Empty data set view methods
		public void emptyListLayoutBind() {
			// The views are looked up on the activity each time this runs, and tapping the empty
			// message calls loadContent again, giving a retry after a failed or empty fetch.
			listEmptyLayoutLoadingWheel = (ProgressBar) findViewById(R.id.appricot_activity_showcase_empty_loading);
			listEmptyLayoutEmptyMessage = (LinearLayout) findViewById(R.id.appricot_activity_showcase_empty_message);
			try {
				listEmptyLayoutEmptyMessage
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								loadContent();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void emptyListLayoutToLoadingWheel() {
			this.emptyListLayoutBind();
			try {
				// The wheel and the message are mutually exclusive, so exactly one is visible
				// inside the empty layout.
				listEmptyLayoutEmptyMessage.setVisibility(View.GONE);
				listEmptyLayoutLoadingWheel.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void emptyListLayoutToEmptyMessage() {
			this.emptyListLayoutBind();
			try {
				listEmptyLayoutEmptyMessage.setVisibility(View.VISIBLE);
				listEmptyLayoutLoadingWheel.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
