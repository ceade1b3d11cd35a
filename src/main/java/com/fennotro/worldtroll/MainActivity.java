/*
 * Hosts the main map screen: a navigation drawer switches between a pinpoint and a navigation map
 * fragment, sets the map type, opens help, history and system-mode dialogs, toggles game mode and
 * asks the location service to show its joystick. The map type and game mode are stored in the
 * ITROLL_SETTINGS_PREF preferences and restored in onCreate, while currentFragment and
 * selectedMapId link drawer choices to the screen shown. The launch intent's action picks the
 * starting screen, both at creation and through onNewIntent, and onPostResume replaces the intent
 * once a screen has handled it. A Google API client is connected on creation and disconnected on
 * destroy.
 */
package com.fennotro.worldtroll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.android.material.navigation.NavigationView;
import com.fennotro.worldtroll.location.FakeLocationService;
import com.fennotro.worldtroll.location.FakeLocationServiceSuperMode;
import com.fennotro.worldtroll.root.RootDetector;
import com.fennotro.worldtroll.systemmode.SystemModeDialogFragment;
import common.base.app.BaseActivity;
import common.base.app.map.MapFragment;
import app.net.MockLocationUtils;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * Screen now shown; null until showFragment first runs, and drawer actions that need a map do
   * nothing while it is null.
   */
  private MapFragment currentFragment = null;
  /**
   * Menu id of the map type in use; its drawer item stays disabled so it can't be picked again,
   * and it is saved under KEY_SELECTED_MAP.
   */
  private int selectedMapId = R.id.func_map;
  NavigationView navigationView;
  SwitchCompat gameModeSwitch;
  /**
   * Built and connected in onCreate, handed out by getGoogleApiClient, and disconnected in
   * onDestroy only while connected.
   */
  GoogleApiClient googleApiClient;

  @Override
  public void onBackPressed() {
    // close the drawer first if it is open
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
    builder.addApi(Places.c);
    builder.addApi(Places.d);
    googleApiClient = builder.build();
    googleApiClient.connect();

    setContentView(R.layout.activity_main);

    initBaseViews();

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // If the stored id matches no menu item, findItem returns null and the plain map type is used
    // instead, which keeps the setEnabled call below from failing.
    selectedMapId = getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).getInt("KEY_SELECTED_MAP", R.id.func_map);
    MenuItem selectedMapItem = navigationView.getMenu().findItem(selectedMapId);
    if (selectedMapItem == null) {
      selectedMapId = R.id.func_map;
      selectedMapItem = navigationView.getMenu().findItem(selectedMapId);
    }
    selectedMapItem.setEnabled(false);

    // System mode is only enabled on rooted devices, and its title offers the mode that is not
    // active: user mode while super mode is on.
    boolean isRoot = new RootDetector(this).isRooted();
    boolean isSuperMode = MockLocationUtils.isSuperMode(this);
    navigationView.getMenu().findItem(R.id.nav_system_mode).setEnabled(isRoot);
    navigationView.getMenu().findItem(R.id.nav_system_mode)
                  .setTitle(getString(isSuperMode ? R.string.txt_user_mode : R.string.txt_system_mode));

    // The game-mode row's action view is a switch; its saved state sets both the switch and
    // whether the joystick row is visible.
    gameModeSwitch = (SwitchCompat) MenuItemCompat.getActionView(navigationView.getMenu().findItem(R.id.nav_game_mode));
    gameModeSwitch.setChecked(getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).getBoolean("KEY_GAME_MODE", false));
    final MenuItem joystickItem = navigationView.getMenu().findItem(R.id.nav_joystick);
    joystickItem.setVisible(gameModeSwitch.isChecked());
    gameModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch sits in the open drawer, so this call closes the drawer rather than leaving
        // the activity.
        onBackPressed();
        joystickItem.setVisible(isChecked);

        SharedPreferences.Editor editor = getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
        editor.putBoolean("KEY_GAME_MODE", isChecked);
        editor.apply();

        // Only a shown screen that implements FakeLocationToggle is told of the change right away.
        if (currentFragment instanceof FakeLocationToggle) {
          ((FakeLocationToggle) currentFragment).applyFakeLocation(isChecked);
        }
      }
    });

    Intent intent = getIntent();
    String action = intent.getAction();
    // A FROM_3RD_APP_NAVI launch opens navigation; any other start opens pinpoint, and
    // performIdentifierAction routes the choice through onNavigationItemSelected like a drawer
    // tap.
    if (action != null && action.equals("FROM_3RD_APP_NAVI")) {
      navigationView.setCheckedItem(R.id.nav_navigaton);
      navigationView.getMenu().performIdentifierAction(R.id.nav_navigaton, 0);
    } else {
      navigationView.setCheckedItem(R.id.nav_pinpoint);
      navigationView.getMenu().performIdentifierAction(R.id.nav_pinpoint, 0);
    }
  }

  @Override
  protected void onDestroy() {
    if (googleApiClient != null && googleApiClient.isConnected()) {
      googleApiClient.disconnect();
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // For the two FROM_3RD_APP actions the matching screen is selected directly; any other action
    // leaves the current screen in place.
    if (intent != null) {
      if (!isFinishing()) {
        setIntent(intent);
        final String action = intent.getAction();
        if (action != null) {
          NavigationView navigationView = findViewById(R.id.nav_view);
          navigationView.setNavigationItemSelectedListener(this);
          if (action.equals("FROM_3RD_APP_PINPOINT")) {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_pinpoint));
            navigationView.setCheckedItem(R.id.nav_pinpoint);
          } else if (action.equals("FROM_3RD_APP_NAVI")) {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.nav_navigaton));
            navigationView.setCheckedItem(R.id.nav_navigaton);
          }
        }
      }
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    // the screen shown has handled the intent: neither a screen chosen later in the drawer nor a return to this one must handle it again
    setIntent(new Intent(Intent.ACTION_MAIN));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    if (id == R.id.action_settings) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  public GoogleApiClient getGoogleApiClient() {
    return googleApiClient;
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    // Each map screen comes from getInstance, and the saved map type is applied after showing it
    // so both screens use the same type.
    if (id == R.id.nav_pinpoint) {
      setTitle("Pinpoint");
      showFragment(PinpointFragment.getInstance());
      if (currentFragment != null) {
        currentFragment.onMapTypeSelected(selectedMapId);
      }
    } else if (id == R.id.nav_navigaton) {
      setTitle("Navigation");
      showFragment(NavigationFragment.getInstance());
      if (currentFragment != null) {
        currentFragment.onMapTypeSelected(selectedMapId);
      }
    } else if (id == R.id.nav_help) {
      Intent webIntent = new Intent(this, GeneralHelpActivity.class);
      webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(webIntent);
    } else if (id == R.id.func_history) {
      if (currentFragment != null) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        HistoryDialogFragment historyFragment = new HistoryDialogFragment();
        Bundle args = new Bundle();
        // The history dialog gets TYPE 0 when the shown screen's tag contains PinpointFragment.TAG
        // and 1 otherwise, for example 1 on the navigation screen.
        args.putInt("TYPE", currentFragment.getTagName()
                                           .contains(PinpointFragment.TAG) ? 0 : 1);
        historyFragment.setArguments(args);
        historyFragment.show(fragmentManager, "HistoryDialogFragment");
      }
    } else if (id == R.id.func_map || id == R.id.func_satellite || id == R.id.func_terrain) {
      // The new item is disabled, the previous one re-enabled and the choice saved; with no screen
      // shown nothing changes.
      if (currentFragment != null) {
        currentFragment.onMapTypeSelected(id);
        item.setEnabled(false);
        navigationView.getMenu().findItem(selectedMapId).setEnabled(true);
        selectedMapId = id;
        SharedPreferences.Editor editor = getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).edit();
        editor.putInt("KEY_SELECTED_MAP", selectedMapId);
        editor.apply();
      }
    } else if (id == R.id.nav_system_mode) {
      // While game mode is stored as on, this returns early with a toast and the drawer stays
      // open.
      if (getSharedPreferences("ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE).getBoolean("KEY_GAME_MODE", false)) {
        Toast.makeText(this, "Please disable \"Game Mode\" first!", Toast.LENGTH_LONG).show();
        return true;
      }
      new SystemModeDialogFragment().show(getSupportFragmentManager(), "AlertSystemDialog");
    } else if (id == R.id.nav_game_mode) {
      // Tapping the row flips the switch, whose listener above saves and applies the new state.
      gameModeSwitch.setChecked(!gameModeSwitch.isChecked());
    } else if (id == R.id.nav_joystick) {
      // The request goes to the super-mode service when super mode is on, otherwise to the normal
      // service.
      Intent showJoystickIntent =
        new Intent(this, MockLocationUtils.isSuperMode(this) ? FakeLocationServiceSuperMode.class :
          FakeLocationService.class);
      showJoystickIntent.setAction("com.fennotro.worldtroll.location.FakeLocationService.ACTION_SHOW_JOYSTICK");
      startService(showJoystickIntent);
    }

    // Every branch except the blocked system-mode case ends here with the drawer closed.
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  /**
   * Shows one map screen at a time in fg_main_content; a null fragment is ignored.
   */
  private void showFragment(MapFragment fragment) {
    if (fragment != null) {
      // An int plus a String concatenates, so the tag is the container id's decimal digits
      // followed by the screen's tag name, the same on every call for that screen.
      String currentTag = R.id.fg_main_content + fragment.getTagName();

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      if (currentFragment != null) {
        // a hidden screen is not resumed, so only the screen shown handles the activity's intent
        transaction.hide(currentFragment).setMaxLifecycle(currentFragment, Lifecycle.State.STARTED);
      }

      // A screen added earlier is shown again rather than added twice; picking the screen already
      // shown hides and shows it in one transaction, leaving it visible.
      if (fragmentManager.findFragmentByTag(currentTag) != null) {
        transaction.show(fragment);
      } else {
        transaction.add(R.id.fg_main_content, fragment, currentTag);
      }
      // Raising the shown screen to RESUMED lifts the STARTED cap it got when it was last hidden.
      transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
      transaction.commit();
      // commit runs the transaction later, but currentFragment is updated now, so the calls that
      // follow in onNavigationItemSelected use the new screen.
      currentFragment = fragment;
    }
  }

  @Override
  public String getBannerAdUnitId() {
    return "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  }

  @Override
  public String getAppId() {
    return "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
  }
}
