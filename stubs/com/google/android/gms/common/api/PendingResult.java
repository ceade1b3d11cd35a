// Stand-in for Google Play services' PendingResult (written for this app, not Google's code).
package com.google.android.gms.common.api;

/** The result of an API call, delivered to a callback or returned by await. */
public abstract class PendingResult<R extends Result> {

    /** Blocks until the result is there and returns it. */
    public abstract R await();

    /** Delivers the result to callback, in the stand-in at once on the calling thread. */
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
