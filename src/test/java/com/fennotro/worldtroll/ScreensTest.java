/*
 * Tests the remaining screens: the location settings and their edit dialog, the history dialog on
 * both map screens, the history store's limits, system mode, the help page, and the recent list
 * under the map. Started activities are not run by Robolectric on their own. So openSettings and
 * the help test build them from the intent the main activity started.
 */
package com.fennotro.worldtroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fennotro.worldtroll.h.HistoryManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings, history, system mode and help screens, and the recent list. */
public class ScreensTest extends AppTest {

    /**
     * Builds the settings activity from the started intent and runs pending main-looper work so
     * the fragment is attached. It returns the fragment held in android.R.id.content.
     */
    private LocationSettingsFragment openSettings() {
        launch();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (LocationSettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowTheStoredValuesAndTheLocationDialogSavesFourFields() {
        // The values are stored before the settings open, and the checks below show that the
        // checkbox and the summaries reflect them.
        prefs().edit()
                .putBoolean(app.getString(R.string.cb_enable_fake_location_manually), true)
                .putBoolean(app.getString(R.string.cb_enable_fake_gps_data), true)
                .putString(app.getString(R.string.edtxt_fake_gps_delay), "3")
                .putString(app.getString(R.string.fake_gps_value), "1 2 3 4")
                .commit();
        LocationSettingsFragment settings = openSettings();
        assertTrue(((CheckBoxPreference) settings.findPreference(app.getString(R.string.cb_enable_fake_location_manually))).isChecked());
        assertEquals("3", settings.findPreference(app.getString(R.string.edtxt_fake_gps_delay)).getSummary());
        Preference gps = settings.findPreference(app.getString(R.string.edtxt_gps));
        // The four fields "1 2 3 4" appear as Lat, Lon, Alt and Acc, in that order.
        assertEquals("Lat: 1 Lon: 2 Alt: 3 Acc: 4", gps.getSummary());

        // Clicking the gps entry opens a dialog filled from the stored value. Changing lat to 5
        // and acc to 8 saves "5 2 3 8" and updates the summary.
        gps.getOnPreferenceClickListener().onPreferenceClick(gps);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1", ((EditText) dialog.findViewById(R.id.edt_lat)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_lat)).setText("5");
        ((EditText) dialog.findViewById(R.id.edt_acc)).setText("8");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("5 2 3 8", prefs().getString(app.getString(R.string.fake_gps_value), null));
        assertEquals("Lat: 5 Lon: 2 Alt: 3 Acc: 8", gps.getSummary());

        ((ListPreference) settings.findPreference(app.getString(R.string.list_location_mode))).setValue("1");
        // Setting list value "1" stores it and shows its label as the summary.
        assertEquals("1", prefs().getString(app.getString(R.string.list_location_mode), null));
        assertEquals("Battery saving", settings.findPreference(app.getString(R.string.list_location_mode)).getSummary());
    }

    @Test
    public void aLocationThatIsNotFourFieldsShowsItsToast() {
        // "1 2" has two fields, not four. Opening the settings shows the error toast, and the
        // network entry gets no click listener.
        prefs().edit().putString(app.getString(R.string.fake_network_value), "1 2").commit();
        LocationSettingsFragment settings = openSettings();
        assertEquals("Location parameters are not correct", ShadowToast.getTextOfLatestToast());
        assertNull(settings.findPreference(app.getString(R.string.edtxt_network)).getOnPreferenceClickListener());

        Preference gps = settings.findPreference(app.getString(R.string.edtxt_gps));
        gps.getOnPreferenceClickListener().onPreferenceClick(gps);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_acc)).setText("");
        // Clearing acc leaves three fields, so saving is refused with the same toast and no gps
        // value is stored. The gps entry still handles clicks.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Location parameters are not correct", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(app.getString(R.string.fake_gps_value)));
        assertTrue(gps.getOnPreferenceClickListener().onPreferenceClick(gps));
    }

    @Test
    public void historyListsPinnedPlacesAndChoosingOnePinsIt() {
        // A type 0 entry whose data is "lat,lng" and whose description is what the history list
        // shows.
        HistoryManager.getInstance(app).addHistory(0, "12.5,13.5", "Old Town");
        launch();
        chooseInDrawer(R.id.func_history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Old Town", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        settle();
        assertReports("gps", 12.5, 13.5, 1e-6);
    }

    @Test
    public void historyKeepsTheTwentyNewestOfATypeAndOneEntryAPlace() throws Exception {
        HistoryManager history = HistoryManager.getInstance(app);
        history.addHistory(1, "route", "a route");
        // Adds places 0 to 24, then adds 10 again. That entry takes the old 10's place and comes
        // first, as the list is newest first. Capped at 20, the list holds 10 again, then 24 down
        // to 11 and 9 down to 5. The type 1 route is counted apart.
        for (int i = 0; i < 25; i++) {
            history.addHistory(0, i + ",0", "place " + i);
            // Keeps each entry's time distinct, so the newest-first order does not depend on ties.
            Thread.sleep(2);
        }
        history.addHistory(0, "10,0", "place 10 again");
        java.util.List<Object> places = history.getHistory(0);
        assertEquals(20, places.size());
        assertEquals("place 10 again", ((HistoryManager.HistoryEntry) places.get(0)).description);
        assertEquals("24,0", ((HistoryManager.HistoryEntry) places.get(1)).data);
        assertEquals("5,0", ((HistoryManager.HistoryEntry) places.get(19)).data);
        assertEquals(1, history.getHistory(1).size());
    }

    @Test
    public void historyOnNavigationRedrawsTheRouteAndStartsIt() {
        // A route entry: the data is the terminal array, and the description JSON gives from, to
        // and the point count. The list shows it as "Here → There (2 points)".
        HistoryManager.getInstance(app).addHistory(1, "[{\"lat\":0,\"lng\":0},{\"lat\":0,\"lng\":0.01}]",
                "{\"from\":\"Here\",\"to\":\"There\",\"terminals\":2}");
        launch();
        chooseInDrawer(R.id.nav_navigaton);
        // On the navigation screen the history action lists routes. Choosing one redraws markers A
        // and B with their polyline and starts reporting from A.
        chooseInDrawer(R.id.func_history);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Here → There (2 points)", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        settle();
        NavigationFragment navigation = NavigationFragment.getInstance();
        assertEquals("A", navigation.markers.get(0).getTitle());
        assertEquals("B", navigation.markers.get(1).getTitle());
        assertEquals(2, navigation.currentPolyline.getPoints().size());
        assertReports("gps", 0, 0, 1e-6);
    }

    @Test
    public void systemModeIsDisabledUnrootedAndWithGameModeOnlyShowsItsToast() {
        launch();
        // Without root, system mode starts disabled in the drawer, with its usual title.
        MenuItem systemMode = drawer().getMenu().findItem(R.id.nav_system_mode);
        assertFalse(systemMode.isEnabled());
        assertEquals("System mode", systemMode.getTitle().toString());
        // as on a rooted device, where the item can be chosen
        activity.onNavigationItemSelected(systemMode);
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_system_mode_msg), shadowOf(dialog).getMessage().toString());
        // Confirming tries to get root, which fails under the test and shows the root-needed
        // toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("no su here", app.getString(R.string.txt_root_needed), ShadowToast.getTextOfLatestToast());

        // With game mode on, choosing system mode only shows a toast and adds no AlertSystemDialog
        // fragment.
        chooseInDrawer(R.id.nav_game_mode);
        activity.onNavigationItemSelected(systemMode);
        settle();
        assertEquals("Please disable \"Game Mode\" first!", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AlertSystemDialog"));
    }

    @Test
    public void helpShowsThePage() throws Exception {
        launch();
        chooseInDrawer(R.id.nav_help);
        // Help starts another activity, which is built here from that intent. The test checks that
        // its WebView loads the help page from assets and that the asset is not empty.
        Intent intent = shadowOf(app).getNextStartedActivity();
        GeneralHelpActivity help = Robolectric.buildActivity(GeneralHelpActivity.class, intent).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/html/help.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(app.getAssets().open("html/help.html").available() > 0);
    }

    @Test
    public void recentListShowsItsPlacesAndAClickPinsThatPlace() {
        // The place's description is its own coordinates, so the row shows the stub geocoder's
        // street name instead. Below it are the coordinates to four decimals after "geo:".
        HistoryManager.getInstance(app).addHistory(0, "48.85,2.35", "48.85,2.35");
        TestGeocoder.PLACES_NEARBY.add(TestGeocoder.place(48.85, 2.35, "Rue de Rivoli", "Rue de Rivoli", "Paris", null));
        launch();
        RecyclerView recent = activity.findViewById(R.id.rv_recent);
        View row = recent.getChildAt(0);
        assertEquals("Rue de Rivoli", ((TextView) row.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("geo:48.8500, 2.3500", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        // Pressing the row's pinpoint area pins that place, and gps reports it.
        row.findViewById(R.id.rl_recent_pinpoint).performClick();
        settle();
        assertReports("gps", 48.85, 2.35, 1e-6);
    }
}
