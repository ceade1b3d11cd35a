// Stand-in for Google Play services' Result (written for this app, not Google's code).
package com.google.android.gms.common.api;

/** What a PendingResult delivers. */
public interface Result {
}
