/*
 * Fetches brand configuration through the inherited getResource helper, using one lazily created
 * shared instance. One overload reads the current app configuration into AppConfig; the other
 * reads a given brand by its id into Brand.
 */
package br.com.ralvefen.common.webservices;

import br.com.ralvefen.appricot.models.AppConfig;
import br.com.ralvefen.common.models.Brand;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

/**
 * Brand Web Service
 * Concrete implementation for calling brand services
 */
public class BrandWebService extends WebService {

    // Resources Tags
    public static final String GET_BRAND_INFO = "getBrandInfo";
    public static final String GET_CURRENT_BRAND_INFO = "getCurrentBrandInfo";

    // Shared Instance & Constructors
    private static BrandWebService sharedInstance;
    public static BrandWebService getInstance() {
        if(sharedInstance == null)
            sharedInstance = new BrandWebService();
        return sharedInstance;
    }

    // Brand Info
    public void getInformations(final WebServiceResourceCallback<AppConfig> callback){
        this.getResource("app_config/me/", null, AppConfig.class, GET_CURRENT_BRAND_INFO, callback);
    }

    public void getInformations(Brand brand, final WebServiceResourceCallback<Brand> callback){
        // The id is formatted with %d, so id 7 gives the path brand/7, with no trailing slash
        // unlike app_config/me/.
        this.getResource(String.format("brand/%d",brand.getId()), null, Brand.class, GET_BRAND_INFO, callback);
    }
}
