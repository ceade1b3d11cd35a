// Stand-in for Google Play services' AutocompletePrediction (written for this app, not Google's code).
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

/** One suggestion for a search query. Its place id resolves with GeoDataApi.getPlaceById. */
public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;

    AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The full description; the stand-in gives no style to the matches. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
