// Stand-in for the Facebook Android SDK 3 (com.facebook.Session).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A sign-in session. Opening it starts the login screen (action {@link #ACTION_LOGIN}) for result;
 * the host answers with RESULT_OK and an "access_token" extra to open it, anything else closes it.
 * Status callbacks run at once, on every state change.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    /** Stand-in only: the login screen's intent action. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** Stand-in only: the login result's token extra. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static Session sActiveSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Where the login screen is started from, and the permissions it asks for. */
    public static final class OpenRequest {
        private final Activity mActivity;
        private final Fragment mFragment;
        private List<String> mPermissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
            mActivity = activity;
            mFragment = null;
        }

        public OpenRequest(Fragment fragment) {
            mActivity = null;
            mFragment = fragment;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = new ArrayList<>(permissions);
            return this;
        }

        void startLogin() {
            Intent intent = new Intent(ACTION_LOGIN);
            intent.putStringArrayListExtra("permissions", new ArrayList<>(mPermissions));
            if (mFragment != null) {
                mFragment.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
            } else {
                mActivity.startActivityForResult(intent, DEFAULT_AUTHORIZE_ACTIVITY_CODE);
            }
        }
    }

    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private List<String> mRequestedPermissions = Collections.emptyList();
    private final List<String> mPermissions = new ArrayList<>();
    private String mAccessToken;
    private Bundle mLoginExtras;

    /**
     * The context is ignored in this stub, while the SDK's Session reads the application id and
     * its token cache from it.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        return openActive(activity, new OpenRequest(activity), allowLoginUI, callback);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        return openActive(activity, new OpenRequest(activity).setPermissions(permissions), allowLoginUI, callback);
    }

    public static Session openActiveSession(Context context, Fragment fragment,
            boolean allowLoginUI, StatusCallback callback) {
        return openActive(context, new OpenRequest(fragment), allowLoginUI, callback);
    }

    public static Session openActiveSession(Context context, Fragment fragment,
            boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        return openActive(context, new OpenRequest(fragment).setPermissions(permissions), allowLoginUI, callback);
    }

    private static Session openActive(Context context, OpenRequest request, boolean allowLoginUI,
            StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        if (callback != null) {
            session.addCallback(callback);
        }
        // Without the login UI this stub returns the session unopened but already set active. The
        // SDK instead opens it from a cached token when one is stored, and otherwise returns null
        // without making it active.
        if (allowLoginUI) {
            session.openForRead(request);
        }
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        mRequestedPermissions = request.mPermissions;
        setState(SessionState.OPENING);
        request.startLogin();
    }

    /** Takes the login screen's result; returns false for any other request. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mState != SessionState.OPENING) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            mAccessToken = token;
            mLoginExtras = data.getExtras();
            // The public profile always comes with a login.
            mPermissions.add("public_profile");
            mPermissions.addAll(mRequestedPermissions);
            setState(SessionState.OPENED);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED);
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mLoginExtras = null;
        mPermissions.clear();
        if (!mState.isClosed()) {
            setState(SessionState.CLOSED);
        }
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isPermissionGranted(String permission) {
        return mPermissions.contains(permission);
    }

    /** The extras the login screen returned, or null: the source of the Graph user. */
    Bundle getLoginExtras() {
        return mLoginExtras;
    }

    private void setState(SessionState state) {
        if (state == mState) {
            return;
        }
        mState = state;
        for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }
}
