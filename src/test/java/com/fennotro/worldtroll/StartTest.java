/*
 * Checks the launched app's first state and the drawer's controls: the Pinpoint screen with its
 * map and recent list, the map-type items, the back key with the drawer open, and the map's
 * my-location button. Each test starts the app with launch; the map-type test also destroys the
 * activity and launches again to see what is kept.
 */
package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import org.junit.Test;

/** The app's start: the Pinpoint screen and its map, the drawer, the map type, my location. */
public class StartTest extends AppTest {

    @Test
    public void opensOnPinpointWithItsMapAndRecentList() {
        launch();
        PinpointFragment pinpoint = PinpointFragment.getInstance();
        assertEquals("Pinpoint", activity.getTitle().toString());
        assertTrue(pinpoint.isVisible());
        assertNotNull("the map is ready", pinpoint.map);
        assertTrue(mapView(pinpoint).getWidth() > 0);
        assertNotNull(activity.findViewById(R.id.rv_recent));
        assertTrue(drawer().getMenu().findItem(R.id.nav_pinpoint).isChecked());
        assertFalse("not rooted here", drawer().getMenu().findItem(R.id.nav_system_mode).isEnabled());
        assertFalse("game mode is off", drawer().getMenu().findItem(R.id.nav_joystick).isVisible());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.fl_banner)).getChildCount());
    }

    @Test
    public void mapTypeItemsSwitchTheMapAndTheChoiceIsRemembered() throws Exception {
        launch();
        // The item of the current map type is the one disabled: at start it is func_map, and after
        // choosing terrain it is func_terrain, which enables func_map again.
        assertFalse(drawer().getMenu().findItem(R.id.func_map).isEnabled());
        chooseInDrawer(R.id.func_terrain);
        assertEquals(3, PinpointFragment.getInstance().map.getMapType());
        assertFalse(drawer().getMenu().findItem(R.id.func_terrain).isEnabled());
        assertTrue(drawer().getMenu().findItem(R.id.func_map).isEnabled());
        chooseInDrawer(R.id.func_satellite);
        assertEquals(4, PinpointFragment.getInstance().map.getMapType());

        // Tears the activity down fully and resets the singletons, so what the second launch shows
        // can only come from what the app stored; it must come back with the satellite item
        // disabled and map type 4.
        controller.pause().stop().destroy();
        resetSingletons();
        launch();
        assertFalse(drawer().getMenu().findItem(R.id.func_satellite).isEnabled());
        assertTrue(drawer().getMenu().findItem(R.id.func_terrain).isEnabled());
        assertEquals(4, PinpointFragment.getInstance().map.getMapType());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeItLeaves() {
        launch();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer at once, without animation, so the back press meets it fully open.
        drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Fifty rounds of 20 ms give the close about one second, and computeScroll moves the
        // drawer on in each round.
        for (int i = 0; i < 50; i++) {
            // nothing draws here: let the drawer's close animation run
            waitFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back must close the drawer and leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void myLocationButtonMovesTheCameraToTheLastKnownFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setTime(System.currentTimeMillis());
        launch();
        shadowOf(locationManager).simulateLocation(fix);
        PinpointFragment pinpoint = PinpointFragment.getInstance();
        // The map's own my-location button is found by its text inside the map view, not by an id.
        View button = findViewWithText(mapView(pinpoint), "My location");
        assertNotNull(button);
        button.performClick();
        settle();
        assertEquals(51.5, pinpoint.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-0.12, pinpoint.map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(17f, pinpoint.map.getCameraPosition().zoom, 0f);
    }
}
