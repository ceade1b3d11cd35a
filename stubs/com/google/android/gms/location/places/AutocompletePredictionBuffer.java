// Stand-in for Google Play services' AutocompletePredictionBuffer (written for this app, not Google's code).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.List;

/** The suggestions for a search query, best first. */
public final class AutocompletePredictionBuffer implements Result {

    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        this.predictions = new ArrayList<>(predictions);
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int index) {
        return predictions.get(index);
    }

    /** Releases the buffer; it is empty afterwards. */
    public void release() {
        predictions.clear();
    }
}
