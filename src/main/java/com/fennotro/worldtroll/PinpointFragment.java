/*
 * Shows a map where the user picks one point and hands it to a background location service, which
 * reports it as the device position. A pick can come from a map tap, a marker drag, a search or
 * suggestion, the recent-history strip, onLocationReceived, or another app's intent. Each pick
 * sets pendingMove and calls moveCamera, which redraws the single draggable marker. It then writes
 * a JSON description to the "ITROLL_SETTINGS_PREF" preferences under KEY_PREFS_PINPOINT_DATA, and
 * startFakeService launches the chosen service with ACTION_PINPOINT. The service answers through
 * local broadcasts, which become toasts and map refreshes via the handler. Stopping goes through
 * handler message 1, which clears the stored flags and sends ACTION_CLEAR_FAKE_LOC to the service
 * class started last.
 */
package com.fennotro.worldtroll;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fennotro.worldtroll.h.HistoryManager;
import com.fennotro.worldtroll.location.FakeLocationService;
import com.fennotro.worldtroll.location.FakeLocationServiceSuperMode;

import app.net.MockLocationUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map, the host activity and the base camera and fake-location hooks are inherited from
 * BaseMapActivity. This class gets the map through onMapReady and overrides moveCamera to turn
 * camera moves into faked positions.
 */
public class PinpointFragment extends BaseMapActivity implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener {

    public static final String TAG = PinpointFragment.class.getSimpleName();

    /**
     * Created lazily and kept, so getInstance returns the same fragment object on every later
     * call.
     */
    private static PinpointFragment instance = null;
    private ViewGroup rootView;
    /**
     * Compared against the requested type in onMapTypeSelected, so setMapType runs only on a real
     * change; onMapReady reapplies it to each new map.
     */
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * At most one marker exists, because moveCamera removes the old one before adding another.
     * createFakeLocation and saveRecentLocation read its position, so they may only run after
     * moveCamera has placed it.
     */
    private Marker marker;
    /**
     * Set by every user pick just before moveCamera, and consumed there to place the marker and
     * start the service. It is cleared on pause and on stop, so a plain camera move never starts
     * faking.
     */
    private boolean pendingMove = false;
    private boolean hasLocationPermission = false;
    SearchView searchView;
    MenuItem searchItem;
    LocalBroadcastManager broadcastManager;
    /**
     * Turns service broadcasts into UI work: delayed toasts, marker removal when navigation starts
     * or ends, and map refreshes on location updates.
     */
    private BroadcastReceiver fakeLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is treated like one with no action and ignored.
            String action = intent == null ? null : intent.getAction();
            String toastMsg = null;
            int delay = 0;
            if (action != null) {
                if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_STARTED")) {
                    toastMsg = context.getString(R.string.txt_fake_process_started);
                    // The start toast is posted after 500 ms.
                    delay = 500;
                } else if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_ENDED")) {
                    toastMsg = context.getString(R.string.txt_fake_process_was_terminated);
                    // The end toast waits 8000 ms before the handler shows it.
                    delay = 8000;
                } else if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_STARTED")
                        || action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_ENDED")) {
                    // The pinpoint marker is removed when navigation starts or ends. The removal
                    // is posted to the UI thread because map objects must be touched there.
                    if (marker != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                marker.remove();
                            }
                        });
                    }
                } else if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_UPDATE_LOC")) {
                    // Remembered so moveToCurrentLocation centres on the faked point rather than
                    // the device's last fix.
                    fakeLocation = intent.getParcelableExtra("KEY_LOCATION");
                    //Refresh the map
                    handler.sendEmptyMessage(2);
                }
                // Toasts go through handler message 2, so showing one also re-requests the map,
                // and the delay postpones both.
                if (toastMsg != null) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = toastMsg;
                    handler.sendMessageDelayed(msg, delay);
                }
            }
        }
    };

    /**
     * The last position being faked, or null once stopped. saveFakeLocationData and
     * applyFakeLocationSettings set it to the most accurate of the candidate locations.
     */
    private Location fakeLocation = null;

    /**
     * Set when the user leaves for the system settings from the mock-location dialog; onResume
     * then retries startFakeService once.
     */
    private boolean pendingFakeStart = false;
    /**
     * True while the point comes from the settings screen or a third-party intent. moveCamera then
     * places the marker even without pendingMove and resets the flag on that first move.
     */
    private boolean manualMode = false;
    /**
     * Snapshot of the stored manual flag taken before the settings screen opens, so
     * onActivityResult can tell that manual mode was switched off there.
     */
    private boolean wasManualMode = false;

    /**
     * The service class started last, or null. It decides whether stopFakeProcess sends the clear
     * intent and whether applyFakeLocation restarts the service.
     */
    Class<?> serviceClass = null;
    /**
     * Message 1 stops faking and removes the marker. Message 2 shows msg.obj as a toast when
     * present and re-requests the map, which makes onMapReady run again.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The fragment may be detached; UI work is then skipped, but case 1 still calls
            // stopFakeProcess so the stored flags and the service are cleared.
            final Activity host = getActivity();
            switch (msg.what) {
                case 1: {
                    fakeLocation = null;
                    if (host != null && !host.isFinishing()) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (marker != null) {
                                    marker.remove();
                                }
                                Toast.makeText(host, "Fake process is terminating", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    stopFakeProcess();
                    break;
                }
                case 2: {
                    if (host != null && !host.isFinishing()) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (msg.obj != null) {
                                    Toast.makeText(host, (String) msg.obj, Toast.LENGTH_SHORT).show();
                                }
                                // getMapAsync with this fragment as callback reruns onMapReady,
                                // which reapplies the map type and listeners.
                                if(getChildFragmentManager() != null) {
                                    SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager().
                                            findFragmentById(R.id.fg_map));
                                    // Assumes the layout holds the map fragment under fg_map;
                                    // nothing checks the lookup result before use.
                                    mapFragment.getMapAsync(PinpointFragment.this);
                                }
                            }
                        });
                    }
                    break;
                }
            }
            return true;
        }
    });

    /**
     * Resets the stored state in one batch: fake location off, manual mode off, not navigating.
     * apply() writes asynchronously.
     */
    private void stopFakeProcess() {
        pendingMove = false;
        SharedPreferences sharedPrefs = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getString(R.string.cb_enable_fake_location), false);
        editor.putBoolean(getString(R.string.cb_enable_fake_location_manually), false);
        editor.putBoolean("KEY_PREFS_IS_NAVIGATING", false);
        editor.apply();

        // Only a service this fragment started is told to clear its location. serviceClass is then
        // nulled, so a second stop sends nothing.
        if (serviceClass != null) {
            Intent serviceIntent = new Intent(activity, serviceClass);
            serviceIntent.setAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_CLEAR_FAKE_LOC");
            activity.startService(serviceIntent);
            serviceClass = null;
        }
    }

    /**
     * Collapses the search action view, through the compat helper before Ice Cream Sandwich, then
     * iconifies the view and drops focus so the keyboard closes after a result is shown.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void clearSearchView() {
        if (searchItem != null) {
            if (!MockLocationUtils.hasIceCreamSandwich()) {
                MenuItemCompat.collapseActionView(searchItem);
            } else {
                searchItem.collapseActionView();
            }
        }
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.clearFocus();
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Clears both the field and the stored flag, so isManualModeEnabled and the settings screen
     * agree with the fragment.
     */
    private void clearManualMode() {
        manualMode = false;
        SharedPreferences sharedPrefs = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(getString(R.string.cb_enable_fake_location_manually), manualMode);
        editor.apply();
    }

    public static PinpointFragment getInstance() {
        if (instance == null) {
            instance = new PinpointFragment();
        }
        return instance;
    }

    /**
     * Asks every enabled provider for its last fix and keeps a new one only if it is both newer
     * and more accurate. On Marshmallow and later, providers are skipped unless both location
     * permissions are granted.
     */
    private Location getLastKnownLocation() {
        LocationManager mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            boolean permission = true;
            if (MockLocationUtils.hasMarshmallow()) {
                permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            if (permission) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (bestLocation == null) {
                    bestLocation = l;
                    continue;
                }
                // Example: the kept fix has time 100 and accuracy 20. A fix with time 200 and
                // accuracy 10 replaces it; one with time 200 and accuracy 30 does not, and neither
                // does an older but more accurate one.
                if (l.getTime() - bestLocation.getTime() > 0 && l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }
        }
        return bestLocation;
    }


    private boolean isManualModeEnabled() {
        SharedPreferences sharedPrefs = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(getString(R.string.cb_enable_fake_location_manually), false);
    }

    /**
     * Reads the marker position on the calling thread, then reverse-geocodes on a new thread so
     * the blocking Geocoder call stays off the UI thread. The entry is stored as history type 0,
     * which onViewCreated reads back. An IOException drops the entry.
     */
    private void saveRecentLocation() {
        final LatLng latLng = marker.getPosition();
        Thread getLocationTask = new Thread(new Runnable() {
            @Override
            public void run() {
                String address_string = "";
                Geocoder geocoder = new Geocoder(activity);
                try {
                    // Stored as "lat,lng", for example "48.85,2.35"; RecentAdapter splits this on
                    // the comma.
                    String data = latLng.latitude + "," + latLng.longitude;
                    List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // Every address line of the first result is joined with trailing spaces; with
                    // no result, the coordinates themselves become the label.
                    if (addresses.size() > 0
                            && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                        for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
                            address_string += addresses.get(0).getAddressLine(i) + " ";
                        }
                    } else {
                        address_string = latLng.latitude + "," + latLng.longitude;
                    }
                    if (activity != null) {
                        HistoryManager.getInstance(activity).addHistory(0, data, address_string);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        getLocationTask.start();
    }

    /**
     * With developer options off, the user is sent to the device info screen; otherwise to the
     * developer settings. The message text also depends on whether the device is Marshmallow or
     * later. OK sets pendingFakeStart, so onResume retries the start on return.
     */
    private void showMockSettingsDialog() {
        String msg;
        final String action;
        if (!MockLocationUtils.isDeveloperOptionsEnabled(activity)) {
            action = Settings.ACTION_DEVICE_INFO_SETTINGS;
            msg = getString(MockLocationUtils.hasMarshmallow() ?
                    R.string.open_mock_not_granted : R.string.open_mock_disabled_msg);
        } else {
            action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
            msg = getString(MockLocationUtils.hasMarshmallow() ?
                    R.string.allow_mock_not_granted : R.string.allow_mock_disabled_msg);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.allow_mock_disabled)
                .setMessage(msg)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingFakeStart = true;
                try {
                    startActivity(new Intent(action));
                } catch (Exception ex) {
                    // A missing settings screen is only logged, so the dialog still closes and
                    // pendingFakeStart stays set.
                    Log.i(TAG, "Cant start activity");
                }
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * The super-mode service is preferred whenever it is available. Otherwise the plain service
     * runs only if mock locations are allowed, and failing both the user is sent to the dialog.
     * Both services get the same ACTION_PINPOINT action and read the stored JSON.
     */
    private void startFakeService() {
        if (MockLocationUtils.isSuperModeAvailable(activity) || MockLocationUtils.isMockLocationAllowed(activity)) {
            serviceClass = MockLocationUtils.isSuperModeAvailable(activity) ? FakeLocationServiceSuperMode.class
                    : FakeLocationService.class;
            Intent serviceIntent = new Intent(activity, serviceClass);
            serviceIntent.setAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_PINPOINT");
            activity.startService(serviceIntent);
        } else {
            showMockSettingsDialog();
        }
    }

    /**
     * Pairs with the registration in onViewCreated.
     */
    @Override
    public void onDestroy() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(fakeLocationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Drops an unused pick so a later camera move after resuming cannot start the service by
        // itself.
        pendingMove = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the settings screen only retries the start. The early return keeps the
        // activity intent from being handled again on that resume.
        if (pendingFakeStart) {
            pendingFakeStart = false;
            startFakeService();
            return;
        }
        // The host activity's intent is read on every resume, so the same action is handled again
        // each time the fragment resumes.
        Intent intent = activity.getIntent();

        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                // Another app can stop faking with CMD_CLEAR, or start it. DATA holds the JSON
                // read by saveFakeLocationData; without it the stored settings are used.
                // manualMode is set so the next moveCamera draws the marker.
                case "FROM_3RD_APP_PINPOINT": {
                    Log.i(TAG, "Handle 3RD app");
                    if (intent.getBooleanExtra("CMD_CLEAR", false)) {
                        clearManualMode();
                        handler.sendEmptyMessage(1);
                    } else {
                        manualMode = true;
                        String data = intent.getStringExtra("DATA");
                        if (data == null) {
                            try {
                                applyFakeLocationSettings(false);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            saveFakeLocationData(data);
                        }
                        startFakeService();
                    }
                    break;
                }
                // Search queries from the activity's search dialog arrive here and are geocoded
                // directly.
                case "android.intent.action.SEARCH": {
                    Log.i(TAG, "Intent: SEARCH......." + intent.getStringExtra("query"));
                    searchLocation(intent.getStringExtra("query"));
                    break;
                }
                default: {
                    // Any other action only refreshes the map through message 2.
                    handler.sendEmptyMessage(2);
                    break;
                }

            }
        }
    }

    /**
     * Prefers the faked point over the device's last fix and zooms to 17; with neither available,
     * the camera stays put.
     */
    @Override
    public void moveToCurrentLocation() {
        if (map == null) {
            return;
        }
        Location loc = fakeLocation == null ? getLastKnownLocation() : fakeLocation;
        if (loc != null) {
            moveCamera(new LatLng(loc.getLatitude(), loc.getLongitude()), 17);
        }
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    /**
     * Expects FUSED_LOCATION, GPS_LOCATION and NETWORK_LOCATION objects, each with lat, lng and
     * acc. A missing key throws, the error is only logged, and the raw string is still stored
     * below.
     */
    private void saveFakeLocationData(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONObject fused_obj = jsonObj.getJSONObject("FUSED_LOCATION");
            JSONObject gps_obj = jsonObj.getJSONObject("GPS_LOCATION");
            JSONObject network_obj = jsonObj.getJSONObject("NETWORK_LOCATION");

            Location fusedLocation = new Location("fused");
            fusedLocation.setLatitude(fused_obj.getDouble("lat"));
            fusedLocation.setLongitude(fused_obj.getDouble("lng"));
            fusedLocation.setAccuracy((float) fused_obj.getDouble("acc"));

            Location gpsLocation = new Location(LocationManager.GPS_PROVIDER);
            gpsLocation.setLatitude(gps_obj.getDouble("lat"));
            gpsLocation.setLongitude(gps_obj.getDouble("lng"));
            gpsLocation.setAccuracy((float) gps_obj.getDouble("acc"));

            Location networkLocation = new Location(LocationManager.NETWORK_PROVIDER);
            networkLocation.setLatitude(network_obj.getDouble("lat"));
            networkLocation.setLongitude(network_obj.getDouble("lng"));
            networkLocation.setAccuracy((float) network_obj.getDouble("acc"));

            // The smallest accuracy value wins, and ties keep the earlier candidate. Example:
            // fused 10, gps 5, network 20 gives gps; fused 5, gps 5, network 5 keeps fused.
            fakeLocation = fusedLocation;
            if (fakeLocation == null ||
                    gpsLocation.getAccuracy() < fakeLocation.getAccuracy()) {
                fakeLocation = gpsLocation;
            }
            if (fakeLocation == null ||
                    networkLocation.getAccuracy() < fakeLocation.getAccuracy()) {
                fakeLocation = networkLocation;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // commit() writes synchronously, so the string is on disk before startFakeService runs in
        // onResume.
        SharedPreferences sharedPrefs = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("KEY_PREFS_PINPOINT_DATA", data);
        editor.commit();
    }

    /**
     * With fromPinpoint, all three providers get the marker position at accuracy 10, mode 0 and
     * zero delays, and the point is added to history. Otherwise each enabled provider is read from
     * the settings screen's stored values.
     */
    private void applyFakeLocationSettings(boolean fromPinpoint) throws JSONException {
        final SharedPreferences sharedPrefs = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putBoolean(getString(R.string.cb_enable_fake_location), true);

        //Init needed vars
        int location_mode = 0;
        long gps_data_delay = 0;
        long fused_data_delay = 0;
        long network_data_delay = 0;
        boolean enable_gps_data = true, enable_fused_data = true, enable_network_data = true;
        //Init location data

        Location gps_location = null;
        Location network_location = null;
        Location fused_location = null;

        String[] location_data;

        if (fromPinpoint) {
            gps_location = createFakeLocation(LocationManager.GPS_PROVIDER);
            network_location = createFakeLocation(LocationManager.NETWORK_PROVIDER);
            fused_location = createFakeLocation("fused");

            saveRecentLocation();
        } else {
            // The stored mode is a numeric string; when unset, the first entry of
            // list_location_entries_values is used.
            location_mode = Integer.parseInt(sharedPrefs.getString(getString(R.string.list_location_mode),
                    getResources().getStringArray(R.array.list_location_entries_values)[0]));

            enable_gps_data = sharedPrefs.getBoolean(getString(R.string.cb_enable_fake_gps_data), false);
            enable_network_data = sharedPrefs.getBoolean(getString(R.string.cb_enable_fake_network_data), false);
            enable_fused_data = sharedPrefs.getBoolean(getString(R.string.cb_enable_fake_fused_data), false);

            //If will fake gps data

            if (enable_gps_data) {
                // Each value has the form "lat lng alt acc", for example "1.5 2.5 0 10". With
                // fewer than four parts the method returns without commit, so the enable flag put
                // above is discarded as well.
                String location_data_string = sharedPrefs.getString(getString(R.string.fake_gps_value),
                        getString(R.string.default_gps));
                location_data = location_data_string.split(" ");
                if (location_data != null && location_data.length >= 4) {
                    gps_location = new Location(LocationManager.GPS_PROVIDER);
                    gps_location.setLatitude(Double.parseDouble(location_data[0].trim()));
                    gps_location.setLongitude(Double.parseDouble(location_data[1].trim()));
                    gps_location.setAltitude(Double.parseDouble(location_data[2].trim()));
                    gps_location.setAccuracy(Float.parseFloat(location_data[3].trim()));
                } else {
                    return;
                }

                String gps_data_delay_str = sharedPrefs.getString(getString(R.string.edtxt_fake_gps_delay), "1");
                // The delay is given in seconds and stored in ms. "3" gives 3000; text that is not
                // a 1 to 18 digit integer, such as "abc", falls back to "1" and gives 1000; "-2"
                // gives -2000, which the check below turns into 100.
                gps_data_delay = Long.parseLong((!gps_data_delay_str.matches("-?\\d{1,18}") ? "1" :
                        gps_data_delay_str)) * 1000;
                if (gps_data_delay < 0) {
                    gps_data_delay = 100;
                }
            }

            //If will fake network data
            if (enable_network_data) {

                String location_data_string = sharedPrefs.getString(getString(R.string.fake_network_value),
                        getString(R.string.default_network));
                location_data = location_data_string.split(" ");
                if (location_data != null && location_data.length >= 4) {
                    network_location = new Location(LocationManager.NETWORK_PROVIDER);
                    network_location.setLatitude(Double.parseDouble(location_data[0].trim()));
                    network_location.setLongitude(Double.parseDouble(location_data[1].trim()));
                    network_location.setAltitude(Double.parseDouble(location_data[2].trim()));
                    network_location.setAccuracy(Float.parseFloat(location_data[3].trim()));
                } else {
                    return;
                }

                String network_data_delay_str = sharedPrefs.getString(getString(R.string.edtxt_fake_network_delay), "1");
                network_data_delay = Long.parseLong((!network_data_delay_str.matches("-?\\d{1,18}") ? "1" :
                        network_data_delay_str)) * 1000;
                if (network_data_delay < 0) {
                    network_data_delay = 100;
                }
            }
            //If will fake fused location
            if (enable_fused_data) {
                Log.i(TAG, "Fused data:" + sharedPrefs.getString(getString(R.string.fake_fused_value),
                        getString(R.string.default_fused)));
                location_data = sharedPrefs.getString(getString(R.string.fake_fused_value),
                        getString(R.string.default_fused)).split(" ");
                if (location_data != null && location_data.length >= 4) {
                    fused_location = new Location("fused");
                    fused_location.setLatitude(Double.parseDouble(location_data[0].trim()));
                    fused_location.setLongitude(Double.parseDouble(location_data[1].trim()));
                    fused_location.setAltitude(Double.parseDouble(location_data[2].trim()));
                    fused_location.setAccuracy(Float.parseFloat(location_data[3].trim()));
                    // Only the fused location gets a wall-clock time, an elapsed-realtime stamp on
                    // Jelly Bean MR1 and later, and bearing 0.
                    fused_location.setTime(System.currentTimeMillis());
                    if(MockLocationUtils.hasJellyBeanMr1()) {
                        fused_location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    fused_location.setBearing(0);
                } else {
                    return;
                }

                String fused_data_delay_str = sharedPrefs.getString(getString(R.string.edtxt_fake_fused_delay), "1");
                fused_data_delay = Long.parseLong((!fused_data_delay_str.matches("-?\\d{1,18}") ? "1" :
                        fused_data_delay_str)) * 1000;
                if (fused_data_delay < 0) {
                    fused_data_delay = 100;
                }
            }
        }

        // Same accuracy rule as saveFakeLocationData, but a disabled provider's null location is
        // skipped. Example: gps null, fused 8, network 6 gives network.
        fakeLocation = fused_location;
        if (fakeLocation == null ||
                (gps_location != null && gps_location.getAccuracy() < fakeLocation.getAccuracy())) {
            fakeLocation = gps_location;
        }
        if (fakeLocation == null ||
                (network_location != null && network_location.getAccuracy() < fakeLocation.getAccuracy())) {
            fakeLocation = network_location;
        }

        // Each provider's object and delay are written only when that provider is enabled; its
        // flag is always written, so a reader can tell absence from omission.
        JSONObject data_obj = new JSONObject();
        data_obj.put("ENABLE_FAKE_LOCATION", true);
        data_obj.put("LOCATION_MODE", location_mode);

        data_obj.put("ENABLE_GPS_DATA", enable_gps_data);
        if (enable_gps_data) {
            data_obj.put("GPS_DATA_DELAY", gps_data_delay);
            data_obj.put("GPS_LOCATION",
                    new JSONObject()
                            .put("lat", gps_location.getLatitude())
                            .put("lng", gps_location.getLongitude())
                            .put("acc", gps_location.getAccuracy())
                            .put("alt", gps_location.getAltitude()));
        }

        data_obj.put("ENABLE_NETWORK_DATA", enable_network_data);
        if (enable_network_data) {
            data_obj.put("NETWORK_DATA_DELAY", network_data_delay);
            data_obj.put("NETWORK_LOCATION",
                    new JSONObject()
                            .put("lat", network_location.getLatitude())
                            .put("lng", network_location.getLongitude())
                            .put("acc", network_location.getAccuracy())
                            .put("alt", network_location.getAltitude()));
        }

        data_obj.put("ENABLE_FUSED_DATA", enable_fused_data);
        if (enable_fused_data) {
            data_obj.put("FUSED_DATA_DELAY", fused_data_delay);
            data_obj.put("FUSED_LOCATION",
                    new JSONObject()
                            .put("lat", fused_location.getLatitude())
                            .put("lng", fused_location.getLongitude())
                            .put("acc", fused_location.getAccuracy())
                            .put("alt", fused_location.getAltitude()));
        }
        // Committed synchronously because startFakeService is usually called right after and the
        // service reads this key.
        editor.putString("KEY_PREFS_PINPOINT_DATA", data_obj.toString());
        editor.commit();
    }

    /**
     * Geocodes on the calling thread and takes at most one result. Zoom follows detail: a street
     * gives 17, a locality 12, anything else 5. An I/O error, a bad query or no match shows "Not
     * found!".
     */
    private void searchLocation(String query) {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocationName(query, 1);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e2) {
            e2.printStackTrace();
        }
        if (addresses == null || addresses.size() == 0) {
            Log.i(TAG, "Not found");
            Toast.makeText(activity, "Not found!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (addresses.size() == 1) {
            Address addr = addresses.get(0);
            final LatLng stopLocation = new LatLng(addr.getLatitude(), addr.getLongitude());
            int zoom = 5;
            if (addr.getThoroughfare() != null || addr.getSubThoroughfare() != null) {
                //Is place
                zoom = 17;
            } else if (addr.getLocality() != null) {
                //Is city or state
                zoom = 12;
            }
            // Setting pendingMove makes the search result the new faked point, not only a camera
            // move.
            pendingMove = true;
            moveCamera(stopLocation, zoom);

            clearSearchView();
        }
    }

    /**
     * Needs the marker to exist. The accuracy is fixed at 10 m, with the current time and bearing
     * 0.
     */
    private Location createFakeLocation(String provider) {
        LatLng latLng = marker.getPosition();
        final Location location = new Location(provider);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setAccuracy(10.0f);
        location.setTime(System.currentTimeMillis());
        location.setBearing(0);
        return location;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_pinpoint, container, false);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Updates sent by the service are received from here until onDestroy unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_STARTED");
        filter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_STARTED");
        filter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_ENDED");
        filter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_ENDED");
        filter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_FAKE_PROCESS_UPDATE_LOC");
        broadcastManager.registerReceiver(fakeLocationReceiver, filter);

        // History type 0 is the kind saveRecentLocation writes.
        recentList = HistoryManager.getInstance(getActivity()).getHistory(0);

        RecyclerView listView = view.findViewById(R.id.rv_recent);
        listView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new SpacingDecoration(activity));

        recentAdapter = new RecentAdapter(recentList);
        listView.setAdapter(recentAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.search) {
            // Hands off to the activity's search, whose result comes back as a SEARCH intent
            // handled in onResume.
            getActivity().onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    List<Object> recentList;
    RecentAdapter recentAdapter;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location permission request from onMapReady
            case 0: {
                hasLocationPermission = true;
                for (String permission : permissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        hasLocationPermission = false;
                        break;
                    }
                }
                if (hasLocationPermission) {
                    SupportMapFragment mapFragment = (SupportMapFragment) (getChildFragmentManager().
                            findFragmentById(R.id.fg_map));
                    mapFragment.getMapAsync(PinpointFragment.this);
                }
            }
        }
    }

    /**
     * Satellite maps to the hybrid type; an unknown item id leaves the type unchanged.
     */
    @Override
    public void onMapTypeSelected(int itemId) {
        super.onMapTypeSelected(itemId);
        int newMapType = mapType;
        switch (itemId) {
            case R.id.func_map: {
                newMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            }
            case R.id.func_satellite: {
                newMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            }
            case R.id.func_terrain: {
                newMapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            }
        }
        if (newMapType != mapType) {
            mapType = newMapType;
            if (activity != null && map != null) {
                // The change is posted to the UI thread, and map is checked again inside because
                // it may change before the post runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (map != null) {
                            map.setMapType(mapType);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs after every getMapAsync request, so the listeners and map type are reapplied to the
     * same map each time.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        hasLocationPermission = true;
        // On Marshmallow and later, missing either location permission triggers a request. The
        // my-location layer stays off until onRequestPermissionsResult reruns this method.
        if (MockLocationUtils.hasMarshmallow() &&
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
            hasLocationPermission = false;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        }
        if (hasLocationPermission) {
            map.setMyLocationEnabled(true);
        }

        try {
            MapsInitializer.initialize(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        map.setMapType(mapType);
        map.a(true);
        map.d(true);

        map.b(true);
        map.getUiSettings().b(true);
        map.getUiSettings().a(true);

        // A tap makes that spot the faked point, keeping the current zoom rounded to an int, for
        // example 14.6 becomes 15.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //Uncheck manual
                clearManualMode();
                pendingMove = true;
                moveCamera(latLng, Math.round(map.getCameraPosition().zoom));
            }
        });
        //Drag to create marker
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Marker marker) {
                clearManualMode();
                pendingMove = true;
                moveCamera(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), Math.round(map.getCameraPosition().zoom));
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });
        map.setOnMyLocationButtonClickListener(this);
    }

    /**
     * The marker must be placed before applyFakeLocationSettings, because createFakeLocation reads
     * its position. Both flags are consumed here, so a later move without a new pick only moves
     * the camera.
     */
    @Override
    protected void moveCamera(LatLng latLng, int zoom) {
        if (manualMode || pendingMove) {
            if (marker != null) {
                marker.remove();
            }
            if (manualMode) {
                manualMode = false;
            }
            MarkerOptions mo = new MarkerOptions();
            mo.title("Trust me, I'm here!");
            mo.position(latLng);
            mo.draggable(true);
            marker = map.addMarker(mo);
            marker.showInfoWindow();
        }

        if (pendingMove) {
            pendingMove = false;
            try {
                applyFakeLocationSettings(true);
                startFakeService();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        super.moveCamera(latLng, zoom);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pinpoint_fragment_menu, menu);
        if (menu != null) {
            if (menu.findItem(R.id.search) != null) {
                // Associate searchable configuration with the SearchView
                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                searchItem = menu.findItem(R.id.search);
                if (!MockLocationUtils.hasHoneycomb()) {
                    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                } else {
                    searchView = (SearchView) searchItem.getActionView();
                }
                // Suggestions come from the activity's searchable configuration.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setIconifiedByDefault(true);

                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                    @Override
                    public boolean onSuggestionClick(int position) {
                        Cursor c = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                        if (c == null) {
                            return false;
                        }
                        // The suggestion row carries a place id in suggest_intent_data_id. The
                        // place is looked up through the activity's API client, which assumes the
                        // host is MainActivity.
                        String placeId = c.getString(c.getColumnIndex("suggest_intent_data_id"));
                        Places.GeoDataApi.getPlaceById(((MainActivity) activity).getGoogleApiClient(), placeId)
                                .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(PlaceBuffer myPlaces) {
                                if (myPlaces != null && myPlaces.getStatus() != null && myPlaces.getStatus().isSuccess()) {
                                    // Country gives 5, region or locality 12, and any other type
                                    // 17; a pick then clears manual mode and becomes the faked
                                    // point.
                                    int zoom = 5;
                                    Place myPlace = myPlaces.get(0);
                                    List<Integer> types = myPlace.getPlaceTypes();

                                    if (types.contains(Place.TYPE_COUNTRY)) {
                                        //Is country
                                        Log.i(TAG, "Is country...");
                                        zoom = 5;
                                    } else if (types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_1)
                                            || types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_2)
                                            || types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_3)
                                            || types.contains(Place.TYPE_LOCALITY)) {
                                        //Is city or state
                                        Log.i(TAG, "Is city or state..." + myPlace.getName());
                                        zoom = 12;
                                    } else {
                                        Log.i(TAG, "Is place");
                                        zoom = 17;
                                    }
                                    clearManualMode();
                                    pendingMove = true;

                                    moveCamera(myPlace.getLatLng(), zoom);

                                    clearSearchView();
                                }
                                // The buffer is released whether or not the lookup succeeded.
                                if (myPlaces != null) {
                                    myPlaces.release();
                                }
                            }
                        });

                        // Returning false leaves the SearchView's default suggestion handling in
                        // place.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionSelect(int position) {
                        return false;
                    }
                });
            }

            if (menu.findItem(R.id.action_clear) != null) {
                menu.findItem(R.id.action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Manual mode is cleared first, so reopening settings does not restart
                        // faking.
                        if (manualMode) {
                            clearManualMode();
                        }
                        //Stop fake location
                        handler.sendEmptyMessage(1);
                        return true;
                    }
                });
            }
            if (menu.findItem(R.id.action_settings) != null) {
                menu.findItem(R.id.action_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Stores the manual flag before settings can change it; onActivityResult
                        // compares it with the new value.
                        wasManualMode = isManualModeEnabled();
                        Intent setting = new Intent(activity, SettingsActivity.class);
                        startActivityForResult(setting, 0);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshed from preferences because the settings screen may have changed it.
        manualMode = isManualModeEnabled();
        if (requestCode == 0) {
            // Manual mode on after settings restarts the service with the stored values; manual
            // mode turned off there stops faking. Other results leave the service alone.
            if (manualMode) {
                try {
                    applyFakeLocationSettings(false);
                    startFakeService();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else if (wasManualMode) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Posted to the UI thread because callers may be on other threads; it then takes the same path
     * as a map tap. It uses map without a null check.
     */
    public void onLocationReceived(final LatLng latLng) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Uncheck manual
                    clearManualMode();
                    pendingMove = true;
                    moveCamera(latLng, Math.round(map.getCameraPosition().zoom));
                }
            });
        }
    }
    /**
     * Shows recent points as a horizontal strip and moves a tapped entry to the front.
     */
    public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        List<Object> items = new ArrayList<>();

        /**
         * The entries are copied into the adapter's own list, so reordering does not change the
         * list passed in.
         */
        RecentAdapter(List<Object> l) {
            if (l != null) {
                this.items.addAll(l);
            }
        }

        @Override
        public void onBindViewHolder(final RecentViewHolder holder, final int position) {
            // Guards against a bind on an empty list or a negative position.
            if (position < 0 || items == null || items.size() == 0) {
                return;
            }
            HistoryManager.HistoryEntry entry = (HistoryManager.HistoryEntry) items.get(position);

            DecimalFormat df = new DecimalFormat("0.0000");

            // data must hold "lat,lng"; the first two comma-separated parts are the coordinates.
            final String latStr = entry.data.split(",")[0];
            final String lonStr = entry.data.split(",")[1];

            String rcAddr;
            try {
                // Reverse-geocodes each row at bind time. Any failure, including an empty result,
                // shows "Top Secret" instead of the address.
                rcAddr = geocoder.getFromLocation(Double.valueOf(latStr), Double.valueOf(lonStr), 1).get(0).getAddressLine(0);
            } catch (Exception e) {
                e.printStackTrace();
                rcAddr = "Top Secret";
            }

            holder.descriptionView.setText(rcAddr);
            // Coordinates are shown to four decimals, for example 48.856613 becomes "48.8566".
            holder.infoView.setText("geo:" + df.format(Double.valueOf(latStr)) + ", "
                    + df.format(Double.valueOf(lonStr)));

            holder.rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (map == null) {
                        return;
                    }
                    // The row turns green and is reset to white 100 ms later by the delayed post
                    // below.
                    holder.rowContainer.setBackgroundResource(R.drawable.bg_green_rounded);
                    //Uncheck manual
                    clearManualMode();
                    pendingMove = true;
                    moveCamera(new LatLng(Double.valueOf(latStr), Double.valueOf(lonStr)),
                            Math.round(map.getCameraPosition().zoom));
                    //Move to TOP
                    synchronized (items) {
                        HistoryManager.HistoryEntry rc = new HistoryManager.HistoryEntry((HistoryManager.HistoryEntry) items.get(position));
                        items.remove(position);
                        items.add(0, rc);
                        notifyDataSetChanged();
                    }
                    //delay to color back
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.rowContainer.setBackgroundResource(R.drawable.bg_white_rounded);
                        }
                    }, 100);
                }
            });
        }

        @Override
        public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so layout parameters from the row's root are not applied
            // against the strip.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycleview_recent_pinpoint, null);
            return new RecentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public class RecentViewHolder extends RecyclerView.ViewHolder {
            public final TextView descriptionView, infoView;
            RelativeLayout rowContainer;

            public RecentViewHolder(View view) {
                super(view);
                descriptionView = view.findViewById(R.id.tv_desc);
                infoView = view.findViewById(R.id.tv_info);
                rowContainer = view.findViewById(R.id.rl_recent_pinpoint);
                rowContainer.setBackgroundResource(R.drawable.bg_white_rounded);
            }
        }
    }

    /**
     * Adds 8 dp on both sides of each item; on a screen with density 2.0 that is 16 px.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpacingDecoration(Context context) {
            spacing = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // -1 is the position of a view not bound to the adapter, for example during removal;
            // it gets no spacing.
            if (position == -1) {
                return;
            }
            if (position >= 0) {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        }
    }

    /**
     * After the base handling, the service is restarted only when this fragment started one
     * earlier, since serviceClass is otherwise null.
     */
    @Override
    public void applyFakeLocation(boolean fake) {
        super.applyFakeLocation(fake);
        if (serviceClass != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startFakeService();
                }
            });
        }
    }
}
