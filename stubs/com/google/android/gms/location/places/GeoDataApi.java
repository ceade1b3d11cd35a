// Stand-in for Google Play services' GeoDataApi (written for this app, not Google's code).
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Place search on the device's android.location.Geocoder. A place id is the index of a result
 * and the query that found it ("2:main street"), so looking the id up geocodes the query again
 * and takes the same result.
 */
public final class GeoDataApi {

    private static final int MAX_RESULTS = 5;

    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NETWORK_ERROR = 7;
    private static final int STATUS_ERROR = 13;

    GeoDataApi() {
    }

    public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, final String placeId) {
        return new ImmediateResult<>(() -> findPlace(client.getContext(), placeId));
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            final GoogleApiClient client, final String query) {
        return new ImmediateResult<>(() -> predict(client.getContext(), query));
    }

    private static PlaceBuffer findPlace(Context context, String placeId) {
        int separator = placeId == null ? -1 : placeId.indexOf(':');
        if (separator <= 0) {
            return failure(STATUS_ERROR);
        }
        int index;
        try {
            index = Integer.parseInt(placeId.substring(0, separator));
        } catch (NumberFormatException e) {
            return failure(STATUS_ERROR);
        }
        String query = placeId.substring(separator + 1);
        List<Address> addresses;
        try {
            addresses = geocode(context, query);
        } catch (IOException e) {
            return failure(STATUS_NETWORK_ERROR);
        }
        if (index < 0 || index >= addresses.size()) {
            return failure(STATUS_ERROR);
        }
        Address address = addresses.get(index);
        Place place = new Place(types(address), name(address, query),
                new LatLng(address.getLatitude(), address.getLongitude()));
        return new PlaceBuffer(new Status(STATUS_SUCCESS), Collections.singletonList(place));
    }

    private static AutocompletePredictionBuffer predict(Context context, String query) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        try {
            List<Address> addresses = geocode(context, query);
            for (int i = 0; i < addresses.size(); i++) {
                predictions.add(new AutocompletePrediction(i + ":" + query,
                        fullText(addresses.get(i), query)));
            }
        } catch (IOException e) {
            // A geocoder failure gives just an empty buffer, which has no status in this stub,
            // unlike Play services, whose Result buffers report the failure through getStatus.
            predictions.clear();
        }
        return new AutocompletePredictionBuffer(predictions);
    }

    @SuppressWarnings("deprecation") // the synchronous form, which await needs
    private static List<Address> geocode(Context context, String query) throws IOException {
        if (query == null || query.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Address> addresses = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
        return addresses == null ? Collections.<Address>emptyList() : addresses;
    }

    /** The address lines joined, or else the feature name, or else the query. */
    private static String fullText(Address address, String query) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (isSet(line)) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(line);
            }
        }
        if (text.length() > 0) {
            return text.toString();
        }
        return isSet(address.getFeatureName()) ? address.getFeatureName() : query;
    }

    /** The feature name, or else the first address line, or else the query. */
    private static String name(Address address, String query) {
        if (isSet(address.getFeatureName())) {
            return address.getFeatureName();
        }
        if (address.getMaxAddressLineIndex() >= 0 && isSet(address.getAddressLine(0))) {
            return address.getAddressLine(0);
        }
        return query;
    }

    /** The place type, from the most specific part of the address that is set. */
    private static List<Integer> types(Address address) {
        int type;
        if (isSet(address.getThoroughfare()) || isSet(address.getSubThoroughfare())) {
            type = Place.TYPE_STREET_ADDRESS;
        } else if (isSet(address.getLocality())) {
            type = Place.TYPE_LOCALITY;
        } else if (isSet(address.getAdminArea())) {
            type = Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_1;
        } else {
            type = Place.TYPE_COUNTRY;
        }
        return Collections.singletonList(type);
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty();
    }

    private static PlaceBuffer failure(int statusCode) {
        return new PlaceBuffer(new Status(statusCode), Collections.<Place>emptyList());
    }

    /** Works the result out on first demand, on the calling thread, and keeps it. */
    private static final class ImmediateResult<R extends Result> extends PendingResult<R> {

        private final Supplier<R> work;
        private R result;

        ImmediateResult(Supplier<R> work) {
            this.work = work;
        }

        @Override
        public synchronized R await() {
            if (result == null) {
                result = work.get();
            }
            return result;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            callback.onResult(await());
        }
    }
}
