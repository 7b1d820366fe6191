/*
 * Base Volley request that sends named string parts as a multipart/form-data body with fixed API
 * headers. Parts are added through addMultipartParam before the request runs and are read back
 * when Volley calls getBody. Subclasses supply the response parsing.
 */
package br.com.ralvefen.common.utils;

import br.com.ralvefen.appricot.AppricotApplication;
import br.com.ralvefen.appricot.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MultiPartRequest<T> extends Request<T> {

    /**
     * Separates the parts in getBody and is announced in getBodyContentType, so no part value may
     * contain it.
     */
    private final static String BOUNDARY = "j34r9jq012e";
    private final static String PROTOCOL_CHARSET = "utf-8";

    /**
     * Request must go to the listener, receives data of some type
     */
    private Response.Listener<T> mListener;
    /**
     * Keyed by part name, so adding a name twice keeps only the last value; the HashMap does not
     * keep insertion order in the body.
     */
    private Map<String, MultiPartParam> mMultipartParams = null;

    public MultiPartRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mMultipartParams = new HashMap<String, MultiPartParam>();
        mListener = listener;
    }

    /**
     * Returns this so calls can be chained.
     */
    public MultiPartRequest<T> addMultipartParam(String name, String contentType, String value) {
        mMultipartParams.put(name, new MultiPartParam(contentType, value));
        return this;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    abstract protected Response<T> parseNetworkResponse(NetworkResponse response);

    public Map<String, MultiPartParam> getMultipartParams() {
        return mMultipartParams;
    }

    public String getProtocolCharset() {
        return PROTOCOL_CHARSET;
    }

    public static final class MultiPartParam {
        public String contentType;
        public String value;

        public MultiPartParam(String contentType, String value) {
            this.contentType = contentType;
            this.value = value;
        }
    }

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/vnd.ralvefen.v1+json");
        headers.put("X-BRAND-UUID", AppricotApplication.getInstance().getApplicationContext().getString(R.string.ralvefenBrandUUID));
        headers.put("User-Agent", "Ralvefen/1.0");
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {

        String multiPartResult = "";

        Iterator<HashMap.Entry<String, MultiPartParam>> it = this.getMultipartParams().entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry<String, MultiPartParam> currentEntry = it.next();

            String multiPartName = currentEntry.getKey();
            String multiPartContentType = currentEntry.getValue().contentType;
            String multiPartValue = currentEntry.getValue().value;

            multiPartResult += "\r\n";
            multiPartResult += "--" + BOUNDARY;
            multiPartResult += "\r\n";
            multiPartResult += "Content-Disposition: form-data; name=\"" + multiPartName + "\"";
            multiPartResult += "\r\n";
            multiPartResult += "Content-Type: " + multiPartContentType;
            multiPartResult += "\r\n";
            multiPartResult += "\r\n";
            multiPartResult += multiPartValue;

        }

        // The closing delimiter ends with "--", closing the multipart content.
        multiPartResult += "\r\n";
        multiPartResult += "--" + BOUNDARY + "--";

        // Encoded in UTF-8 as given by getProtocolCharset, so values are sent as text only.
        return multiPartResult.getBytes(Charset.forName(getProtocolCharset()));

    }

}
