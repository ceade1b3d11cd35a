// Stand-in for Google Play services' GoogleApiClient (written for this app, not Google's code).
package com.google.android.gms.common.api;

import android.content.Context;

/** A connection to the APIs it was built with. The stand-in APIs run on this device. */
public final class GoogleApiClient {

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The application context the client was built with (the Places stand-in uses it). */
    public Context getContext() {
        return context;
    }

    /** Connects. */
    public void connect() {
        connected = true;
    }

    /** Disconnects. */
    public void disconnect() {
        connected = false;
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            Context appContext = context.getApplicationContext();
            return new GoogleApiClient(appContext != null ? appContext : context);
        }
    }
}
