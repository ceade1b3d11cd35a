// Stand-in for Google Play services' Status (written for this app, not Google's code).
package com.google.android.gms.common.api;

/** The outcome of an API call: a status code, success when it is 0 or less. */
public final class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Whether the call succeeded. */
    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
