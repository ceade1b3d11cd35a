// Stand-in for Google Play services' Place (written for this app, not Google's code).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A place found by GeoDataApi. */
public final class Place {

    public static final int TYPE_ADMINISTRATIVE_AREA_LEVEL_1 = 1001;
    public static final int TYPE_ADMINISTRATIVE_AREA_LEVEL_2 = 1002;
    public static final int TYPE_ADMINISTRATIVE_AREA_LEVEL_3 = 1003;
    public static final int TYPE_COUNTRY = 1005;
    public static final int TYPE_LOCALITY = 1009;
    public static final int TYPE_STREET_ADDRESS = 1021;

    private final List<Integer> types;
    private final CharSequence name;
    private final LatLng position;

    Place(List<Integer> types, CharSequence name, LatLng position) {
        this.types = Collections.unmodifiableList(new ArrayList<>(types));
        this.name = name;
        this.position = position;
    }

    /** The place types, e.g. TYPE_COUNTRY or TYPE_STREET_ADDRESS. */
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
