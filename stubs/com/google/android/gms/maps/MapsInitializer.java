// Stand-in for Google Play services' MapsInitializer (written for this app, not Google's code).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** The stand-in map needs no set-up; returns 0 (success). */
    public static int initialize(Context context) {
        return 0;
    }
}
