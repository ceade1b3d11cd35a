// Stand-in for Google Play services' Polyline (written for this app, not Google's code).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** A line on a map through a fixed list of points. The map view draws it. */
public final class Polyline {

    private final List<LatLng> points;
    private final Consumer<Polyline> remover;
    private boolean removed;

    /** Used by GoogleMap.addPolyline; remover takes the line off the map. */
    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        this.points = new ArrayList<>(options.getPoints());
        this.remover = remover;
    }

    /** Removes the polyline from the map. */
    public void remove() {
        if (!removed) {
            removed = true;
            remover.accept(this);
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
