// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model;

/** A marker on the stand-in map; it shows what its options said. Equal only to itself. */
public final class Marker {
    private final MarkerOptions mOptions;

    /** Stand-in only: GoogleMap.addMarker makes markers. */
    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }
}
