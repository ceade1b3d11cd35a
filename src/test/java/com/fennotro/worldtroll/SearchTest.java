/*
 * Drives the app's search through the toolbar's SearchView and checks where the camera of the
 * screen on show ends up. Each test first gives TestGeocoder the places a query should find, then
 * launches, and either submits the query with submit or types it and picks a suggestion. The
 * places are built so that one sets a street, one only a town and one neither, and the expected
 * zooms for them are 17, 12 and 5.
 */
package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Search by name and search suggestions, through the SearchView in the screen's menu. */
public class SearchTest extends AppTest {

    /** Opens the search field of the screen's menu, as a tap on its icon does. */
    private SearchView searchView() {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        return (SearchView) search.getActionView();
    }

    private void submit(String query) {
        // Submitting makes the SearchView start an ACTION_SEARCH activity, which Robolectric only
        // records, so the intent is taken from the application's shadow and handed on with
        // deliver; the action check fails the test if some other activity was started instead.
        searchView().setQuery(query, true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        deliver(search);
    }

    /**
     * The target must match to within 1e-6 degrees, while the zoom must be exactly equal, as its
     * delta is 0.
     */
    private static void assertCamera(BaseMapActivity screen, double lat, double lng, float zoom) {
        CameraPosition camera = screen.map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-6);
        assertEquals(lng, camera.target.longitude, 1e-6);
        assertEquals(zoom, camera.zoom, 0f);
    }

    @Test
    public void aStreetSubmittedOnPinpointShowsAtZoom17() {
        // The key must be the query exactly as submitted, since TestGeocoder looks it up as a map
        // key.
        TestGeocoder.PLACES_BY_NAME.put("main street",
                List.of(TestGeocoder.place(40.1, -3.2, "1 Main Street", "Main Street", "Town", "Region")));
        launch();
        submit("main street");
        assertCamera(PinpointFragment.getInstance(), 40.1, -3.2, 17);
    }

    @Test
    public void aTownSubmittedOnNavigationShowsAtZoom12() {
        TestGeocoder.PLACES_BY_NAME.put("paris",
                List.of(TestGeocoder.place(48.85, 2.35, "Paris", null, "Paris", "Ile-de-France")));
        launch();
        chooseInDrawer(R.id.nav_navigaton);
        submit("paris");
        assertCamera(NavigationFragment.getInstance(), 48.85, 2.35, 12);
        assertFalse("the hidden Pinpoint screen pins nothing", serviceRunning());
    }

    @Test
    public void navigationFirstShownAfterASearchOnPinpointStillMakesARoute() {
        TestGeocoder.PLACES_BY_NAME.put("colosseum",
                List.of(TestGeocoder.place(41.8902, 12.4922, "Colosseum", "Piazza del Colosseo", "Rome", "Lazio")));
        launch();
        // The search happens before the Navigation screen has ever been shown; two taps 0.01
        // degrees of longitude apart must still give a route whose gps report lies at the first
        // tap, within 1e-4 degrees.
        submit("colosseum");
        chooseInDrawer(R.id.nav_navigaton);
        NavigationFragment navigation = NavigationFragment.getInstance();
        tapMapAt(navigation, new LatLng(1, 1));
        tapMapAt(navigation, new LatLng(1, 1.01));
        activity.findViewById(R.id.fab_navigate).performClick();
        settle();
        assertReports("gps", 1, 1, 1e-4);
    }

    @Test
    public void aQueryWithoutResultShowsNotFound() {
        launch();
        // No place was put under this query, so TestGeocoder answers with an empty list.
        submit("nowhere");
        assertEquals("Not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedTextListsPlacesAndChoosingOneShowsIt() throws Exception {
        TestGeocoder.PLACES_BY_NAME.put("spain", List.of(TestGeocoder.place(40.4, -3.7, "Spain", null, null, null)));
        launch();
        // Robolectric adds the window without telling it that it is visible; suggestions need that
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        settle();
        SearchView searchView = searchView();
        // Passing false only types the text, which asks for suggestions instead of submitting.
        searchView.setQuery("spain", false);
        CursorAdapter suggestions = searchView.getSuggestionsAdapter();
        // The rows arrive after setQuery has returned, so the loop runs the main looper's pending
        // work and sleeps 20 ms between checks for at most 5 seconds; on timeout the count check
        // below fails instead of the test hanging.
        for (long end = System.currentTimeMillis() + 5000; suggestions.getCount() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, suggestions.getCount());
        Cursor row = (Cursor) suggestions.getItem(0);
        assertEquals("Spain", row.getString(row.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        SearchView.SearchAutoComplete text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Calls the suggestion list's click listener directly with position 0, as a tap on the
        // first row would, passing no views.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        // This place sets no street, town or region, and the expected zoom for it is 5.
        assertCamera(PinpointFragment.getInstance(), 40.4, -3.7, 5);
    }
}
