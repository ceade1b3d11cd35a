package com.fennotro.worldtroll;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

/**
 * Search suggestions (res/xml/searchable.xml): the places that match the typed text, each row
 * carrying its place id in suggest_intent_data_id.
 */
public class PlaceSuggestionProvider extends ContentProvider {

    private GoogleApiClient googleApiClient;

    @Override
    public boolean onCreate() {
        googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(Places.c).build();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        if (query == null || query.trim().length() == 0) {
            return cursor;
        }
        AutocompletePredictionBuffer predictions =
                Places.GeoDataApi.getAutocompletePredictions(googleApiClient, query).await();
        for (int i = 0; i < predictions.getCount(); i++) {
            AutocompletePrediction prediction = predictions.get(i);
            cursor.addRow(new Object[]{i, prediction.getFullText(null), prediction.getPlaceId()});
        }
        predictions.release();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
