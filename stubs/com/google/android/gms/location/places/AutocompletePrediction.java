// Stand-in for Google Play services' AutocompletePrediction (written for this app, not Google's code).
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

/** One suggestion for a search query. Its place id resolves with GeoDataApi.getPlaceById. */
public final class AutocompletePrediction {

    private final String placeId;
    private final String fullText;
    private final String query;

    AutocompletePrediction(String placeId, String fullText, String query) {
        this.placeId = placeId;
        this.fullText = fullText;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    /** The full description; with a style, every match of the query in it gets that style. */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        if (matchStyle == null) {
            return fullText;
        }
        SpannableString text = new SpannableString(fullText);
        String match = query.trim();
        if (match.isEmpty()) {
            return text;
        }
        int start = 0;
        while (start + match.length() <= fullText.length()) {
            if (fullText.regionMatches(true, start, match, 0, match.length())) {
                text.setSpan(CharacterStyle.wrap(matchStyle), start, start + match.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += match.length();
            } else {
                start++;
            }
        }
        return text;
    }
}
