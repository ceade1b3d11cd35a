/*
 * Tests the pinpoint screen, where a map tap makes the gps, network and fused providers report
 * that place again and again until stopped. The tests cover the mock location dialog, running as a
 * system app, and manual per-provider values and delays. They also cover which providers a new run
 * creates, the clear action, data sent by other apps, and the game mode joystick. Preferences are
 * written first and take effect when the activity gets its result back from the settings screen
 * through backFromSettings.
 */
package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.fennotro.worldtroll.h.HistoryManager;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** Pinning a place: what the providers report, manual mode, stopping, other apps. */
public class PinpointTest extends AppTest {

    /**
     * The three provider names the tests check, in this order.
     */
    private static final String[] PROVIDERS = {"gps", "network", "fused"};

    /**
     * Finds the joystick among the views added to the window manager by looking for its up button.
     * Null means no joystick is shown.
     */
    private View joystick() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.btn_joystick_up) != null) {
                return view;
            }
        }
        return null;
    }

    private Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the settings and comes back from them. */
    private void backFromSettings() {
        // Takes the intent the settings action started and hands back RESULT_OK for it. That is
        // the point where the tests below expect new preferences to apply.
        optionsMenu().performIdentifierAction(R.id.action_settings, 0);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        settle();
    }

    @Test
    public void tapMakesEveryProviderReportThePointAgainAfterTheDelayAndAddsARecentEntry() throws Exception {
        launch();
        tapMapAt(PinpointFragment.getInstance(), new LatLng(35.68, 139.76));
        for (String provider : PROVIDERS) {
            assertReports(provider, 35.68, 139.76, 1e-6);
        }
        // Elapsed realtime of the first report. A larger value one second later shows the report
        // was sent again, not just left in place.
        long first = reported("gps").getElapsedRealtimeNanos();
        waitFor(Duration.ofSeconds(1));
        assertTrue(reported("gps").getElapsedRealtimeNanos() > first);
        assertReports("gps", 35.68, 139.76, 1e-6);

        // History type 0 holds places, and their data is "lat,lng" text, so its first field is the
        // latitude.
        waitForHistory(0, 1);
        HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) HistoryManager.getInstance(app).getHistory(0).get(0);
        assertEquals(35.68, Double.parseDouble(entry.data.split(",")[0]), 1e-6);
    }

    @Test
    public void withoutMockLocationsTheDialogLeadsToTheDeveloperSettingsAndFakingStartsOnReturn() {
        // With mock locations refused and developer options on, the tap starts nothing and a
        // dialog offers the developer settings.
        setMockLocationAllowed(false);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        launch();
        tapMapAt(PinpointFragment.getInstance(), new LatLng(1, 2));
        assertFalse(serviceRunning());
        assertNull(reported("fused"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.allow_mock_disabled), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.allow_mock_not_granted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Allowing mock locations, then pausing and resuming the activity, is enough for the
        // earlier tap to be reported.
        setMockLocationAllowed(true);
        controller.pause().resume();
        settle();
        assertReports("fused", 1, 2, 1e-6);
    }

    @Test
    public void asASystemAppTheSuperModeServiceReportsWithoutTheMockMark() {
        // The system flag and the location provider permission make the drawer offer "User mode".
        // Reports then come without the mock mark, even with mock locations refused.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_LOCATION_PROVIDER);
        setMockLocationAllowed(false);
        launch();
        assertEquals("User mode", drawer().getMenu().findItem(R.id.nav_system_mode).getTitle().toString());
        tapMapAt(PinpointFragment.getInstance(), new LatLng(7, 8));
        assertReports("gps", 7, 8, 1e-6);
        assertFalse(reported("gps").isMock());
    }

    @Test
    public void manualModeReportsEachProvidersOwnValuesAtItsOwnDelay() {
        launch();
        // Values are space-separated "lat lng alt acc", and delays are stored as strings in
        // seconds. Here gps sends 10 20 at altitude 30 every 2 s, network sends every 5 s, and
        // fused is off.
        prefs().edit()
                .putBoolean(app.getString(R.string.cb_enable_fake_location_manually), true)
                .putBoolean(app.getString(R.string.cb_enable_fake_gps_data), true)
                .putString(app.getString(R.string.fake_gps_value), "10 20 30 5")
                .putString(app.getString(R.string.edtxt_fake_gps_delay), "2")
                .putBoolean(app.getString(R.string.cb_enable_fake_network_data), true)
                .putString(app.getString(R.string.fake_network_value), "11 21 0 50")
                .putString(app.getString(R.string.edtxt_fake_network_delay), "5")
                .putBoolean(app.getString(R.string.cb_enable_fake_fused_data), false)
                .commit();
        optionsMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        settle();

        assertReports("gps", 10, 20, 1e-6);
        assertEquals(30, reported("gps").getAltitude(), 1e-6);
        assertReports("network", 11, 21, 1e-6);
        assertNull(reported("fused"));
        long gps = reported("gps").getElapsedRealtimeNanos();
        long network = reported("network").getElapsedRealtimeNanos();
        waitFor(Duration.ofSeconds(2));
        assertTrue(reported("gps").getElapsedRealtimeNanos() > gps);
        // At 2 s the network report has not been sent again, since its delay is 5 s.
        assertEquals(network, reported("network").getElapsedRealtimeNanos());
        waitFor(Duration.ofSeconds(3));
        assertTrue(reported("network").getElapsedRealtimeNanos() > network);
        // The gps delay is set to a value too large for a long. After coming back from settings,
        // gps still reports again within one second.
        prefs().edit().putString(app.getString(R.string.edtxt_fake_gps_delay), "99999999999999999999").commit();
        backFromSettings();
        gps = reported("gps").getElapsedRealtimeNanos();
        waitFor(Duration.ofSeconds(1));
        assertTrue(reported("gps").getElapsedRealtimeNanos() > gps);
    }

    @Test
    public void aNewRunFakesOnlyItsOwnProviders() {
        launch();
        // The tap starts a run on all three providers. The manual run that follows fakes gps only,
        // and network and fused are removed from the location manager.
        tapMapAt(PinpointFragment.getInstance(), new LatLng(12, 13));
        prefs().edit()
                .putBoolean(app.getString(R.string.cb_enable_fake_location_manually), true)
                .putBoolean(app.getString(R.string.cb_enable_fake_gps_data), true)
                .putString(app.getString(R.string.fake_gps_value), "20 21 0 5")
                .putBoolean(app.getString(R.string.cb_enable_fake_network_data), false)
                .putBoolean(app.getString(R.string.cb_enable_fake_fused_data), false)
                .commit();
        backFromSettings();
        assertReports("gps", 20, 21, 1e-6);
        assertFalse(locationManager.getAllProviders().contains("network"));
        assertFalse(locationManager.getAllProviders().contains("fused"));
    }

    @Test
    public void locationModeLeavesOutTheProvidersItDoesNotUse() {
        launch();
        // Location mode 2 with all three providers enabled leaves network out. It keeps fused and
        // keeps gps at its default value.
        prefs().edit()
                .putBoolean(app.getString(R.string.cb_enable_fake_location_manually), true)
                .putString(app.getString(R.string.list_location_mode), "2")
                .putBoolean(app.getString(R.string.cb_enable_fake_gps_data), true)
                .putBoolean(app.getString(R.string.cb_enable_fake_network_data), true)
                .putBoolean(app.getString(R.string.cb_enable_fake_fused_data), true)
                .commit();
        backFromSettings();
        // default_gps uses the same space-separated form, so its first two fields are lat and lng.
        String[] gps = app.getString(R.string.default_gps).split(" ");
        assertReports("gps", Double.parseDouble(gps[0]), Double.parseDouble(gps[1]), 1e-6);
        assertNull("device only: no network", reported("network"));
        assertNotNull(reported("fused"));
    }

    @Test
    public void clearStopsTheReportingAndRemovesTheProviders() {
        launch();
        tapMapAt(PinpointFragment.getInstance(), new LatLng(5, 6));
        assertTrue(locationManager.getAllProviders().contains("fused"));
        // Clear stops the service, removes the providers and turns the stored fake location flag
        // off. It also removes the marker text from the map.
        optionsMenu().performIdentifierAction(R.id.action_clear, 0);
        settle();
        assertFalse(serviceRunning());
        assertFalse(locationManager.getAllProviders().contains("fused"));
        assertFalse(prefs().getBoolean(app.getString(R.string.cb_enable_fake_location), true));
        assertNull(findViewWithText(mapView(PinpointFragment.getInstance()), "Trust me, I'm here!"));
    }

    @Test
    public void otherAppsFakeThereWithDataAndStopWithClear() {
        // DATA is JSON with one object per provider, each holding lat, lng and acc.
        String data = "{\"GPS_LOCATION\":{\"lat\":1.5,\"lng\":2.5,\"acc\":5},"
                + "\"NETWORK_LOCATION\":{\"lat\":1.6,\"lng\":2.6,\"acc\":50},"
                + "\"FUSED_LOCATION\":{\"lat\":1.7,\"lng\":2.7,\"acc\":10}}";
        launch(new Intent("FROM_3RD_APP_PINPOINT").putExtra("DATA", data));
        assertReports("gps", 1.5, 2.5, 1e-6);
        assertReports("network", 1.6, 2.6, 1e-6);
        assertReports("fused", 1.7, 2.7, 1e-6);

        // The intent goes to the running activity, and CMD_CLEAR stops reporting as the clear
        // action does.
        deliver(new Intent("FROM_3RD_APP_PINPOINT").putExtra("CMD_CLEAR", true));
        assertFalse(serviceRunning());
        assertFalse(locationManager.getAllProviders().contains("fused"));
    }

    @Test
    public void gameModeShowsTheJoystickWhichMovesThePoint() {
        launch();
        tapMapAt(PinpointFragment.getInstance(), new LatLng(10, 10));
        // The joystick item stays hidden until game mode is on. Turning game mode on restarts the
        // service with the joystick shown.
        assertFalse(drawer().getMenu().findItem(R.id.nav_joystick).isVisible());
        chooseInDrawer(R.id.nav_game_mode);
        assertTrue(prefs().getBoolean("KEY_GAME_MODE", false));
        assertTrue(drawer().getMenu().findItem(R.id.nav_joystick).isVisible());

        View joystick = joystick();
        assertNotNull("the restarted service shows the joystick", joystick);
        joystick.findViewById(R.id.btn_joystick_up).performClick();
        // One press up raises the gps latitude by more than 0.00005 and leaves the longitude
        // unchanged. The fused report also moves off 10.
        assertTrue(reported("gps").getLatitude() > 10.00005);
        assertEquals(10, reported("gps").getLongitude(), 1e-9);
        assertNotEquals(10, reported("fused").getLatitude(), 1e-9);

        // Closing hides the joystick until the drawer item shows it again. Turning game mode off
        // hides it once more, but the drawer item can still bring it back.
        joystick.findViewById(R.id.btn_joystick_close).performClick();
        assertNull(joystick());
        chooseInDrawer(R.id.nav_joystick);
        assertNotNull(joystick());
        chooseInDrawer(R.id.nav_game_mode);
        assertNull("game mode off: the restarted service hides the joystick", joystick());
        chooseInDrawer(R.id.nav_joystick);
        assertNotNull(joystick());
    }
}
