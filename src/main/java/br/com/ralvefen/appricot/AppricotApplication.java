package br.com.ralvefen.appricot;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: a shared instance and the Volley queue every web service sends through.
 */
public class AppricotApplication extends Application {

    private static final String DEFAULT_TAG = "AppricotApplication";

    private static AppricotApplication sInstance;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        // Set first: WebService reads the instance when its class loads
        sInstance = this;
        super.onCreate();
    }

    public static AppricotApplication getInstance() {
        return sInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Tags the request (a default tag when none is given) and queues it.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag);
        getRequestQueue().add(request);
    }
}
