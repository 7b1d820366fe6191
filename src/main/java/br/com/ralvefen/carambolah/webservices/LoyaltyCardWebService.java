/*
 * Reads loyalty cards and submits scanned promo codes through the list, resource and post helpers
 * of WebService. Card lists come from cards/, optionally filtered by store, or from usercards/; a
 * single card is fetched by its resource URI. scanCode posts the code together with the device
 * position and its accuracy, and the reply is parsed into a StatusFeedback. Each method uses its
 * own request tag.
 */
package br.com.ralvefen.carambolah.webservices;

import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.models.Store;
import br.com.ralvefen.common.webservices.WebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoyaltyCardWebService extends WebService {
    private static final String TAG_GET_LOYALTY_CARD_BY_BRAND = "LOYALTY_CARD:GET_BY_BRAND";
    private static final String TAG_GET_LOYALTY_CARD_BY_STORE = "LOYALTY_CARD:GET_BY_STORE";
    private static final String TAG_GET_LOYALTY_CARD_BY_BRAND_AND_USER_BALANCE = "LOYALTY_CARD:GET_BY_BRAND_AND_USER_BALANCE";
    private static final String TAG_GET_LOYALTY_CARD_BY_RESOURCE_URI = "LOYALTY_CARD:GET_BY_RESOURCE_URI";
    private static final String TAG_SCAN_PROMOCODE = "LOYALTY_CARD:SCAN_PROMOCODE";

    private static LoyaltyCardWebService sharedInstance = null;

    public static LoyaltyCardWebService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new LoyaltyCardWebService();
        }

        return sharedInstance;
    }

    public void getCardsList(WebServiceArrayCallback<LoyaltyCard> callback) {
        getResourceList("cards/", null, LoyaltyCard.class, TAG_GET_LOYALTY_CARD_BY_BRAND, callback);
    }

    public void getMyCardsList(WebServiceArrayCallback<LoyaltyCard> callback) {
        getResourceList("usercards/", null, LoyaltyCard.class, TAG_GET_LOYALTY_CARD_BY_BRAND_AND_USER_BALANCE, callback);
    }

    /**
     * The code goes into the path unchanged, so "ABC1" gives "promocodes/ABC1". currentLatLng must
     * not be null; a null accuracy is sent as 0.
     */
    public void scanCode(final String code, LatLng currentLatLng, Float accuracy, final WebServiceResourceCallback<StatusFeedback> callback) {
        final String PATH = String.format("promocodes/%s", code);

        Map<String, Object> params = new HashMap<String, Object>();

        // use_code is sent as the string "true", not a JSON boolean.
        params.put("use_code", "true");
        HashMap<String, Double> currentPosition = new HashMap<String, Double>();

        double accuracyValue = 0;
        // Unboxing a null accuracy throws NullPointerException, which is caught, so accuracyValue
        // stays 0; an accuracy of 12.5f is sent as 12.5.
        try {
            accuracyValue = accuracy.floatValue();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }

        currentPosition.put("lat", currentLatLng.latitude);
        currentPosition.put("lng", currentLatLng.longitude);
        currentPosition.put("accuracy", accuracyValue);

        // The body becomes {"use_code":"true","geo":{"lat":…,"lng":…,"accuracy":…}}.
        params.put("geo", new JSONObject(currentPosition));

        // The wrapper only forwards the result and the exception to the caller's callback.
        postResource(PATH, params, StatusFeedback.class, TAG_SCAN_PROMOCODE, new WebServiceResourceCallback<StatusFeedback>() {
            @Override
            public void onComplete(StatusFeedback result, Exception exception) {
                callback.onComplete(result, exception);
            }
        });
    }

    public void getLoyaltyCard(String resourceUri, WebServiceResourceCallback<LoyaltyCard> callback) {
        // resourceUri is used as the request path as it is, with no prefix or slash added.
        getResource(resourceUri, null, LoyaltyCard.class, TAG_GET_LOYALTY_CARD_BY_RESOURCE_URI, callback);
    }

    public void getLoyaltyCards(Store store, WebServiceArrayCallback<LoyaltyCard> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The store id is sent as a string parameter, for example "5".
        params.put("store", String.valueOf(store.getId()));

        getResourceList("cards/", params, LoyaltyCard.class, TAG_GET_LOYALTY_CARD_BY_STORE, callback);
    }
}
