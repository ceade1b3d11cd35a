/*
 * Handles the OK button of the fake location dialog: it checks the four entered values, stores
 * them as one space-separated string under the click listener's value key, and rewrites that
 * preference's summary in the same Lat/Lon/Alt/Acc form the fragment builds. It reaches the
 * fragment, the preference store and the resource ids through the click listener that created it.
 */
package com.fennotro.worldtroll;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.Toast;

class LocationSaveListener implements DialogInterface.OnClickListener {
	final LocationClickListener clickListener;
	final EditText latField;
	final EditText lonField;
	final EditText altField;
	final EditText accField;

	LocationSaveListener(LocationClickListener locationClickListener,
			EditText edtLatitude, EditText edtLongitude, EditText edtAltitude,
			EditText edtAccuracy) {
		clickListener = locationClickListener;
		this.latField = edtLatitude;
		this.lonField = edtLongitude;
		this.altField = edtAltitude;
		this.accField = edtAccuracy;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The fields are joined as one value, which is stored only if it splits, as every reader
		// splits it, into four numbers; an empty field or one holding a space is turned away.
		String prefStr = latField.getText()
				.toString()
				+ " "
				+ lonField.getText()
						.toString()
				+ " "
				+ altField.getText()
						.toString()
				+ " "
				+ accField
						.getText()
						.toString();
		String[] parts = prefStr.split(" ");
		try {
			for (String part : parts) {
				Double.parseDouble(part);
			}
		} catch (NumberFormatException e) {
			// Emptying the array sends a non-numeric field through the same length check and toast
			// as a wrong count of values.
			parts = new String[0];
		}
		if (parts.length != 4) {
			Toast.makeText(clickListener.settingsFragment.getActivity(),
					"Location parameters are not correct", Toast.LENGTH_SHORT).show();
			return;
		}

		SharedPreferences.Editor editor = this.clickListener.preferences.edit();
		editor.putString(
				this.clickListener.settingsFragment
						.getString(this.clickListener.valueKeyRes),
				prefStr);
		// commit writes synchronously, so the value is stored before the summary is changed.
		editor.commit();

		PreferenceFragment preferenceFragment = this.clickListener.settingsFragment;
		// The summary uses the raw field text, so it shows exactly what was stored.
		preferenceFragment
				.findPreference(preferenceFragment.getString(this.clickListener.summaryKeyRes))
				.setSummary(
						"Lat: "
								+ latField.getText().toString()
								+ " Lon: "
								+ lonField.getText()
										.toString()
								+ " Alt: "
								+ altField.getText()
										.toString()
								+ " Acc: "
								+ accField
										.getText().toString());
		dialog.cancel();
	}
}
