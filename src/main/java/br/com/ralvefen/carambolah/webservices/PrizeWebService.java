/*
 * Lists the prizes of a loyalty card and redeems a prize. getPrizes goes through the generic list
 * helper of WebService, while redeemPrize builds its own Volley request so it can POST the
 * position with its own headers and retry policy, then queues it on the application request queue.
 * Both report back asynchronously through a callback.
 */
package br.com.ralvefen.carambolah.webservices;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.carambolah.models.LoyaltyCard;
import br.com.ralvefen.carambolah.models.Prize;
import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.models.StatusFeedback;
import br.com.ralvefen.common.utils.JsonStatusObjectRequest;
import br.com.ralvefen.common.webservices.WebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrizeWebService extends WebService {

    final String TAG_GET_PRIZES_BY_LOYALTY_CARD = "PRIZES:BY_LOYALTY_CARD";
    final String TAG_REDEEM_PRIZE = "PRIZES:REDEEM";


    private static PrizeWebService sharedInstance = null;

    public static PrizeWebService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PrizeWebService();
        }

        return sharedInstance;
    }

    public void getPrizes(LoyaltyCard loyaltyCard, WebServiceArrayCallback<Prize> callback) {
        // Adds a trailing slash to the card's prizes URI, so "cards/3/prizes" becomes
        // "cards/3/prizes/".
        final String PATH = loyaltyCard.getPrizesUri() + "/";

        getResourceList(PATH, null, Prize.class, TAG_GET_PRIZES_BY_LOYALTY_CARD, callback);
    }

    public void getPrize(int id, WebServiceResourceCallback redeemPrizeCallback) {

    }

    /**
     * Posts the current position as a nested "position" JSON object. The callback gets the
     * response parsed as a StatusFeedback (null for an empty body), or the Volley error.
     */
    public void redeemPrize(Prize prize, LatLng currentLocation, final WebServiceResourceCallback callback) {
        // A prize id of 12 gives "prizes/12/redeem".
        final String PATH = String.format("prizes/%d/redeem", prize.getId());

        Map<String, Object> parameters = new HashMap<String, Object>();

        HashMap<String, Double> currentPosition = new HashMap<String, Double>();

        currentPosition.put("lat", currentLocation.latitude);
        currentPosition.put("lng", currentLocation.longitude);

        // The body becomes {"position":{"lat":…,"lng":…}}; unlike scanCode, no accuracy is sent.
        parameters.put("position", new JSONObject(currentPosition));

        JSONObject jsonParams = null;

        if (parameters != null) {
            jsonParams = new JSONObject(parameters);
        }

        JsonStatusObjectRequest request = new JsonStatusObjectRequest(Request.Method.POST, getURL(PATH), jsonParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onComplete(response == null ? null : Model.fromJSON(response, StatusFeedback.class), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error goes to the caller with a null result.
                callback.onComplete(null, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // The Authorization header is added only when buildAuthorizationHeader returns a
                // value.
                String authorizationHeader = buildAuthorizationHeader();

                if (authorizationHeader != null) {
                    headers.put("Authorization", authorizationHeader);
                }

                // context is inherited from WebService; the brand, Accept and Content-Type headers
                // match those of the contact request.
                headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
                headers.put("Accept", "application/vnd.ralvefen.v1+json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Zero retries, so Volley never sends a redeem a second time after a timeout or failure.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The request is labelled with TAG_REDEEM_PRIZE in the application's queue.
        AppricotApplication.getInstance().addToRequestQueue(request, TAG_REDEEM_PRIZE);
    }
}
