// Stand-in for Google Play services' Api (written for this app, not Google's code).
package com.google.android.gms.common.api;

/** An API that a GoogleApiClient is built with. */
public final class Api {
}
