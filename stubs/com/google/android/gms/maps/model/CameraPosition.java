// Stand-in for Google Play services' CameraPosition (written for this app, not Google's code).
package com.google.android.gms.maps.model;

/** Where the map camera looks: the point at the centre of the view and the zoom level. */
public final class CameraPosition {

    /** The point at the centre of the map view. */
    public final LatLng target;

    /** The zoom level; the world is 256 * 2^zoom pixels wide. */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
