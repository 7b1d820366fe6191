/*
 * Wraps the user endpoints of the REST API behind one lazily created shared instance. Reading and
 * creating users go through the inherited getResource and postResource helpers, which parse
 * replies into AppUser. addDeviceToken and checkEmail build Volley requests by hand instead: they
 * attach the brand UUID and the versioned Accept header, then put the request on the
 * application-wide request queue with a tag. Every method is asynchronous and reports only through
 * its callback, so nothing is known on return.
 */
package br.com.ralvefen.common.webservices;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.webservices.callbacks.WebServiceBooleanCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Web Service
 * Concrete implementation for calling user services
 */
public class AppUserWebService extends WebService {

    // Shared Instance & Constructors
    private static AppUserWebService sharedInstance;
    /**
     * Creates the instance on the first call and reuses it after that; synchronized so two threads
     * calling at the same moment get the same object.
     */
    public static synchronized AppUserWebService getInstance() {
        if(sharedInstance == null)
            sharedInstance = new AppUserWebService();
        return sharedInstance;
    }

    // Get user information
    public void getMyInformation(WebServiceResourceCallback callback){
        // The untyped caller callback is wrapped in an AppUser-typed one so getResource knows what
        // to parse; the wrapper passes resource and error through unchanged.
        this.getResource("users/me/", null, AppUser.class,"APP_USER:ME", new WebServiceResourceCallback<AppUser>() {
            @Override
            public void onComplete(AppUser resource, Exception error) {
                callback.onComplete(resource, error);
            }
        });

    }

    // Create a new user for the brand
    public void createUser(AppUser appUser, final WebServiceResourceCallback callback) {

        // All seven fields are sent, password included; a getter that returns null still puts its
        // key into the HashMap, with a null value.
        Map<String, Object> params = buildParams(appUser);

        // Same users_create/ endpoint as createUserLimited; only the tag and the fuller parameter
        // map differ.
        this.postResource("users_create/", params, AppUser.class, "APP_USER:CREATE_USER", new WebServiceResourceCallback<AppUser>() {
            @Override
            public void onComplete(AppUser resource, Exception error) {
                Log.d("chegou", "create user");
                callback.onComplete(resource, error);
            }
        });
    }

    // Create a new user for the brand with only email and name
    public void createUserLimited(String email, String fullName, final WebServiceResourceCallback callback) {

        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        String firstName = fullName;
        String lastName = "";
        // Splits at the first space only. "Ana Maria Souza" gives first_name "Ana" and last_name
        // "Maria Souza". "Cher" keeps the whole name as first_name with an empty last_name. A
        // leading space, as in " Bob", gives an empty first_name. A null fullName throws here,
        // before any request is made.
        if (fullName.indexOf(' ') >= 0){
            firstName = fullName.substring(0, fullName.indexOf(' '));
            lastName = fullName.substring(fullName.indexOf(' ')+1);
        }
        params.put("first_name", firstName);
        params.put("last_name", lastName);

        // No password or other profile fields are sent on this path, only email and the two name
        // parts.
        this.postResource("users_create/", params, AppUser.class, "APP_USER:CREATE_USER_LIMITED", new WebServiceResourceCallback<AppUser>() {
            @Override
            public void onComplete(AppUser resource, Exception error) {
                callback.onComplete(resource,error);
            }
        });
    }

    public void uploadPicture(AppUser appUser, Bitmap picture, WebServiceEmptyCallback callback) {
    }

    // Additional parameters for creating/updating a user
    private Map<String, Object> buildParams(AppUser appUser) {
        // Keys are the snake_case field names of the users_create/ body; createUser is the only
        // caller shown.
        Map<String, Object> params = new HashMap<>();
        params.put("email", appUser.getEmail());
        params.put("password", appUser.getPassword());
        params.put("first_name", appUser.getFirstName());
        params.put("last_name", appUser.getLastName());
        params.put("birthday", appUser.getBirthday());
        params.put("nationwide_number", appUser.getNationwideNumber());
        params.put("gender", appUser.getGender());
        return params;
    }

    // Adds the device push token to the users account, so push notificaitons can be sent in the future
    public void addDeviceToken(String deviceToken, final WebServiceEmptyCallback callback){

        // device_type is fixed to "gcm" for every token this method registers.
        Map<String, Object> params = new HashMap<>();
        params.put("token", deviceToken);
        params.put("device_type", "gcm");

        // PUT with a JSON body made from the two-entry map; on success the reply body is ignored
        // and the callback gets null, meaning no error.
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.PUT, getURL("device_tokens/"), new JSONObject(params),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    callback.onComplete(null);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // An accepted write is success; no reply at all, a 500 and other status
                        // codes pass the error on.
                        if (isAccepted(error))
                            callback.onComplete(null);
                        else
                            callback.onComplete(error);
                    } catch (Exception e) {
                        // If the status check itself throws, the exception is logged and handed to
                        // the callback, so it does not escape the Volley listener.
                        Log.v("StatusCodeError", e.toString());
                        callback.onComplete(e);
                    }
                }
            }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // These headers replace the request's defaults. The brand UUID comes from a string
                // resource through the static WebService.context, so that context must be set
                // before the queue sends this request.
                HashMap<String,String> headers = new HashMap<>();
                headers.put("X-BRAND-UUID", WebService.context.getString(R.string.ralvefenBrandUUID));
                headers.put("Accept", "application/vnd.ralvefen.v1+json");
                headers.put("Content-Type","application/json");
                return headers;
            }
        };

        // Tagged so this request can be told apart on the shared queue.
        AppricotApplication.getInstance().addToRequestQueue(request, "APP_USER:ADD_DEVICE_TOKEN");
    }

    /**
     * Maps the HTTP outcome to a boolean. Any success reply gives (true, null). A 202 that reaches
     * the error listener also gives (true, null). A 410 gives (false, null). Network failures and
     * any other status give false together with the Volley error.
     */
    public void checkEmail(String userEmail, final WebServiceBooleanCallback callback){
        String path = "users/check_email?email=" + Uri.encode(userEmail);
        // This constructor, which takes only a URL, issues a GET; the success body is never read,
        // and any success counts as true.
        StringRequest stringRequest = new StringRequest(getURL(path),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onComplete(true,null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try{
                            // No response from the server (e.g. timeout or no connection)
                            if (error.networkResponse == null) {
                                callback.onComplete(false, error);
                                return;
                            }
                            // The body is parsed as JSON before the status is checked. So a 410 or
                            // 202 whose body is not valid JSON reaches the catch and reports false
                            // with the Volley error; the parsed object is otherwise unused.
                            String responseBody = new String( error.networkResponse.data, "utf-8" );
                            JSONObject jsonObject = new JSONObject( responseBody );

                            // A 410 is the only error case that reports false with a null error,
                            // which lets the caller tell a definite false apart from a failure,
                            // which carries an error.
                            if(error.networkResponse.statusCode == HttpURLConnection.HTTP_GONE) {
                                callback.onComplete(false, null);
                            }else if(error.networkResponse.statusCode == HttpURLConnection.HTTP_ACCEPTED){
                                callback.onComplete(true, null);
                            } else {
                                callback.onComplete(false,error);
                            }
                        }catch(JSONException | UnsupportedEncodingException e){
                            callback.onComplete(false,error);
                        }
                    }
                }
        ){
            @Override
            public HashMap<String,String> getHeaders(){
                // Same three headers as addDeviceToken, read through the inherited context field.
                HashMap<String,String> headers = new HashMap<>();

                headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
                headers.put("Accept", "application/vnd.ralvefen.v1+json");
                headers.put("Content-Type","application/json");

                return headers;
            }
        };
        AppricotApplication.getInstance().addToRequestQueue(stringRequest, "APP_USER:CHECK_EMAIL");
    }
}
