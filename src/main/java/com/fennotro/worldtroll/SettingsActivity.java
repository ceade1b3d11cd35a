package com.fennotro.worldtroll;

import android.app.Activity;
import android.os.Bundle;

/** Shows the manual fake-location settings. */
public class SettingsActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(android.R.id.content, new LocationSettingsFragment())
          .commit();
    }
  }
}
