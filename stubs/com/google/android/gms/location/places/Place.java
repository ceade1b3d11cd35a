// Stand-in for Google Play services' Place (written for this app, not Google's code).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A place found by GeoDataApi. */
public final class Place {

    private final List<Integer> types;
    private final CharSequence name;
    private final LatLng position;

    Place(List<Integer> types, CharSequence name, LatLng position) {
        this.types = Collections.unmodifiableList(new ArrayList<>(types));
        this.name = name;
        this.position = position;
    }

    /** The place types, e.g. 1005 for a country or 1021 for a street address. */
    public List<Integer> getPlaceTypes() {
        return types;
    }

    /** The name. */
    public CharSequence getName() {
        return name;
    }

    /** The position. */
    public LatLng getLatLng() {
        return position;
    }
}
