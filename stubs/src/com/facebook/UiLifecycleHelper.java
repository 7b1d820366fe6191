// Stand-in for the Facebook Android SDK 3 (com.facebook.UiLifecycleHelper).
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/** Makes an active Session and passes its state changes to the callback while resumed. */
public class UiLifecycleHelper {
    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private Session mSession;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * This stub ignores the saved bundle; the SDK first tries to restore a saved session from it
     * before making a new one.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onResume() {
        mSession = Session.getActiveSession();
        if (mSession != null && mCallback != null) {
            mSession.addCallback(mCallback);
        }
    }

    public void onPause() {
        if (mSession != null && mCallback != null) {
            mSession.removeCallback(mCallback);
        }
        mSession = null;
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
