// Stand-in for Google Play services' MobileAds (written for this app, not Google's code).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /** Does nothing: there is no ad service to set up. */
    public static void initialize(Context context, String appId) {
    }
}
