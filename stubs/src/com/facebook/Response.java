// Stand-in for the Facebook Android SDK 3 (com.facebook.Response).
package com.facebook;

/** The reply of a stand-in Graph request; it carries nothing beyond the user handed over. */
public class Response {
    Response() {
    }
}
