// Stand-in for Google Play services' MarkerOptions (written for this app, not Google's code).
package com.google.android.gms.maps.model;

/** What a new marker looks like and where it goes. Every setter returns this. */
public final class MarkerOptions {

    LatLng position;
    boolean draggable;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    /** Sets whether the marker can be dragged (after a long press on it). */
    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
