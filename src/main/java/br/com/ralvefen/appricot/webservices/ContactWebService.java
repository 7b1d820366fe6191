/*
 * Sends a contact form message to the contact/ endpoint as a JSON POST built with Volley. A
 * ContactMessage is flattened into a map of snake_case fields, wrapped in a JSONObject and queued
 * on the application's request queue under one tag. The callback gets null on success and an
 * exception otherwise, and error replies that the inherited isAccepted check approves are also
 * reported as success. Each request carries the brand header, the versioned Accept type and, when
 * available, an Authorization header.
 */
package br.com.ralvefen.appricot.webservices;

import android.util.Log;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.appricot.models.ContactMessage;
import br.com.ralvefen.common.webservices.WebService;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ContactWebService extends WebService {

    private static ContactWebService sharedInstance = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static ContactWebService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ContactWebService();
        }

        return sharedInstance;
    }

    /**
     * Maps each ContactMessage getter to the key the server expects; values are put as returned,
     * null ones included.
     */
    public Map<String, Object> getParamsFromMessage(ContactMessage message) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("first_name", message.getFirstName());
        params.put("last_name", message.getLastName());
        params.put("email", message.getEmail());
        params.put("message", message.getMessage());
        params.put("phone_model", message.getPhoneModel());
        params.put("phone_os", message.getPhoneOS());
        params.put("app_brand", message.getAppBrand());
        params.put("app_version", message.getAppVersion());
        params.put("extra", message.getExtra());
        return params;
    }

    public void sendMessage(ContactMessage message, final WebServiceEmptyCallback callback) {
        Map<String, Object> params = getParamsFromMessage(message);

        // The relative path is passed through the inherited getURL before it is used.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getURL("contact/"), new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply body is ignored; null tells the caller the send succeeded.
                callback.onComplete(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // An accepted write counts as success; no reply at all (offline, timeout) is an error
                    if (!isAccepted(error)) {
                        callback.onComplete(error);
                    }
                    else {
                        callback.onComplete(null);
                    }
                }
                catch (Exception e) {
                    Log.v("StatusCodeError", e.toString());
                    callback.onComplete(e);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // context is inherited from WebService.
                headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));

                String authorizationHeader = buildAuthorizationHeader();

                // Without credentials the request still goes out, just with no Authorization
                // header.
                if (authorizationHeader != null) {
                    headers.put("Authorization", authorizationHeader);
                }

                // Asks for version 1 of the vendor JSON media type.
                headers.put("Accept", "application/vnd.ralvefen.v1+json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Zero retries, so Volley never sends the message a second time after a failure; the first
        // argument is the timeout in milliseconds.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag labels this request in the application's queue.
        AppricotApplication.getInstance().addToRequestQueue(request, "CONTACT:SEND_MESSAGE");
    }
}
