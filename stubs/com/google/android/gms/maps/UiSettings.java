// Stand-in for Google Play services' UiSettings (written for this app, not Google's code).
package com.google.android.gms.maps;

/** Two on/off settings of the map's controls. The stand-in map only stores them. */
public final class UiSettings {

    private boolean settingA;
    private boolean settingB;

    UiSettings() {
    }

    public void a(boolean enabled) {
        settingA = enabled;
    }

    public void b(boolean enabled) {
        settingB = enabled;
    }
}
