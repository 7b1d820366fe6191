// Stand-in for Google Play services Maps (com.google.android.gms.maps.MapsInitializer).
package com.google.android.gms.maps;

import android.content.Context;

/** Nothing to set up: the stand-in map needs no services. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
