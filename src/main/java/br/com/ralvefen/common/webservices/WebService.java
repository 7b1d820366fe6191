/*
 * Sends JSON requests to the service through Volley, using a base URL read from string resources.
 * Each request carries a bearer token read from SecurePreferences, a brand UUID header and a
 * versioned Accept header. A single GET parses the whole reply with Model.fromJSON into the given
 * class, while a list GET parses each element of the reply's "objects" array. POST and PUT share
 * writeResource, which also turns the "error" body of a 422 reply into a model. Every request
 * joins the application's queue under a cancel tag, and results reach the caller through the
 * callback's onComplete.
 */
package br.com.ralvefen.common.webservices;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.models.Model;
import br.com.ralvefen.common.utils.JsonStatusObjectRequest;
import br.com.ralvefen.common.utils.SecurePreferences;
import br.com.ralvefen.common.webservices.callbacks.WebServiceArrayCallback;
import br.com.ralvefen.common.webservices.callbacks.WebServiceResourceCallback;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

	private static final int DEFAULT_PER_PAGE = 20;
	
	/**
	 * Read once, when the class is initialised, so AppricotApplication.getInstance() must already
	 * return the running application by then.
	 */
	protected static Context context = AppricotApplication.getInstance().getApplicationContext();
	
	/**
	 * No separator is added, so any slash between the base URL and the resource must come from one
	 * of the two strings.
	 */
	protected String getURL(String resource) {
		return context.getString(R.string.ralvefenServiceURL) + resource;
	}
	
	/**
	 * Values are URI-encoded but keys are not, and a null value fails on toString(). HashMap order
	 * is unspecified, so {page=2, q="a b"} can give "?page=2&q=a%20b" or "?q=a%20b&page=2".
	 */
	protected String getURL(String resource, HashMap<String, Object> paramsHashMap) {
		String params = "";
		
		if (paramsHashMap != null) {
			Iterator<?> it = paramsHashMap.entrySet().iterator();
		    while (it.hasNext()) {
		        @SuppressWarnings("rawtypes")
		    	Map.Entry pairs = (Map.Entry)it.next();
		        
		        // Compares references with the literal: params is still the interned "" until the
		        // first append builds a new string, so only the first pair gets no leading "&".
		        if (params != "")
					params += "&";
				
				params += pairs.getKey() + "=" + Uri.encode(pairs.getValue().toString());
		    }
		    
		    // An empty map adds no "?" at all.
		    if (params != "")
				resource += "?" + params;
		}
		
		return context.getString(R.string.ralvefenServiceURL) + resource;
	}
	
	/**
	 * Whether a write's error is really the service accepting it: a reply whose body is not JSON
	 * (an empty one fails to parse), or status 202. No reply at all (offline, timeout) is not.
	 */
	protected static boolean isAccepted(VolleyError error) {
		return error instanceof ParseError || error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_ACCEPTED;
	}

	/**
	 * A missing or non-array "objects" key gives an empty array, so a list call reports an empty
	 * list rather than an error.
	 */
	protected JSONArray getObjectsArray(JSONObject data){
		JSONArray objects = null;
		
		try {
			objects = data.getJSONArray("objects");
		} catch (JSONException e) {
			objects = new JSONArray();
		}
		
		return objects;
	}
	
	/* * * * * * * * * * * * * * * * * * * * *
	 * GET METHODS
	 * * * * * * * * * * * * * * * * * * * * */
	
	protected <T> void getResource(String resource, HashMap<String, Object> paramsHashMap, final Class<T> clazz, String cancelTag, final WebServiceResourceCallback<T> callback) {
		JSONObject jsonObject = null;
		
		// Volley's JsonObjectRequest constructor without a method argument picks POST when this
		// body is non-null and GET when it is null.
		if (paramsHashMap != null)
			jsonObject = new JSONObject(paramsHashMap);
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(this.getURL(resource), jsonObject,  
			new Response.Listener<JSONObject>() { 
				
				@Override 
				public void onResponse(JSONObject response) { 
					final T object = Model.fromJSON(response, clazz);
					
					callback.onComplete(object, null);
				} 
				
			}, 
			new Response.ErrorListener() { 
				
				@Override 
		   		public void onErrorResponse(VolleyError error) { callback.onComplete(null, error); }  
			} 
    	) { 
			
			// Runs when the request is sent, so the stored token is read at that moment rather
			// than when the request was built.
			@Override
		   	public HashMap<String, String> getHeaders() { 
				HashMap<String, String> headers = new HashMap<String, String>();
				String authorizationHeader = buildAuthorizationHeader();
				
				if (authorizationHeader != null)
					headers.put("Authorization", authorizationHeader);
				
				headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
				headers.put("Accept", "application/vnd.ralvefen.v1+json");
				
				return headers; 
			} 
		};
		
		// No retry policy is set here, so Volley's default applies, unlike the list and write
		// calls.
		AppricotApplication.getInstance().addToRequestQueue(jsonRequest, cancelTag);
	}
	
	
	protected <T> void getResourceList(String resource, HashMap<String, Object> paramsHashMap, final Class<T> clazz, String cancelTag, final WebServiceArrayCallback<T> callback) {
		this.getResourceList(resource, paramsHashMap, 0, clazz, cancelTag, callback);
	}
	
	protected <T> void getResourceList(String resource, HashMap<String, Object> paramsHashMap, int page, final Class<T> clazz, String cancelTag, final WebServiceArrayCallback<T> callback) {
		// Stays null, so the list request has no body and uses GET, and the parameters travel only
		// in the query string.
		JSONObject jsonObject = null;
		
		HashMap<String, Object> paramsHashMapFinal;
		
		if (paramsHashMap != null) {
			// A copy is made either way, and a null map becomes empty so getURL adds no query
			// string.
			paramsHashMapFinal = new HashMap<String, Object>(paramsHashMap);
		} else {
			paramsHashMapFinal = new HashMap<String, Object>();
		}
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(this.getURL(resource, paramsHashMapFinal), jsonObject,  
			new Response.Listener<JSONObject>() { 
				
				@Override 
				public void onResponse(JSONObject response) { 
					
					final List<T> objectList = new ArrayList<T>();
					
					JSONArray objects = getObjectsArray(response);
					
					// An element that is not a JSON object is logged and skipped, so the list can
					// be shorter than the array and still arrive with a null error.
					for (int i = 0; i < objects.length(); i++) {
						try {
							final T object = Model.fromJSON(objects.getJSONObject(i), clazz);
							objectList.add(object);
						} catch (JSONException e) {
							Log.e("", e.getMessage());
						}
					}
					
					callback.onComplete(objectList, null);
				} 
				
			}, 
			new Response.ErrorListener() { 
				
				// Errors still come with an empty list rather than null, so callers can iterate
				// without a null check.
				@Override 
		   		public void onErrorResponse(VolleyError error) { callback.onComplete(new ArrayList<T>(), error); }  
			} 
    	) { 
			
			@Override 
		   	public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError { 
				HashMap<String, String> headers = new HashMap<String, String>();
				
				String authorizationHeader = buildAuthorizationHeader();
				
				if (authorizationHeader != null)
					headers.put("Authorization", authorizationHeader);
				
				headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
				headers.put("Accept", "application/vnd.ralvefen.v1+json");
				
				return headers; 
			}  
		};
		
		// One attempt with a 12.5 second timeout and zero retries, so the backoff multiplier never
		// takes effect.
		DefaultRetryPolicy policy = new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		jsonRequest.setRetryPolicy(policy);
		
		AppricotApplication.getInstance().addToRequestQueue(jsonRequest, cancelTag);
	}

	
	/* * * * * * * * * * * * * * * * * * * * *
	 * POST
	 * * * * * * * * * * * * * * * * * * * * */
	
	protected <T> void postResource(String resource, Map<String, Object> paramsHashMap, final Class<T> clazz, String cancelTag, final WebServiceResourceCallback<T> callback) {
		this.writeResource(Request.Method.POST, resource, paramsHashMap, clazz, cancelTag, callback);
	}

	protected <T> void putResource(String resource, Map<String, Object> paramsHashMap, final Class<T> clazz, String cancelTag, final WebServiceResourceCallback<T> callback) { 
		this.writeResource(Request.Method.PUT, resource, paramsHashMap, clazz, cancelTag, callback);
	}
	
	private <T> void writeResource(int method, String resource, Map<String, Object> paramsHashMap, final Class<T> clazz, String cancelTag, final WebServiceResourceCallback<T> callback) { 
		JSONObject jsonObject = null;
		
		// With null params the write is sent with no body.
		if (paramsHashMap != null)
			jsonObject = new JSONObject(paramsHashMap);
		
        JsonStatusObjectRequest jsonRequest = new JsonStatusObjectRequest(method, this.getURL(resource), jsonObject,  
        	new Response.Listener<JSONObject>() { 
        		
        		@Override 
        	    public void onResponse(JSONObject response) { 
        			
        			// A null response is reported as success with no object, which differs from an
        			// error, where the VolleyError is passed.
        			if (response != null) {
        				final T object = Model.fromJSON(response, clazz);
        				callback.onComplete(object, null);
        				
        			} else {
        				callback.onComplete(null, null);
        			}
        			
        	    } 
            }, 
            new Response.ErrorListener() { 
            	
                @Override 
                public void onErrorResponse(VolleyError error) { 
                	
                	try {
                		// When no reply arrived, networkResponse is null and the resulting
                		// NullPointerException falls to the catch below.
                		String json = new String(error.networkResponse.data, "utf-8");
                		JSONObject jObject = new JSONObject(json);
        
                		// Validation errors carry the failing fields inside "error"
                		if (error.networkResponse.statusCode == 422) {
                			JSONObject errorJsonObject = jObject.getJSONObject("error");            		
                			// Adds the status so the model built from the error can see it; for
                			// example {"email":["taken"]} becomes
                			// {"email":["taken"],"status":422}. If "status" already exists,
                			// accumulate turns it into an array of both values.
                			errorJsonObject.accumulate("status", error.networkResponse.statusCode);
                			
                			T object = Model.fromJSON(errorJsonObject, clazz);
                			// Both the object and the error are passed, so callers must check for
                			// a validation model even when error is non-null.
                			callback.onComplete(object, error);
                			
                		} else {
                			callback.onComplete(null, error); 
                		}
                		
        			} catch (JSONException | UnsupportedEncodingException | NullPointerException  e) {
        				 // A non-UTF-8 or non-JSON body, a 422 reply without an "error" object, or
        				 // no reply at all ends here with the error only.
        				 callback.onComplete(null, error); 
        			}
                } 
            }                           
        ) { 

            @Override 
            public Map<String, String> getHeaders() throws AuthFailureError { 
            	HashMap<String, String> headers = new HashMap<String, String>();
            	
                String authorizationHeader = buildAuthorizationHeader();
            	
            	if (authorizationHeader != null)
            		headers.put("Authorization", authorizationHeader);
            	
            	headers.put("X-BRAND-UUID", context.getString(R.string.ralvefenBrandUUID));
            	headers.put("Accept", "application/vnd.ralvefen.v1+json");
            	// Only writes declare a JSON content type, since only they are built to carry a
            	// body.
            	headers.put("Content-Type", "application/json");
            	
            	return headers; 
            } 
        }; 
        
        // Zero retries mean Volley's retry logic never sends a POST or PUT a second time. The 0 ms
        // timeout is handed to the HTTP stack as it is.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(0, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
    	
    	AppricotApplication.getInstance().addToRequestQueue(jsonRequest, cancelTag);
    }
	
	/* * * * * * * * * * * * * * * * * * * * *
	 * HEADERS
	 * * * * * * * * * * * * * * * * * * * * */
	
	protected String getAccessToken() {
		
		SecurePreferences preferences = this.getSecurePreferences();
		
		// A new SecurePreferences is built on each call, so a token stored or cleared elsewhere is
		// seen on the next request.
		return preferences.getString("accessToken");
	}
	
	protected String buildAuthorizationHeader() {
		String accessToken = getAccessToken();
		
		// With no stored token the callers send no Authorization header. Otherwise a token "abc"
		// gives "Bearer abc".
		if (accessToken == null)
			return null;
		
		String authorizationHeader = "Bearer " + accessToken;
		
		return authorizationHeader;
	}
	
	private SecurePreferences getSecurePreferences() {
		AppricotApplication appricotApplication = AppricotApplication.getInstance();
		Context appContext = appricotApplication.getApplicationContext();
		
		return new SecurePreferences(appContext);
	}
}
