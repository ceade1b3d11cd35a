/*
 * Settings screen for the fake location options. On creation it loads the preference layout and
 * copies the values kept in the private ITROLL_SETTINGS_PREF file into the widgets and their
 * summaries. Each of the three location entries (GPS, network, fused) gets a summary and a click
 * listener that opens an edit dialog. While the fragment is resumed it listens to the screen's own
 * preference store and copies each listed change into the private file, which keeps that file in
 * step with the widgets.
 */
package com.fennotro.worldtroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocationSettingsFragment extends PreferenceFragment implements
		OnSharedPreferenceChangeListener {

	/**
	 * Concatenations of the watched keys. A changed key counts as listed when it occurs anywhere
	 * inside the string, and the value keys are checked first.
	 */
	private String enabledKeys;
	private String valueKeys;

	/**
	 * Fills one location preference's summary from its stored value, or from its default resource
	 * when nothing is stored, and attaches the dialog listener. With fewer than four
	 * space-separated parts it shows a toast and leaves the preference with neither a summary nor
	 * a listener. For "1.5 2.5 30 10" the summary reads "Lat: 1.5 Lon: 2.5 Alt: 30 Acc: 10".
	 */
	private void setupLocationPreference(final SharedPreferences prefs,
			int summaryKeyResId, int valueKeyResId, int defaultValueResId) {
		String prefData = prefs.getString(getString(valueKeyResId), null);
		final String prefStr[];

		if (prefData != null) {
			prefStr = prefData.split(" ");
		} else {
			String defStr = getString(defaultValueResId);
			prefStr = defStr.split(" ");
		}

		if (prefStr.length < 4) {
			Toast.makeText(getActivity(), "Location parameters are not correct",
					Toast.LENGTH_SHORT).show();
			return;
		}

		String summaryStr = "Lat: " + prefStr[0] + " Lon: " + prefStr[1]
				+ " Alt: " + prefStr[2] + " Acc: " + prefStr[3];
		findPreference(getString(summaryKeyResId)).setSummary(summaryStr);

		findPreference(getString(summaryKeyResId))
				.setOnPreferenceClickListener(
						new LocationClickListener(this, prefs, valueKeyResId,
								defaultValueResId, summaryKeyResId));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_settings);
		// create preference for save shared data
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
		((CheckBoxPreference) findPreference(getString(R.string.cb_enable_fake_location_manually)))
				.setChecked(prefs.getBoolean(
						getString(R.string.cb_enable_fake_location_manually),
						false));

		// The stored mode, or the first entry value by default, is parsed as an integer and then
		// used as a position in both the value array and the label array. A non-numeric or
		// out-of-range stored value therefore ends in an exception.
		int mode_index = Integer.parseInt(prefs.getString(
				getString(R.string.list_location_mode),
				getResources().getStringArray(
						R.array.list_location_entries_values)[0]));
		((ListPreference) findPreference(getString(R.string.list_location_mode)))
				.setValueIndex(mode_index);

		findPreference(getString(R.string.list_location_mode)).setSummary(
				getResources().getStringArray(R.array.list_location_entries)[mode_index]);

		((CheckBoxPreference) findPreference(getString(R.string.cb_enable_fake_gps_data)))
				.setChecked(prefs.getBoolean(
						getString(R.string.cb_enable_fake_gps_data), false));

		// Each delay summary shows the stored text, or "0" when nothing is stored.
		String delay_fixed_str = prefs.getString(getString(R.string.edtxt_fake_gps_delay),
				"0");
		findPreference(getString(R.string.edtxt_fake_gps_delay)).setSummary(
				delay_fixed_str);

		setupLocationPreference(prefs, R.string.edtxt_gps, R.string.fake_gps_value,
				R.string.default_gps);

		((CheckBoxPreference) findPreference(getString(R.string.cb_enable_fake_network_data)))
				.setChecked(prefs.getBoolean(
						getString(R.string.cb_enable_fake_network_data), false));
		delay_fixed_str = prefs.getString(getString(R.string.edtxt_fake_network_delay),
				"0");
		findPreference(getString(R.string.edtxt_fake_network_delay)).setSummary(
				delay_fixed_str);

		setupLocationPreference(prefs, R.string.edtxt_network,
				R.string.fake_network_value, R.string.default_network);

		((CheckBoxPreference) findPreference(getString(R.string.cb_enable_fake_fused_data)))
				.setChecked(prefs.getBoolean(
						getString(R.string.cb_enable_fake_fused_data), false));
		delay_fixed_str = prefs.getString(getString(R.string.edtxt_fake_fused_delay),
				"0");
		findPreference(getString(R.string.edtxt_fake_fused_delay)).setSummary(
				delay_fixed_str);

		setupLocationPreference(prefs, R.string.edtxt_fused, R.string.fake_fused_value,
				R.string.default_fused);
		enabledKeys = getString(R.string.cb_enable_fake_location_manually)
				+ getString(R.string.cb_enable_fake_gps_data)
				+ getString(R.string.cb_enable_fake_network_data)
				+ getString(R.string.cb_enable_fake_fused_data);
		valueKeys = getString(R.string.list_location_mode)
				+ getString(R.string.fake_gps_value)
				+ getString(R.string.fake_network_value)
				+ getString(R.string.fake_fused_value)
				+ getString(R.string.edtxt_fake_gps_delay)
				+ getString(R.string.edtxt_fake_network_delay)
				+ getString(R.string.edtxt_fake_fused_delay);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listening stops while the fragment is paused and restarts in onResume, so changes made
		// while the screen is hidden are not copied.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {

		// The target is the private file that onCreate read from, while the value comes from the
		// store that raised the event.
		SharedPreferences prefs = getActivity().getSharedPreferences(
				"ITROLL_SETTINGS_PREF", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		if (valueKeys.contains(key)) {
			String prefData = sharedPreferences.getString(key, null);
			editor.putString(key, prefData);

			String summary = prefData;

			// The mode list stores an index string, so its summary is the label at that index: a
			// value of "1" shows the second entry of list_location_entries.
			if (key.equals(getString(R.string.list_location_mode))) {
				summary = getResources().getStringArray(
						R.array.list_location_entries)[Integer
						.parseInt(prefData)];
			}

			findPreference(key).setSummary(summary);
		} else if (enabledKeys.contains(key)) {
			// Check boxes are copied as booleans, with false used if the key is absent.
			editor.putBoolean(key, sharedPreferences.getBoolean(key, false));
		}

		editor.commit();
	}
}
