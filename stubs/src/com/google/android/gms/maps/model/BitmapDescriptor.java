// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.BitmapDescriptor).
package com.google.android.gms.maps.model;

/** A marker icon: the default pin in one hue (degrees). */
public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    /** Stand-in only: the pin's hue in degrees. */
    public float getHue() {
        return mHue;
    }
}
