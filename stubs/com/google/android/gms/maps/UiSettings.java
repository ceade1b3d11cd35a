// Stand-in for Google Play services' UiSettings (written for this app, not Google's code).
package com.google.android.gms.maps;

/** Two on/off settings of the map's controls. The stand-in map has no such controls. */
public final class UiSettings {

    UiSettings() {
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }
}
