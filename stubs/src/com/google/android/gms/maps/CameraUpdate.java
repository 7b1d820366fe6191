// Stand-in for Google Play services Maps (com.google.android.gms.maps.CameraUpdate).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: the bounds to frame and the padding around them, in pixels. */
public final class CameraUpdate {
    private final LatLngBounds mBounds;
    private final int mPadding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        mBounds = bounds;
        mPadding = padding;
    }

    /** Stand-in only: the framed bounds. */
    public LatLngBounds getBounds() {
        return mBounds;
    }

    /** Stand-in only: the padding in pixels. */
    public int getPadding() {
        return mPadding;
    }
}
