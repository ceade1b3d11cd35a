/*
 * Robolectric shadow that makes every Geocoder answer from two static collections the tests fill:
 * name lookups from PLACES_BY_NAME, coordinate lookups from PLACES_NEARBY. Each answer is a new
 * list of at most maxResults entries, and isPresent always says true.
 */
package com.fennotro.worldtroll;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Answers every Geocoder of the app from the places that a test gives it, as a geocoder would. */
@Implements(Geocoder.class)
public class TestGeocoder {

    /**
     * Keys are matched exactly, case included; an absent name gives an empty list.
     */
    static final Map<String, List<Address>> PLACES_BY_NAME = new HashMap<>();
    /**
     * Returned for any coordinates alike, in list order.
     */
    static final List<Address> PLACES_NEARBY = new ArrayList<>();

    static Address place(double lat, double lng, String line, String thoroughfare, String locality,
                         String adminArea) {
        Address address = new Address(Locale.US);
        address.setLatitude(lat);
        address.setLongitude(lng);
        address.setAddressLine(0, line);
        address.setThoroughfare(thoroughfare);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        address.setCountryName("Country");
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Copies the first entries, e.g. 2 places with maxResults 5 give both, so a caller that
        // changes the list leaves the shared one alone.
        return new ArrayList<>(PLACES_NEARBY.subList(0, Math.min(maxResults, PLACES_NEARBY.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = PLACES_BY_NAME.getOrDefault(locationName, new ArrayList<>());
        return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
    }
}
