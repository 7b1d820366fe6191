/*
 * Parses a Volley response body into a JSONObject and records the HTTP status code, which callers
 * read through getStatusCode once parsing has run.
 */
package br.com.ralvefen.common.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extension of {@link JsonObjectRequest} that also provides access to the http status code
 * returned by the server.
 */
public class JsonStatusObjectRequest extends JsonObjectRequest {

    /**
     * Stays 0 until a response has been parsed.
     */
    private int mStatusCode;

    public JsonStatusObjectRequest(int method,
                                   String url,
                                   JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // Keep the status code
            mStatusCode = response.statusCode;

            // An empty body succeeds with a null JSONObject instead of failing to parse, e.g. for
            // a 204 response; cache headers are parsed in both cases.
            return (jsonString.length() == 0 ? Response.success(null, HttpHeaderParser.parseCacheHeaders(response)) : Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response)));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
