// Stand-in for Google Play services' Places (written for this app, not Google's code).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

/** The Places APIs. Both keys below are added to the app's GoogleApiClient. */
public final class Places {

    public static final Api c = new Api();

    public static final Api d = new Api();

    public static final GeoDataApi GeoDataApi = new GeoDataApi();

    private Places() {
    }
}
