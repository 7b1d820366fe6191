/*
 * Fetches product categories and single products through the generic list and resource helpers of
 * WebService. Each call names a relative path, optional query parameters, the model class to parse
 * into and a request tag. Results arrive asynchronously through the supplied callback.
 */
package br.com.ralvefen.appricot.webservices;

import br.com.ralvefen.appricot.models.Product;
import br.com.ralvefen.appricot.models.ProductCategory;
import br.com.ralvefen.common.webservices.WebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import java.util.HashMap;

public class ProductWebService extends WebService
{
    public static final String TAG_GET_CATEGORY_BY_ID = "getCategory";
    public static final String TAG_GET_MAIN_CATEGORIES = "getMainCategories";
    public static final String TAG_GET_PRODUCT_BY_ID = "getProduct";


    private static ProductWebService sharedInstance = null;

    public static ProductWebService getInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new ProductWebService();
        }

        return sharedInstance;
    }

    public void getMainCategories(WebServiceArrayCallback<ProductCategory> callback)
    {
        // No parameters, so whatever the server returns for categories/ by default is used.
        getResourceList("categories/", null, ProductCategory.class, TAG_GET_MAIN_CATEGORIES, callback);
    }

    public void getCategories(int storeId, WebServiceArrayCallback<ProductCategory> callback)
    {
        HashMap<String, Object> parameters = new HashMap<String, Object>();

        // limit and offset go as the string "0", while the store id is put as an int.
        parameters.put("limit", "0");
        parameters.put("offset", "0");
        parameters.put("store", storeId);

        // Uses the same tag as getMainCategories, so requests from both methods carry one tag.
        getResourceList("categories/", parameters, ProductCategory.class, TAG_GET_MAIN_CATEGORIES, callback);
    }

    public void getCategory(int id, WebServiceResourceCallback<ProductCategory> callback)
    {
        // An id of 7 gives "categories/7", without the trailing slash the list paths have.
        final String PATH = String.format("categories/%d", id);

        getResource(PATH, null, ProductCategory.class, TAG_GET_CATEGORY_BY_ID, callback);
    }

    public void getProduct(int id, WebServiceResourceCallback<Product> callback)
    {
        // An id of 15 gives "products/15".
        final String PATH = String.format("products/%d", id);

        getResource(PATH, null, Product.class, TAG_GET_PRODUCT_BY_ID, callback);
    }
}
