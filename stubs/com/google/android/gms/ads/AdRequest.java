// Stand-in for Google Play services' AdRequest (written for this app, not Google's code).
package com.google.android.gms.ads;

/** A request for an ad, made with AdRequest.Builder. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
