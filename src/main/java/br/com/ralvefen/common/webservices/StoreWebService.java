/*
 * Fetches store data through the inherited getResource and getResourceList helpers, using one
 * lazily created shared instance. The list methods all read stores/ and differ only in the tag
 * they pass and in whether caller parameters are forwarded. getStoreById reads a single store.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import java.util.HashMap;

/**
 * StoreWebService
 * Concrete implementation for the Store services
 */
public class StoreWebService extends WebService {
    
    // TAGs
    public static final String TAG_GET_STORES = "getStores";
    /**
     * Both list tags point at the same stores/ path; only the tag separates the store-list
     * requests from the brand-store requests.
     */
    public static final String TAG_GET_BRAND_STORES = "getBrandStores";
    public static final String TAG_GET_STORE_BY_ID = "getStore";

    // Shared Instance & Constructors
    private static StoreWebService sharedInstance;
    public static StoreWebService getInstance() {
        if(sharedInstance == null)
            sharedInstance = new StoreWebService();
        return sharedInstance;
    }

    // Store List
    public void getStoreList(final WebServiceArrayCallback<Store> callback){
        // Delegates with null params, so both overloads end in the same getResourceList call.
        this.getStoreList(null, callback);
    }
    public void getStoreList(HashMap<String, Object> params, final WebServiceArrayCallback<Store> callback){
        this.getResourceList("stores/", params, Store.class, TAG_GET_STORES, callback);
    }
    // Brands List
    public void getBrandStores(final WebServiceArrayCallback<Store> callback) {
        this.getResourceList("stores/", null, Store.class, TAG_GET_BRAND_STORES, callback);
    }
    public void getBrandStores(HashMap<String, Object> params, final WebServiceArrayCallback<Store> callback){
        this.getResourceList("stores/", params, Store.class, TAG_GET_BRAND_STORES, callback);
    }
    // Single Store
    public void getStoreById(final int id, final WebServiceResourceCallback<Store> callback) {
        // Unlike the brand path, this one keeps a trailing slash; id 12 gives stores/12/.
        this.getResource(String.format("stores/%d/", id), null, Store.class, TAG_GET_STORE_BY_ID,  callback);
    }
}
