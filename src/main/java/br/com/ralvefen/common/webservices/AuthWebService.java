/*
 * Obtains OAuth tokens and sends password recovery requests for the REST API through one lazily
 * created shared instance. The three sign-in methods differ only in grant type, credential parts
 * and the client id string resource they send. Each one gets a POST to oauth/token/ from
 * buildMultiPartRequest, adds its parts and queues it under the tag "signin". The request's own
 * parseNetworkResponse turns the reply into a TokenAPI, which reaches the caller as (token, null);
 * failures arrive as (null, error). recoverPassword instead sends a JSON POST with retries
 * disabled.
 */
package br.com.ralvefen.common.webservices;

import android.util.Log;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.AppUser;
import br.com.ralvefen.common.models.TokenAPI;
import br.com.ralvefen.common.utils.MultiPartRequest;
import br.com.ralvefen.common.webservices.callbacks.WebServiceEmptyCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Authentication Web Service
 * Concrete implementation for calling authentication services
 */
public class AuthWebService extends WebService {

    // Part names for the user name/password grant
    private static final String PART_CONTENT_TYPE       = "plain/text";

    /**
     * Part names double as map keys in the buildParamsFor methods, so renaming one changes both
     * the multipart body and those maps.
     */
    private static final String GRANT_TYPE_PART_NAME    = "grant_type";
    private static final String CLIENT_ID_PART_NAME     = "client_id";
    private static final String USERNAME_PART_NAME      = "username";
    private static final String PASSWORD_PART_NAME      = "password";
    private static final String ACCESS_TOKEN_PART_NAME  = "access_token";

    /**
     * The grant type decides which other parts go with it: username and password for the password
     * grant, access_token for the facebook and stampr grants.
     */
    private static final String PASSWORD_GRANT_TYPE     = "password";
    private static final String FACEBOOK_GRANT_TYPE     = "facebook";
    private static final String STAMPR_GRANT_TYPE       = "stampr";

    // Shared Instance & Constructors
    private static AuthWebService sharedInstance;
    /**
     * Created on the first call and reused after that.
     */
    public static AuthWebService getInstance() {
        if (sharedInstance == null)
            sharedInstance = new AuthWebService();
        return sharedInstance;
    }


    // Sign In with user name / password
    public void signIn(String email, String password, final WebServiceResourceCallback<TokenAPI> callback) {

        // Parts are added after the request is built and before it is queued; once
        // addToRequestQueue runs, the dispatcher may start sending, so parts belong before that
        // call.
        String path = "oauth/token/";
        MultiPartRequest<TokenAPI> request = buildMultiPartRequest(path, callback);

        request.addMultipartParam(GRANT_TYPE_PART_NAME, PART_CONTENT_TYPE, PASSWORD_GRANT_TYPE);
        request.addMultipartParam(USERNAME_PART_NAME, PART_CONTENT_TYPE, email);
        request.addMultipartParam(PASSWORD_PART_NAME, PART_CONTENT_TYPE, password);
        // Each grant sends its own client id read from string resources, so the shared context
        // must already be set.
        request.addMultipartParam(CLIENT_ID_PART_NAME, PART_CONTENT_TYPE, context.getString(R.string.ralvefenPasswordClientID));

        // All three sign-in flows use the same tag, "signin".
        AppricotApplication.getInstance().addToRequestQueue(request, "signin");
    }

    // Sign In with Facebook Access Token
    public void signInUsingFacebook(String accessToken, final WebServiceResourceCallback<TokenAPI> callback) {
        String path = "oauth/token/";
        MultiPartRequest<TokenAPI> request = buildMultiPartRequest(path, callback);

        request.addMultipartParam(GRANT_TYPE_PART_NAME, PART_CONTENT_TYPE, FACEBOOK_GRANT_TYPE);
        // The Facebook token goes in the access_token part; no username or password parts are
        // sent.
        request.addMultipartParam(ACCESS_TOKEN_PART_NAME, PART_CONTENT_TYPE, accessToken);
        request.addMultipartParam(CLIENT_ID_PART_NAME, PART_CONTENT_TYPE, context.getString(R.string.ralvefenFacebookClientID));

        AppricotApplication.getInstance().addToRequestQueue(request, "signin");
    }

    // Sign In with Stampr token
    public void signInUsingStamprToken(String stamprToken, final WebServiceResourceCallback<TokenAPI> callback) {
        String path = "oauth/token/";
        MultiPartRequest<TokenAPI> request = buildMultiPartRequest(path, callback);

        request.addMultipartParam(GRANT_TYPE_PART_NAME, PART_CONTENT_TYPE, STAMPR_GRANT_TYPE);
        // Same access_token part as the Facebook flow; only the grant type and the client id tell
        // the server which kind of token this is.
        request.addMultipartParam(ACCESS_TOKEN_PART_NAME, PART_CONTENT_TYPE, stamprToken);
        request.addMultipartParam(CLIENT_ID_PART_NAME, PART_CONTENT_TYPE, context.getString(R.string.ralvefenStamprClientID));
        AppricotApplication.getInstance().addToRequestQueue(request, "signin");
    }

    // Build request parameters for password_grant authentication
    public Map<String, String> buildParamsForPasswordGrant(String email, String password) {
        // Holds the same four fields signIn sends as multipart parts, returned as a plain string
        // map; nothing is sent from here.
        Map<String, String> params = new HashMap<>();

        params.put(CLIENT_ID_PART_NAME, context.getString(R.string.ralvefenPasswordClientID));
        params.put(GRANT_TYPE_PART_NAME, PASSWORD_GRANT_TYPE);
        params.put(USERNAME_PART_NAME, email);
        params.put(PASSWORD_PART_NAME, password);

        return params;
    }

    // Build request parameters for facebook_grant authentication
    public Map<String, String> buildParamsForFacebookGrant(String accessToken) {
        // Facebook counterpart of the map above, with the Facebook client id; there is no map
        // builder for the stampr grant.
        Map<String, String> params = new HashMap<>();

        params.put(GRANT_TYPE_PART_NAME, FACEBOOK_GRANT_TYPE);
        params.put(ACCESS_TOKEN_PART_NAME, accessToken);
        params.put(CLIENT_ID_PART_NAME, context.getString(R.string.ralvefenFacebookClientID));

        return params;
    }

    // Common flow for authentication
    private MultiPartRequest<TokenAPI> buildMultiPartRequest(String path, final WebServiceResourceCallback callback) {
        // Shared listener wiring: a parsed token goes to the callback as (token, null), and any
        // Volley error as (null, error).
        MultiPartRequest<TokenAPI> request = new MultiPartRequest<TokenAPI>(Request.Method.POST, getURL(path),
                new Response.Listener<TokenAPI>() {
                    @Override
                    public void onResponse(TokenAPI tokenAPI) {
                        callback.onComplete(tokenAPI, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        callback.onComplete(null, volleyError);
                    }
                }
        ) {
            // Override the default parseNetworkResponse so we can use our own process for de-serialization
            @Override
            protected Response<TokenAPI> parseNetworkResponse(NetworkResponse response) {
                Response out;

                // Only a status of exactly 200 counts as success. Any other status that reaches
                // parsing, such as 201 or 204, becomes a VolleyError wrapping the whole response,
                // so the caller can still read its status code and body.
                if (response.statusCode == HttpURLConnection.HTTP_OK) { // 200
                    try {
                        // Decoded as UTF-8 whatever charset the response headers name.
                        String resultString = new String(response.data, "UTF-8");

                        TokenAPI result = TokenAPI.fromJSON(resultString, TokenAPI.class);
                        // Uses the request's current cache entry instead of deriving one from the
                        // response headers.
                        out = Response.success(
                                result,
                                getCacheEntry());
                    } catch (UnsupportedEncodingException e) {
                        Log.e("signIn", e.getMessage());
                        // UTF-8 is a charset every Java platform must support, so this branch is
                        // not expected to run; if it did, the error listener would receive a null
                        // error.
                        out = Response.error(null);
                    }
                } else
                    out = Response.error(new VolleyError(response));

                return out;
            }
        };
        return request;
    }

    // Sends a recover password request
    public void recoverPassword(String email, final WebServiceEmptyCallback callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);

        // POST to users/recoverpassword/ with a body like {"email": "..."}; the body of a success
        // reply is ignored and the callback gets null.
        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.POST, getURL("users/recoverpassword/"), new JSONObject(params),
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
                            // Like addDeviceToken, an accepted write reports success; no reply at all
                            // (offline, timeout) is an error.
                            if (isAccepted(error))
                                callback.onComplete(null);
                            else
                                callback.onComplete(error);
                        } catch (Exception e) {
                            // An exception from the status check is logged and passed on, so the
                            // caller still gets a completion.
                            Log.v("StatusCodeError", e.toString());
                            callback.onComplete(e);
                        }
                    }
                }
        );

        // With zero retries Volley never sends this POST again after a failure or timeout, so each
        // call reaches the server at most once through Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged separately from the sign-in requests on the shared queue.
        AppricotApplication.getInstance().addToRequestQueue(request, "APP_USER:RECOVER_PASSWORD");
    }

    // Sends a recover email request
    public void recoverEmail(String cpf, final WebServiceResourceCallback callback) {
    }

    // SignUp
    public void signUp(AppUser user, final WebServiceResourceCallback callback) {
    }
}
