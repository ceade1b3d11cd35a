/*
 * Tests the navigation screen. Taps on the map place lettered markers, and the navigate button
 * starts a route that the gps provider reports along over the stored time span. The loop, dragging
 * a marker off, the time span dialog and routes sent by other apps through an intent are also
 * checked. Each test opens the app through AppTest helpers and changes preferences or the map. It
 * then lets app time pass with waitFor and compares the reported positions and stored preferences.
 */
package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fennotro.worldtroll.h.HistoryManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Driving a route of lettered points, the loop, the time span, routes from other apps. */
public class NavigationTest extends AppTest {

    /**
     * Launches the app and switches to navigation through the drawer. It returns the fragment from
     * its static getInstance, so tests can read markers, terminals and currentPolyline.
     */
    private NavigationFragment openNavigation() {
        launch();
        chooseInDrawer(R.id.nav_navigaton);
        assertEquals("Navigation", activity.getTitle().toString());
        return NavigationFragment.getInstance();
    }

    /**
     * Joins the marker titles in list order, so three markers give "ABC".
     */
    private static String labels(NavigationFragment navigation) {
        StringBuilder labels = new StringBuilder();
        for (Marker marker : navigation.markers) {
            labels.append(marker.getTitle());
        }
        return labels.toString();
    }

    @Test
    public void routeMovesFromAToCWithinTheTimeSpanAndDrawsItsPolyline() throws Exception {
        NavigationFragment navigation = openNavigation();
        // The span is stored before the route starts. With it set to 1, the checks below expect B
        // at 30 s and C by 61 s, so the span is shared out over both legs.
        prefs().edit().putLong(app.getString(R.string.edtxt_time_span), 1).commit();
        // The geocoder stub answers with this place for the start point, and it becomes "from" in
        // the saved route's description.
        TestGeocoder.PLACES_NEARBY.add(TestGeocoder.place(0, 0, "Gulf of Guinea", null, null, null));
        tapMapAt(navigation, new LatLng(0, 0));
        tapMapAt(navigation, new LatLng(0, 0.01));
        tapMapAt(navigation, new LatLng(0, 0.02));
        assertEquals("ABC", labels(navigation));

        activity.findViewById(R.id.fab_navigate).performClick();
        settle();
        assertTrue(prefs().getBoolean("KEY_PREFS_IS_NAVIGATING", false));
        // The polyline runs through all three terminals, so its point count matches them.
        assertEquals(3, navigation.currentPolyline.getPoints().size());
        assertReports("gps", 0, 0, 1e-4);
        waitFor(Duration.ofSeconds(30));
        assertReports("gps", 0, 0.01, 1e-4);
        // 31 s rather than 30 leaves a second of slack, so the route has surely ended before the
        // navigating flag is read.
        waitFor(Duration.ofSeconds(31));
        assertReports("gps", 0, 0.02, 1e-4);
        assertFalse(prefs().getBoolean("KEY_PREFS_IS_NAVIGATING", true));
        // Waits until history type 1, which holds routes, has one entry.
        waitForHistory(1, 1);
        assertEquals(1, HistoryManager.getInstance(app).getHistory(1).size());
        HistoryManager.HistoryEntry route = (HistoryManager.HistoryEntry) HistoryManager.getInstance(app).getHistory(1).get(0);
        // The route description is JSON, and its "from" name is trimmed before it is compared.
        assertEquals("Gulf of Guinea", new JSONObject(route.description).getString("from").trim());
    }

    @Test
    public void loopBringsTheRouteBackToItsStartAndDrivesItAgain() throws Exception {
        NavigationFragment navigation = openNavigation();
        prefs().edit().putLong(app.getString(R.string.edtxt_time_span), 1).commit();
        View loop = activity.findViewById(R.id.btn_loop);
        // The loop button selects itself and also stores KEY_LOOP before any point is placed.
        loop.performClick();
        assertTrue(loop.isSelected());
        assertTrue(prefs().getBoolean("KEY_LOOP", false));
        tapMapAt(navigation, new LatLng(0, 0));
        tapMapAt(navigation, new LatLng(0, 0.01));
        activity.findViewById(R.id.fab_navigate).performClick();
        settle();
        // With the loop on, the route reaches B after 30 s and is back at A after 30 more. After
        // 15 s more it is halfway to B at 0.005, still navigating.
        waitFor(Duration.ofSeconds(30));
        assertReports("gps", 0, 0.01, 1e-4);
        waitFor(Duration.ofSeconds(30));
        assertReports("gps", 0, 0, 1e-4);
        waitFor(Duration.ofSeconds(15));
        assertReports("gps", 0, 0.005, 1e-4);
        assertTrue(prefs().getBoolean("KEY_PREFS_IS_NAVIGATING", false));

        // A second press stops navigation. Terminals stay at the two placed points, while the
        // stored navigation data holds three entries, one more than the terminals.
        activity.findViewById(R.id.fab_navigate).performClick();
        settle();
        assertEquals(2, navigation.terminals.size());
        assertEquals(3, new JSONArray(prefs().getString("KEY_PREFS_NAVIGATION_DATA", null)).length());
    }

    @Test
    public void fewerThanTwoPointsShowAToast() {
        NavigationFragment navigation = openNavigation();
        // One point is one short of the two a route needs, so the toast appears and no service
        // starts.
        tapMapAt(navigation, new LatLng(3, 3));
        activity.findViewById(R.id.fab_navigate).performClick();
        settle();
        assertEquals("There should be at least two terminal points for navigation!", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceRunning());
    }

    @Test
    public void draggingAMarkerRemovesItAndRelabelsTheRest() {
        NavigationFragment navigation = openNavigation();
        tapMapAt(navigation, new LatLng(0, 0));
        tapMapAt(navigation, new LatLng(0, 0.01));
        tapMapAt(navigation, new LatLng(0, 0.02));
        // Tapping B's position again hits the existing marker, so no fourth marker is added.
        tapMapAt(navigation, new LatLng(0, 0.01));
        assertEquals("the tap on B is a marker click", "ABC", labels(navigation));

        View map = mapView(navigation);
        // The touch goes down at the centre of the map view and is held one second as a long
        // press. It then moves 40 pixels right and lifts, which drags a marker off the route.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, x + 40, y, 0));
        settle();
        // Dropping B removes it, and the former C is relabelled B and keeps its longitude of 0.02.
        assertEquals("AB", labels(navigation));
        assertEquals(0.02, navigation.markers.get(1).getPosition().longitude, 1e-6);
        assertEquals(2, navigation.terminals.size());
    }

    @Test
    public void timeSpanIsStoredAndAnEmptyFieldShowsItsToast() {
        openNavigation();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The schedule action opens the time span dialog. Confirming it with the field empty shows
        // the wrong-span toast and stores no span at all.
        toolbar.getMenu().performIdentifierAction(R.id.action_schedule, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.txt_toast_timespan_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(app.getString(R.string.edtxt_time_span)));

        toolbar.getMenu().performIdentifierAction(R.id.action_schedule, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtxt_timespan)).setText("7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(7, prefs().getLong(app.getString(R.string.edtxt_time_span), 0));

        toolbar.getMenu().performIdentifierAction(R.id.action_schedule, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtxt_timespan)).setText("99999999999999999999");
        // Clears the toasts, so the check below sees a toast from this click and not the earlier
        // one with the same text.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(app.getString(R.string.txt_toast_timespan_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(7, prefs().getLong(app.getString(R.string.edtxt_time_span), 0));
    }

    @Test
    public void otherAppsOpenNavigationAndDriveTheirRouteOnThroughScreenSwitches() {
        // TERMINALS is a JSON array of lat/lng objects. DURATION is a long, and the checks below
        // show it is stored as the time span and the route starts at once.
        launch(new Intent("FROM_3RD_APP_NAVI")
                .putExtra("TERMINALS", "[{\"lat\":10,\"lng\":20},{\"lat\":10.01,\"lng\":20}]")
                .putExtra("DURATION", 2L));
        NavigationFragment navigation = NavigationFragment.getInstance();
        assertEquals("Navigation", activity.getTitle().toString());
        assertEquals("AB", labels(navigation));
        assertEquals(2, prefs().getLong(app.getString(R.string.edtxt_time_span), 0));
        assertNotNull(navigation.currentPolyline);
        assertReports("gps", 10, 20, 1e-4);
        // With a span of 2 over a single leg, the gps report after 60 s is at the midpoint,
        // 10.005.
        waitFor(Duration.ofSeconds(60));
        assertReports("gps", 10.005, 20, 1e-4);
        // Switching screens and back, and later a full stop and restart of the activity, leave the
        // report within 1e-4 of 10.005, so the route neither restarts nor jumps.
        chooseInDrawer(R.id.nav_pinpoint);
        chooseInDrawer(R.id.nav_navigaton);
        waitFor(Duration.ofSeconds(1));
        assertReports("gps", 10.005, 20, 1e-4);
        controller.pause().stop().restart().start().resume();
        settle();
        assertReports("gps", 10.005, 20, 1e-4);
        // 61 more seconds carry the route to B at 10.01.
        waitFor(Duration.ofSeconds(61));
        assertReports("gps", 10.01, 20, 1e-4);
    }
}
