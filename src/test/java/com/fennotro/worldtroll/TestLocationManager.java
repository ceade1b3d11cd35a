/*
 * Shadow that maps the LocationManager test-provider calls onto ShadowLocationManager's own
 * provider and location simulation.
 */
package com.fennotro.worldtroll;

import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;

/**
 * The device's test providers, which Robolectric's LocationManager lacks: a test provider is a
 * provider that reports the locations it is given.
 */
@Implements(LocationManager.class)
public class TestLocationManager extends ShadowLocationManager {

    /**
     * Only the three-argument form of API 31 and later is shadowed; the properties and tags are
     * ignored, and the provider starts disabled until setTestProviderEnabled turns it on.
     */
    @Implementation(minSdk = 31)
    protected void addTestProvider(String provider, ProviderProperties properties,
                                   Set<String> extraAttributionTags) {
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        // The location is handed to the shadow as coming from the named provider.
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        removeProvider(provider);
    }
}
