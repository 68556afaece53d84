/*
 * Builds the settings screen from the preference XML, fills the device picker with the bonded
 * Bluetooth devices, and forwards preference edits to BTUnlockService as start, stop or update
 * requests. The change listener is attached in onResume and removed in onPause. Edits are
 * forwarded only while the screen is in the foreground.
 */
package com.rallerel.bsommer.BTUnlocker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen. Turning pref_enable_service on or off starts or stops BTUnlockService;
 * any other change, while the service is enabled, tells the service to reload its preferences.
 */
public class MainActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "BTUnlockMainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The paired devices are shown by name and stored by address, which the service matches
		List<CharSequence> names = new ArrayList<CharSequence>();
		List<CharSequence> addresses = new ArrayList<CharSequence>();
		// Names and addresses are appended in the same order, so entry i and value i always
		// describe the same device; with no bonded devices both arrays end up empty.
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			names.add(device.getName());
			addresses.add(device.getAddress());
		}
		MultiSelectListPreference devicesPref = (MultiSelectListPreference) findPreference("pref_select_bluetooth_devices");
		devicesPref.setEntries(names.toArray(new CharSequence[0]));
		devicesPref.setEntryValues(addresses.toArray(new CharSequence[0]));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration pairs with the unregister call in onPause; without it setChecked or
		// setValues on a preference would never reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.v(TAG, "onSharedPreferenceChanged, key = " + key);
		Intent i = new Intent(this, BTUnlockService.class);
		// The enable key decides between starting and stopping, using its new stored value.
		if ("pref_enable_service".equals(key)) {
			if (prefs.getBoolean(key, false))
				startService(i);
			else
				stopService(i);
		} else if (prefs.getBoolean("pref_enable_service", false)) {
			// startService on an already running service delivers this action to its
			// onStartCommand rather than creating a second instance.
			i.setAction(getString(R.string.DEVICES_UPDATED));
			startService(i);
		}
	}
}
