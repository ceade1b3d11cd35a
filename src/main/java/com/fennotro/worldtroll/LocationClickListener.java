/*
 * Opens a dialog for editing one stored fake location when its preference is clicked. The fragment
 * creates one listener per location preference and passes it the key of the stored value, a
 * default resource and the key of the preference whose summary shows that value. The listener
 * pre-fills four fields from the stored space-separated string and hands them to a save listener
 * that checks them and writes them back.
 */
package com.fennotro.worldtroll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class LocationClickListener implements Preference.OnPreferenceClickListener {
		final LocationSettingsFragment settingsFragment;
		final SharedPreferences preferences;
		/**
		 * Resource ids, resolved through the fragment each time they are used: the key the value
		 * string is stored under, the fallback string used when nothing is stored, and the key of
		 * the preference that shows the summary.
		 */
		final int valueKeyRes;
		final int defaultRes;
		final int summaryKeyRes;

		LocationClickListener(LocationSettingsFragment settingsFragment,
				SharedPreferences preferences, int valueKeyRes,
				int defaultRes, int summaryKeyRes) {
			this.settingsFragment = settingsFragment;
			this.preferences = preferences;
			this.valueKeyRes = valueKeyRes;
			this.defaultRes = defaultRes;
			this.summaryKeyRes = summaryKeyRes;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			LayoutInflater inflater = settingsFragment.getActivity()
					.getLayoutInflater();
			final View loc_dialog_view = inflater.inflate(
					R.layout.dialog_input_fake_loc, null);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					settingsFragment.getActivity());

			dialogBuilder.setTitle("Fake location data");
			dialogBuilder.setView(loc_dialog_view);

			EditText edtLatitude = loc_dialog_view
					.findViewById(R.id.edt_lat);
			EditText edtLongitude = loc_dialog_view
					.findViewById(R.id.edt_lon);
			EditText edtAltitude = loc_dialog_view
					.findViewById(R.id.edt_alt);
			EditText edtAccuracy = loc_dialog_view
					.findViewById(R.id.edt_acc);

			// A stored value takes priority over the default, and both are split on single spaces,
			// so "1 2 3" yields only three parts.
			String prefData = preferences.getString(
					settingsFragment.getString(valueKeyRes), null);
			String prefStr[];
			if (prefData != null) {
				prefStr = prefData.split(" ");
			} else {
				String defStr = settingsFragment.getString(defaultRes);
				prefStr = defStr.split(" ");
			}
			// With fewer than four parts no dialog opens and false reports the click as unhandled;
			// any parts past the fourth are ignored.
			if (prefStr.length < 4) {
				Toast.makeText(settingsFragment.getActivity(),
						"Location parameters are not correct",
						Toast.LENGTH_SHORT).show();
				return false;
			}

			edtLatitude.setText(prefStr[0]);
			edtLongitude.setText(prefStr[1]);
			edtAltitude.setText(prefStr[2]);
			edtAccuracy.setText(prefStr[3]);

			dialogBuilder.setPositiveButton(android.R.string.ok,
					new LocationSaveListener(this, edtLatitude, edtLongitude, edtAltitude, edtAccuracy));
			dialogBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog locationDialog = dialogBuilder.create();
			locationDialog.show();
			return true;
		}
	}
