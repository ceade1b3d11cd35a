/*
 * Lets the user build a multi-point route on a Google map, then hands it to a location-faking
 * service that walks it. Terminals come from three sources: map taps, a route JSON given to
 * onRouteReceived, or an intent from another app read in onResume. The markers and terminals lists
 * are kept in step, one JSON point per labelled marker at the same index. startNavigation stores
 * the route in shared preferences and starts the chosen service. The service's broadcast then lets
 * the receiver draw the route polyline. The Handler serializes clearing (message 4) and map
 * reloading (message 5), and a reload ends in onMapReady, which also finishes the external-app
 * hand-off.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.MockLocationUtils;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fennotro.worldtroll.h.HistoryManager;
import com.fennotro.worldtroll.location.FakeLocationService;
import com.fennotro.worldtroll.location.FakeLocationServiceSuperMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen for route navigation; it uses the inherited map and activity fields and is its own
 * click, map-ready and my-location-button listener.
 */
public class NavigationFragment extends BaseMapActivity implements View.OnClickListener,
        OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener {
    ViewGroup containerView;

    public static final String TAG = NavigationFragment.class.getSimpleName();

    /**
     * Route line drawn from the service broadcast; every path that clears or restarts a route
     * removes it first.
     */
    Polyline currentPolyline;

    /**
     * One {lat, lng} JSON object per marker, index-aligned with markers; this is what is
     * serialized as the route.
     */
    List<JSONObject> terminals = new ArrayList<JSONObject>();
    /**
     * Map markers labelled A, B, C… in route order; code that adds, drops or shifts one must
     * change terminals at the same index.
     */
    List<Marker> markers = new ArrayList<Marker>();

    LocalBroadcastManager broadcastManager;

    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    private boolean locationPermissionGranted = false;

    /**
     * Set in onResume for an intent from another app and consumed once in onMapReady, which resets
     * it so a later map reload does not rebuild the route again.
     */
    boolean fromExternalApp = false;
    String externalTerminalsJson = null;

    /**
     * Duration passed by another app, defaulting to 5 when the extra is absent; onMapReady stores
     * it under the time-span preference key before navigating.
     */
    long routeDuration = -1;

    /**
     * Listens on the local broadcast manager; registered in onViewCreated and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver navigationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent == null ? null : intent.getAction();
            if (action == null)
                return;

            // The started broadcast carries PolylineOptions as a parcelable extra, and the line is
            // added on the UI thread because map objects must be changed there.
            if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_STARTED")) {
                if (activity == null || activity.isFinishing() || map == null)
                    return;

                Log.i(TAG, "Navigation started...");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The old polyline is not removed here; callers remove it before
                        // restarting, so only the new line stays shown.
                        currentPolyline = map.addPolyline((PolylineOptions) intent.getParcelableExtra("POLYLINE_OPTIONS"));
                    }
                });

            } else if (action.equals("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_ENDED")) {

            }
        }
    };
    SearchView searchView;

    MenuItem searchMenuItem;

    /**
     * Position taken from the last terminal of an externally supplied route; when set it wins over
     * the device's last known fix in moveToCurrentLocation.
     */
    private Location lastLocation = null;

    /**
     * Survives only until the next onResume, which clears it before retrying navigation.
     */
    private boolean pendingMockSettings = false;

    @Override
    public void moveToCurrentLocation() {
        if (map != null) {
            Location loc = lastLocation == null ? findLastKnownLocation() : lastLocation;

            if (loc != null) {
                LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                moveCamera(latLng, 17);
            }
        }
    }

    /**
     * Message 4 clears the route and stops faking; message 5 shows an optional toast from
     * message.obj and asks the child map fragment to call onMapReady again.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            final Activity activity = getActivity();
            switch (message.what) {
                // Sent by the clear menu item.
                case 4:
                    //clear markers

                    if (currentPolyline != null) {
                        currentPolyline.remove();
                    }

                    // Markers and terminals are cleared together only when at least one marker
                    // exists, keeping both lists empty or both filled.
                    if (markers != null && markers.size() > 0) {
                        for (int i = 0; i < markers.size(); i++) {
                            markers.get(i).remove();
                        }
                        markers.clear();
                        terminals.clear();
                    }

                    // Dropping the external-route position makes moveToCurrentLocation fall back
                    // to the device's own last-known fix.
                    lastLocation = null;

                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(activity, "Fake process is terminating", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // Runs after the toast is posted, so the user sees the message while the
                    // preferences are reset and the service is told to clear.
                    stopFakeLocation();

                    break;
                // Sent from onResume for every intent action other than search.
                case 5:
                    //Shows the optional message and reloads the map
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (message.obj != null) {
                                    Toast.makeText(activity, (String) message.obj, Toast.LENGTH_SHORT).show();
                                }
                                ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fg_map)).getMapAsync(NavigationFragment.this);
                            }

                        });
                    }

                    break;
            }

            return true;
        }
    });

    boolean loopEnabled = false;



    /**
     * A single shared instance; getInstance creates it lazily on first call and returns the same
     * object afterwards.
     */
    private static NavigationFragment instance = null;

    public static NavigationFragment getInstance() {

        if (instance == null) {
            instance = new NavigationFragment();
        }
        return instance;
    }


    /**
     * Turns off both fake-location toggles and the navigating flag with apply(), which writes
     * asynchronously. If a service was started, it also sends that service the clear action.
     */
    private void stopFakeLocation() {
        SharedPreferences.Editor editor = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
        editor.putBoolean(getString(R.string.cb_enable_fake_location), false);
        editor.putBoolean(getString(R.string.cb_enable_fake_location_manually), false);
        editor.putBoolean("KEY_PREFS_IS_NAVIGATING", false);
        editor.apply();

        if (navigationServiceClass != null) {
            Intent i = new Intent(activity, navigationServiceClass);
            i.setAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_CLEAR_FAKE_LOC");
            activity.startService(i);
            // Resetting the class marks that no navigation is running, which stops
            // applyFakeLocation from restarting one.
            navigationServiceClass = null;
        }
    }


    /**
     * Scans enabled providers and keeps one fix. The first non-null fix is taken, and a later one
     * replaces it only if it is both newer and more accurate. Example: best at time 100 with
     * accuracy 20 m; a fix at 150 with 10 m replaces it, a fix at 150 with 30 m does not. Returns
     * null when no provider has a fix.
     */
    private Location findLastKnownLocation() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location bestLocation = null;


        for (String provider : providers) {


            boolean permissionLack = false;
            // On Marshmallow and later, lacking either location permission skips every provider,
            // so the method returns null instead of calling getLastKnownLocation.
            if (MockLocationUtils.hasMarshmallow()
                    && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                permissionLack = true;
            }

            if (permissionLack)
                continue;

            Location l = lm.getLastKnownLocation(provider);


            if (l == null) {
                continue;
            }
            // Because && binds tighter than ||, this reads as: no best yet, or (newer and smaller
            // accuracy radius).
            if (bestLocation == null || (l.getTime() - bestLocation.getTime()) > 0
                    && l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }


    /**
     * Geocoder lookups block, so the summary is built off the main thread. It reads a copy of the
     * terminal list, taken here, while the caller may go on changing the list.
     */
    private void saveTerminalsToHistory() {
        final List<JSONObject> terminals = new ArrayList<JSONObject>(this.terminals);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first and last terminals are reverse-geocoded; the middle points
                    // appear only in the saved count and in the full JSON array.
                    JSONObject firstTerminalJSON = terminals.get(0);
                    JSONObject lastTerminalJSON = terminals.get(terminals.size() - 1);

                    JSONObject summaryObj = new JSONObject();
                    summaryObj.put("from", getAddressText(new LatLng(firstTerminalJSON.getDouble("lat"),
                            firstTerminalJSON.getDouble("lng"))));
                    summaryObj.put("to", getAddressText(new LatLng(lastTerminalJSON.getDouble("lat"),
                            lastTerminalJSON.getDouble("lng"))));
                    // The summary holds from, to and the number of terminals; the full list is
                    // stored beside it as a JSON array string.
                    summaryObj.put("terminals", terminals.size());

                    // Checked again on the worker thread because the fragment may have lost its
                    // activity while geocoding.
                    if (activity != null) {
                        HistoryManager.getInstance(activity).addHistory(1, new JSONArray(terminals).toString(), summaryObj.toString());
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Picks the settings screen to open. Device info is used when developer options are off, since
     * they must be enabled first; the development settings screen is used when they are on. The
     * message wording changes on Marshmallow and later.
     */
    private void showMockLocationDialog() {
        final String action;
        String msg;


        if (!MockLocationUtils.isDeveloperOptionsEnabled(activity)) {
            msg = getString(MockLocationUtils.hasMarshmallow() ? R.string.open_mock_not_granted : R.string.open_mock_disabled_msg);
            action = Settings.ACTION_DEVICE_INFO_SETTINGS;
        } else {
            msg = getString(MockLocationUtils.hasMarshmallow() ? R.string.allow_mock_not_granted : R.string.allow_mock_disabled_msg);
            action = Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
        }

        new AlertDialog.Builder(activity).setTitle(R.string.allow_mock_disabled)
                .setMessage(msg).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Set before leaving for the settings screen. When onResume() runs again, it sees this
                // flag and retries startNavigation instead of handling the activity intent.
                pendingMockSettings = true;
                // A device without the settings screen makes startActivity throw; this is caught
                // and logged, and the dialog still closes.
                try {
                    Intent intent = new Intent(action);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.i(TAG, "Cant start activity");
                }
                dialogInterface.dismiss();
            }
        }).create().show();
    }


    /**
     * Service class of the running navigation, or null when none is running; stopFakeLocation and
     * applyFakeLocation depend on it.
     */
    Class<?> navigationServiceClass;

    /**
     * Needs mock locations to be allowed or super mode to be available; otherwise it only shows
     * the dialog, and after the user returns onResume calls this method again.
     */
    private void startNavigation() {

        if (MockLocationUtils.isMockLocationAllowed(activity) || MockLocationUtils.isSuperModeAvailable(activity)) {
            // Saved before the loop point is added, so history keeps exactly the user's terminals.
            saveTerminalsToHistory();

            JSONArray route = new JSONArray(terminals);
            if (loopEnabled) {
                // Loop mode appends the first terminal to the service route, so it returns to its
                // start. Example: A,B,C becomes A,B,C,A. The terminal list keeps one entry for
                // each marker.
                route.put(terminals.get(0));
            }

            SharedPreferences.Editor editor = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
            editor.putBoolean("KEY_PREFS_IS_NAVIGATING", true);
            editor.putString("KEY_PREFS_NAVIGATION_DATA", route.toString());
            // commit() writes synchronously, so the navigating flag and route are stored before
            // the start intent is sent.
            editor.commit();

            // Super mode is preferred whenever available, even if ordinary mock locations are also
            // allowed.
            navigationServiceClass = MockLocationUtils.isSuperModeAvailable(activity) ? FakeLocationServiceSuperMode.class : FakeLocationService.class;

            Intent intent = new Intent(activity, navigationServiceClass);

            intent.setAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION");
            activity.startService(intent);


        } else {

            showMockLocationDialog();
        }
    }

    @Override
    public void onDestroy() {

        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(navigationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each resume handles either the pending settings retry or the activity intent, never both
        // in one pass.
        super.onResume();

        if (pendingMockSettings) {
            pendingMockSettings = false;
            startNavigation();
        } else {
            // The activity's intent is read again on each resume; an intent with no action causes
            // no map reload here.
            Intent intent = activity.getIntent();
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            if (action != null) {

                if (action.equals(Intent.ACTION_SEARCH)) {
                    Log.i(TAG, "handle intent: SEARCH......." + intent.getStringExtra(SearchManager.QUERY));
                    searchLocation(intent.getStringExtra(SearchManager.QUERY));
                } else if (action.equals("FROM_3RD_APP_NAVI")) {
                    fromExternalApp = true;
                    externalTerminalsJson = intent.getStringExtra("TERMINALS");
                    // Falls back to 5 when the sender gives no duration.
                    routeDuration = intent.getLongExtra("DURATION", 5);
                    //Get the the last position as the current position
                    try {
                        // Invalid JSON is logged and the map reload below still happens; the
                        // terminals are parsed again in onMapReady.
                        JSONArray terminalsArray = new JSONArray(externalTerminalsJson);
                        if (terminalsArray.length() > 0) {
                            JSONObject lastObj = terminalsArray.getJSONObject(terminalsArray.length() - 1);
                            // A synthetic fix at the route's last point, 10 m accuracy, used as
                            // the current position for centering.
                            lastLocation = new Location(LocationManager.FUSED_PROVIDER);
                            lastLocation.setLatitude(lastObj.getDouble("lat"));
                            lastLocation.setLongitude(lastObj.getDouble("lng"));
                            lastLocation.setAccuracy(10.0F);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    // Reloading the map reaches onMapReady, which reads fromExternalApp and builds
                    // the route there.
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessage(5);
                }
            }


        }
    }

    @Override
    public String getTagName() {
        return TAG;
    }



    @Override
    public void onClick(View view) {
        // Both buttons are wired in onViewCreated.
        switch (view.getId()) {
            case R.id.fab_navigate:
                //Starts the fake navigation service
                if (currentPolyline != null) {
                    currentPolyline.remove();
                }

                // With fewer than two markers a toast explains why; if the activity is gone or
                // finishing with two or more markers, nothing happens.
                if (activity != null && !activity.isFinishing() && markers.size() >= 2) {
                    startNavigation();
                } else if (markers.size() < 2) {
                    Toast.makeText(activity, "There should be at least two terminal points for navigation!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.btn_loop:
                // The toggled state is shown on the button and persisted, and onViewCreated reads
                // it back.
                loopEnabled = !loopEnabled;
                view.setSelected(loopEnabled);

                SharedPreferences.Editor editor = getActivity().getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
                editor.putBoolean("KEY_LOOP", loopEnabled);
                editor.commit();

                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void searchLocation(String loc) {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        List<Address> addressList = null;
        try {
            addressList = geocoder.getFromLocationName(loc, 1);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        if (addressList == null || addressList.size() == 0) {
            Log.i(TAG, "Not found");
            Toast.makeText(activity, "Not found!", Toast.LENGTH_SHORT).show();
        } else {

            // With a maximum of one result requested, this branch covers every non-empty result.
            if (addressList.size() == 1) {
                Address address = addressList.get(0);

                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());

                int zoom = 5;
                if (address.getThoroughfare() != null || address.getSubThoroughfare() != null) {
                    zoom = 17;
                } else if (address.getLocality() != null) {
                    zoom = 12;
                }

                moveCamera(latLng, zoom);

                collapseSearchView();


            }
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void collapseSearchView() {
        if (searchMenuItem != null) {

            if (!MockLocationUtils.hasIceCreamSandwich()) {
                MenuItemCompat.collapseActionView(searchMenuItem);
            } else {
                searchMenuItem.collapseActionView();
            }
        }

        if (searchView != null) {

            searchView.setIconified(true);
            searchView.clearFocus();
            searchView.onActionViewCollapsed();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The menu search item only triggers the activity's search request; the result comes back
        // as an ACTION_SEARCH intent handled in onResume.
        if (menuItem.getItemId() == R.id.search) {

            getActivity().onSearchRequested();

            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onMapTypeSelected(int itemId) {
        super.onMapTypeSelected(itemId);
        int newMapType = mapType;
        switch (itemId) {
            case R.id.func_map:
                newMapType = GoogleMap.MAP_TYPE_NORMAL;
                break;
            case R.id.func_terrain:
                newMapType = GoogleMap.MAP_TYPE_TERRAIN;
                break;
            case R.id.func_satellite:
                newMapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                break;
        }

        // The map is updated only on a real change, and on the UI thread; map is checked again in
        // case it was cleared before the runnable ran.
        if (newMapType != mapType) {

            mapType = newMapType;

            if (activity != null && map != null) {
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
     * Replaces any current route with the given JSON array of {lat, lng} points, centers on the
     * first at zoom 12, adds labelled markers and starts navigation. An empty array makes get(0)
     * throw; this is caught and logged after the old route has been cleared.
     */
    public void onRouteReceived(String routeJson) {

        if (currentPolyline != null) {
            currentPolyline.remove();
        }
        //clear markers

        if (markers != null && markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }
            markers.clear();
            terminals.clear();
        }

        lastLocation = null;

        //Add markers to map view and start navigation
        try {
            JSONArray jsonArray = new JSONArray(routeJson);
            // Read before the loop so the camera move can be posted to the UI thread with a final
            // reference.
            final JSONObject first = (JSONObject) jsonArray.get(0);

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            moveCamera(new LatLng(first.getDouble("lat"), first
                                    .getDouble("lng")), 12);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                });
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                terminals.add(jsonObj);
                // markers.size() is read before the add, so labels run A, B, C from 65, the code
                // of 'A'.
                String label = String.valueOf(Character.toChars(markers.size() + 65));
                Marker marker = addMarker(new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("lng")), label);
                markers.add(marker);
            }
//Starts navigation
            startNavigation();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        containerView = (ViewGroup) inflater.inflate(R.layout.fragment_navigation, viewGroup, false);

        // Without this call the fragment's onCreateOptionsMenu would not run.
        setHasOptionsMenu(true);

        return containerView;
    }

    /**
     * Restores the loop state and registers the receiver for both navigation actions. It is
     * unregistered in onDestroy().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loopEnabled = getActivity().getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).getBoolean("KEY_LOOP", false);

        view.findViewById(R.id.fab_navigate).setOnClickListener(this);
        view.findViewById(R.id.btn_loop).setOnClickListener(this);
        view.findViewById(R.id.btn_loop).setSelected(loopEnabled);

        broadcastManager = LocalBroadcastManager.getInstance(activity);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_STARTED");
        intentFilter.addAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_NAVIGATION_ENDED");

        broadcastManager.registerReceiver(navigationReceiver, intentFilter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Request code 0 matches the request made in onMapReady.
            case 0: {
                //After location permission is granted, reload the map
                locationPermissionGranted = true;

                // Each requested permission is checked again rather than trusting grantResults;
                // one missing permission keeps the map from reloading.
                for (int i = 0; i < permissions.length; i++) {
                    if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = false;
                        break;
                    }
                }
                if (locationPermissionGranted) {
                    ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fg_map))
                            .getMapAsync(this);
                }
            }
            break;
        }
    }


    /**
     * Draws the label in bold white on a mutable copy of the timer icon, because a decoded
     * resource bitmap is not guaranteed to be mutable. The marker is made draggable and titled
     * with the label, and that title is copied when later markers are relabelled.
     */
    private Marker addMarker(LatLng latLng, String label) {
        Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_loc_timer);
        Bitmap.Config config = markerBitmap.getConfig();

        // getConfig() can return null for some bitmaps; ARGB_8888 is then used for the copy.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap clonedBitmap = markerBitmap.copy(config, true);

        Canvas canvas = new Canvas(clonedBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.index_loc_fontsize));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // Example with an icon 96 px wide and text 20 px wide: x = 76 / 2 = 38 and y = 116 / 2.2 ≈
        // 52.7. The baseline uses widths on both axes.
        float x = (clonedBitmap.getWidth() - bounds.width()) / 2.0f;
        float y = (clonedBitmap.getWidth() + bounds.width()) / 2.2f;
        canvas.drawText(label, x, y, paint);
        MarkerOptions newMarker = new MarkerOptions()
                .position(latLng)
                .draggable(true)
                .icon(BitmapDescriptorFactory.fromBitmap(clonedBitmap));

        Marker marker = map.addMarker(newMarker);
        marker.setTitle(label);

        return marker;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Assumed true and cleared only when, on Marshmallow and later, either location permission
        // is missing; the request answer comes back to onRequestPermissionsResult.
        locationPermissionGranted = true;

        if (MockLocationUtils.hasMarshmallow() && (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

            locationPermissionGranted = false;

            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);


        }

        // Enabling the my-location layer without permission would throw, so it is only done when
        // both permissions are held.
        if (locationPermissionGranted) {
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



        // Each tap adds the next letter and the matching terminal, keeping the two lists
        // index-aligned.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                String label = String.valueOf(Character.toChars(markers.size() + 65));
                markers.add(addMarker(latLng, label));

                try {
                    terminals.add(new JSONObject().put("lat", latLng.latitude).put("lng", latLng.longitude));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragEnd(Marker marker) {

            }

            // Starting a drag removes that point from the route. Markers after it are redrawn one
            // slot down with their predecessor's label. Example: dragging B out of A,B,C,D leaves
            // A, B (at C's place) and C (at D's place), and the terminal at the same index is
            // removed.
            @Override
            public void onMarkerDragStart(Marker marker) {
                if (currentPolyline != null) {
                    currentPolyline.remove();
                }
                int index = markers.indexOf(marker);

                if (index != -1) {
                    // Shift the labels of the following markers down by one
                    int i = markers.size() - 1;
                    while (i > index) {
                        markers.get(i).remove();
                        // The replacement marker is built at the position of the marker being
                        // replaced, but with the label of the one before it.
                        markers.set(i, addMarker(markers.get(i).getPosition(), markers.get(i - 1).getTitle()));
                        i--;
                    }

                    markers.get(index).remove();
                    markers.remove(index);
                    terminals.remove(index);
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {

            }
        });



        // Returning true consumes the tap, so the default camera move and info window do not run.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                marker.hideInfoWindow();
                return true;
            }
        });





        // The flag is reset before the work, so a failure in parsing still stops later reloads
        // from repeating it.
        if (fromExternalApp) {
            fromExternalApp = false;


            if (externalTerminalsJson != null && externalTerminalsJson.length() > 0) {
                try {

                    // Old markers and terminals are cleared together, then rebuilt from the
                    // external JSON in order from label A.
                    if (markers != null && markers.size() > 0) {
                        for (int i = 0; i < markers.size(); i++) {
                            markers.get(i).remove();
                        }
                        markers.clear();
                        terminals.clear();
                    }

                    if (currentPolyline != null) {
                        currentPolyline.remove();
                    }

                    JSONArray jsonArray = new JSONArray(externalTerminalsJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        String label = String.valueOf(Character.toChars(markers.size() + 65));
                        markers.add(addMarker(new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("lng")), label));

                        terminals.add(jsonObj);
                    }

                    // The external duration is saved under the time-span key before navigation
                    // starts, replacing what the schedule dialog stored.
                    if (activity != null && !activity.isFinishing() && markers.size() >= 2) {
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
                        editor.putLong(getString(R.string.edtxt_time_span), routeDuration);
                        editor.commit();

                        startNavigation();
                    } else if (markers.size() < 2) {
                        Toast.makeText(activity, "There should be at least two terminal points for navigation!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }







        map.setOnMyLocationButtonClickListener(this);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.navigation_fragment_menu, menu);

        if (menu != null) {

            if (menu.findItem(R.id.search) != null) {
                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);

                searchMenuItem = menu.findItem(R.id.search);

                // The compat helper is used before Honeycomb to get the action view; both paths
                // expect a support SearchView.
                if (!MockLocationUtils.hasHoneycomb()) {

                    searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

                } else {
                    searchView = (SearchView) searchMenuItem.getActionView();
                }


                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setIconifiedByDefault(true);

                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int i) {
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int i) {
                        // The suggestion row's intent-data id column holds the place id passed to
                        // the Places lookup, which uses the activity's Google API client.
                        Cursor selectedCursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
                        String id = selectedCursor.getString(selectedCursor
                                .getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));

                        Log.i(TAG, "id............................." + id);
                        Places.GeoDataApi.getPlaceById(((MainActivity) activity).getGoogleApiClient(), id)
                                .setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(PlaceBuffer places) {
                                // Zoom is 5 for a country, 12 for a region or locality, and 17 for
                                // anything else; a failed lookup leaves the camera as it is.
                                if (places.getStatus().isSuccess()) {
                                    Place place = places.get(0);
                                    List<Integer> types = place.getPlaceTypes();
                                    int zoom = 17;
                                    if (types.contains(Place.TYPE_COUNTRY)) {
                                        //Is country
                                        Log.i(TAG, "Is country...");
                                        zoom = 5;
                                    } else if (types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_1) || types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_2)
                                            || types.contains(Place.TYPE_ADMINISTRATIVE_AREA_LEVEL_3) || types.contains(Place.TYPE_LOCALITY)) {
                                        //Is administrative area, city, state or region
                                        Log.i(TAG, "Is city or state...");
                                        zoom = 12;
                                    } else {
                                        Log.i(TAG, "Is place");
                                    }

                                    moveCamera(place.getLatLng(), zoom);

                                    collapseSearchView();
                                }

                                // The buffer is released whether or not the lookup succeeded.
                                places.release();
                            }
                        });

                        // Returning false keeps the SearchView's default suggestion handling as
                        // well.
                        return false;
                    }
                });

            }

            if (menu.findItem(R.id.action_schedule) != null) {
                menu.findItem(R.id.action_schedule).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        ViewGroup dialogView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_set_schedule, null);
                        EditText edtTxtTimeSpan = dialogView.findViewById(R.id.edtxt_timespan);
                        builder.setTitle(R.string.txt_dialog_title_time_span);
                        builder.setView(dialogView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Up to 18 digits, signed or not, always parse as a long.
                                        if (edtTxtTimeSpan.getText().toString().matches("-?\\d{1,18}")) {
                                            dialog.dismiss();
                                            SharedPreferences.Editor editor = activity.getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
                                            // Uses the same preference key that onMapReady writes
                                            // the external route duration under.
                                            editor.putLong(getString(R.string.edtxt_time_span), Long.parseLong(edtTxtTimeSpan.getText().toString()));
                                            editor.commit();
                                        } else {
                                            // The dialog stays open after bad input so the user
                                            // can correct it.
                                            Toast.makeText(activity, R.string.txt_toast_timespan_wrong, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        // Asks for the keyboard to show as soon as the dialog opens, since the
                        // dialog holds one text field.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                        return true;
                    }
                });
            }

            if (menu.findItem(R.id.action_clear) != null) {
                menu.findItem(R.id.action_clear).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Clearing goes through the handler so it runs on the handler's thread
                        // with the other route changes.
                        handler.sendEmptyMessage(4);

                        return true;
                    }
                });
            }


        }
    }



    /**
     * Reverse-geocodes one address and joins its lines, each followed by a space; lines L0 and L1
     * give "L0 L1 ". With no usable address it returns "lat, lng". On an IOException it returns
     * the empty string. This blocks, so callers run it off the main thread.
     */
    private String getAddressText(LatLng latLng) {
        String ret = "";
        Geocoder geocoder = new Geocoder(activity);
        try {
            List<Address> addressList = geocoder.getFromLocation(
                    latLng.latitude, latLng.longitude, 1);

            // getMaxAddressLineIndex() is -1 when an address has no lines, which falls through to
            // the coordinate text.
            if (addressList.size() > 0 && addressList.get(0).getMaxAddressLineIndex() >= 0) {
                for (int i = 0; i <= addressList.get(0).getMaxAddressLineIndex(); i++) {
                    ret += addressList.get(0).getAddressLine(i) + " ";
                }
            } else {
                ret = latLng.latitude + ", " + latLng.longitude;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }




    @Override
    public void applyFakeLocation(boolean fake) {
        super.applyFakeLocation(fake);

        if (navigationServiceClass != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentPolyline != null) {
                        currentPolyline.remove();
                    }
                    if (activity != null && !activity.isFinishing() && markers.size() >= 2) {
                        startNavigation();
                    } else if (markers.size() < 2) {
                        Toast.makeText(activity, "There should be at least two terminal points for navigation!", Toast.LENGTH_SHORT).show();
                    }
                }

            });
        }
    }
}
