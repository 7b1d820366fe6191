// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState).
package com.facebook;

/** The states a stand-in Session goes through. */
public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
