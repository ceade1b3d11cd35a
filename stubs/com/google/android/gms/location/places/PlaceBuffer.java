// Stand-in for Google Play services' PlaceBuffer (written for this app, not Google's code).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/** The places a GeoDataApi call found, with the call's status. */
public final class PlaceBuffer implements Result {

    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    /** The status of the call. */
    public Status getStatus() {
        return status;
    }

    public Place get(int index) {
        return places.get(index);
    }

    /** Releases the buffer; it is empty afterwards. */
    public void release() {
        places.clear();
    }
}
