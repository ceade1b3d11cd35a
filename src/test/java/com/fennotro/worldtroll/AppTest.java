package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fennotro.worldtroll.h.HistoryManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as Android would: MainActivity from the launcher intent, with location
 * permissions granted and this app chosen as the mock location app; started services are handed
 * to Robolectric, one instance a service class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestGeocoder.class, TestLocationManager.class, TestSearchManager.class})
public abstract class AppTest {

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected LocationManager locationManager;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void setUpDevice() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        setMockLocationAllowed(true);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TestGeocoder.PLACES_BY_NAME.clear();
        TestGeocoder.PLACES_NEARBY.clear();
    }

    @After
    public void tearDownApp() throws Exception {
        resetSingletons();
    }

    /** The app's screens and history are process-wide singletons; each test starts a new process. */
    protected static void resetSingletons() throws Exception {
        for (Class<?> cls : new Class<?>[]{PinpointFragment.class, NavigationFragment.class, HistoryManager.class}) {
            java.lang.reflect.Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    protected void setMockLocationAllowed(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    protected static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected MainActivity launch() {
        return launch(launcherIntent());
    }

    protected MainActivity launch(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Hands a new intent to the running singleTop MainActivity, as Android does: pause, new intent, resume. */
    protected void deliver(Intent intent) {
        controller.pause().newIntent(intent).resume();
        settle();
    }

    /** Runs what is due on the main thread and hands each started service its command. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(cls), intent).create();
                services.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(cls);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected boolean serviceRunning() {
        return !services.isEmpty();
    }

    /** Lets time pass on the main thread, as the device's clock would. */
    protected void waitFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** Waits for the app's background thread that writes the history. */
    protected void waitForHistory(int type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (HistoryManager.getInstance(app).getHistory(type).size() < count
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
    }

    protected NavigationView drawer() {
        return activity.findViewById(R.id.nav_view);
    }

    /** Chooses a drawer item as a user's tap on it would. */
    protected void chooseInDrawer(int itemId) {
        drawer().getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    protected View mapView(Fragment screen) {
        return screen.getChildFragmentManager().findFragmentById(R.id.fg_map).getView();
    }

    /** Moves the map there and taps the map's centre, which is that place. */
    protected void tapMapAt(BaseMapActivity screen, LatLng place) {
        screen.map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        settle();
        View map = mapView(screen);
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(Duration.ofMillis(500));
    }

    protected static View findViewWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected Location reported(String provider) {
        return locationManager.getLastKnownLocation(provider);
    }

    protected void assertReports(String provider, double lat, double lng, double delta) {
        Location location = reported(provider);
        assertNotNull(provider, location);
        assertEquals(provider, lat, location.getLatitude(), delta);
        assertEquals(provider, lng, location.getLongitude(), delta);
    }
}
