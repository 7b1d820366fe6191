// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphUser).
package com.facebook.model;

import android.os.Bundle;

/** A Graph user read from a bundle of its fields ("id", "name", "first_name", ...). */
public class GraphUser {
    private final Bundle mData;

    public GraphUser(Bundle data) {
        mData = data;
    }

    public String getId() {
        return mData.getString("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public String getFirstName() {
        return mData.getString("first_name");
    }

    public String getLastName() {
        return mData.getString("last_name");
    }

    public Object getProperty(String name) {
        return mData.get(name);
    }
}
