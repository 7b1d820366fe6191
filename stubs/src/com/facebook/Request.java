// Stand-in for the Facebook Android SDK 3 (com.facebook.Request).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/**
 * The "me" request, answered without the network: the user is what the login screen returned
 * (its "id", "name", "first_name", "last_name", "email" extras), or null when it gave no "id".
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Calls back on the main thread, as a network reply would. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle extras = mSession != null && mSession.isOpened() ? mSession.getLoginExtras() : null;
                GraphUser user = extras != null && extras.getString("id") != null ? new GraphUser(extras) : null;
                mCallback.onCompleted(user, new Response());
            }
        });
    }
}
