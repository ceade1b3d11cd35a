/*
 * Launches the app under Robolectric with an intent built from system properties and lets two
 * seconds of app time pass. It then prints the title and each drawer item with its state, the
 * visible map screen and the toolbar options. It also prints the last location the gps, network
 * and fused providers reported, and any latest toast or showing alert dialog. It uses
 * launcherIntent, launch, waitFor, drawer and reported from AppTest, and asserts nothing.
 */
package com.fennotro.worldtroll;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import common.base.app.map.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app (README: mvn -B test -Dtest=LaunchApp) and prints what its screen shows. Not part
 * of the test run. -Daction=ACTION and -Dextras='NAME=value;NAME=value' set the starting intent.
 */
public class LaunchApp extends AppTest {

    @Test
    public void startAndShowTheScreen() {
        Intent intent = launcherIntent();
        String action = System.getProperty("action");
        // A non-empty action replaces the launcher intent with a new intent that carries only that
        // action.
        if (action != null && !action.isEmpty()) {
            intent = new Intent(action);
        }
        String extras = System.getProperty("extras");
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(";")) {
                // Each pair must contain '='. It is split at the first one, so 'q=a=b' gives the
                // name q and the value 'a=b'.
                String name = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                // Whole numbers, negative ones included, go in as long extras, so DURATION=2
                // becomes 2L. Anything else, such as 1.5, stays a string. A run of digits too long
                // for a long makes parseLong throw.
                if (value.matches("-?\\d+")) {
                    intent.putExtra(name, Long.parseLong(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
        }
        launch(intent);
        // Lets two seconds of app time pass, so started runs have reported before the screen is
        // read.
        waitFor(Duration.ofSeconds(2));

        System.out.println("== " + activity.getTitle());
        System.out.println("Drawer:");
        Menu drawerMenu = drawer().getMenu();
        for (int i = 0; i < drawerMenu.size(); i++) {
            MenuItem item = drawerMenu.getItem(i);
            System.out.println("  " + item.getTitle() + (item.isEnabled() ? "" : " [disabled]")
                    + (item.isChecked() ? " [checked]" : "") + (item.isVisible() ? "" : " [hidden]"));
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a visible MapFragment is printed. A map screen the fragment manager holds but
            // hides is left out.
            if (fragment instanceof MapFragment && fragment.isVisible()) {
                System.out.println("Screen: " + ((MapFragment) fragment).getTagName());
            }
        }
        System.out.println("Options menu:");
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < options.size(); i++) {
            System.out.println("  " + options.getItem(i).getTitle());
        }
        for (String provider : new String[]{"gps", "network", "fused"}) {
            // A null from reported, meaning the provider has reported nothing, prints as '-'.
            Location location = reported(provider);
            System.out.println("Location " + provider + ": " + (location == null ? "-"
                    : location.getLatitude() + ", " + location.getLongitude()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read, and only when it is an AlertDialog that is still
        // showing.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
