/*
 * Robolectric tests of the settings screen, opened through the package's launch intent with one
 * paired device named "Headset". They check that the picker lists that device by name and address,
 * and that the enable checkbox starts and stops the service. They also check that a changed
 * selection reaches the service only while it is enabled, and that the reload then unlocks for a
 * device that is already connected.
 */
package com.rallerel.bsommer.BTUnlocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private Application app;
	private Intent launch;
	private MainActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(paired).setName("Headset");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		// the launcher's way in
		launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the activity through onResume, so the change listener is registered before
		// any test edits a preference.
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private CheckBoxPreference enableService() {
		return (CheckBoxPreference) activity.findPreference("pref_enable_service");
	}

	private MultiSelectListPreference devices() {
		return (MultiSelectListPreference) activity.findPreference("pref_select_bluetooth_devices");
	}

	@Test
	public void launcherOpensSettings() {
		assertEquals(new ComponentName(app, MainActivity.class), launch.getComponent());
		assertNotNull(enableService());
		assertArrayEquals(new CharSequence[] {"Headset"}, devices().getEntries());
		assertArrayEquals(new CharSequence[] {ADDRESS}, devices().getEntryValues());
		assertNotNull(activity.findPreference(app.getString(R.string.pref_screen_on)));
		assertNotNull(activity.findPreference(app.getString(R.string.pref_screen_on_when_charging)));
	}

	@Test
	public void enablePreferenceStartsAndStopsService() {
		ComponentName service = new ComponentName(app, BTUnlockService.class);
		// setChecked stores the value, which fires onSharedPreferenceChanged with the enable key.
		enableService().setChecked(true);
		assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
		enableService().setChecked(false);
		assertEquals(service, shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void deviceSelectionReachesService() {
		devices().setValues(Collections.singleton(ADDRESS));
		// The service is not enabled yet, so a device change starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		// Clearing the selection means the service created below loads no selected devices.
		devices().setValues(Collections.<String>emptySet());

		// The service reads the sticky battery state in onCreate, as set up in
		// BTUnlockServiceTest.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		ServiceController<BTUnlockService> controller = Robolectric.buildService(BTUnlockService.class).create();
		enableService().setChecked(true);
		// Enabling queued a plain start; clearing it makes the next started service the update
		// request.
		shadowOf(app).clearStartedServices();
		String connected = app.getString(R.string.btu_extra_action_connected_state_connected);
		// This intent carries the device-connected action and extras, reporting ADDRESS as
		// connected without a Bluetooth broadcast.
		controller.withIntent(new Intent(app.getString(R.string.btu_action_device_connected_state_changed))
				.putExtra(app.getString(R.string.btu_extra_action_device_connected_state), connected)
				.putExtra(app.getString(R.string.btu_extra_action_connected_state_device_address), ADDRESS))
				.startCommand(0, 1);
		// Still locked, since ADDRESS was not selected when the service loaded its preferences.
		assertTrue(shadowOf(controller.get().mLock).isEnabled());

		devices().setValues(Collections.singleton(ADDRESS));
		// With the service enabled, the selection change is forwarded with the DEVICES_UPDATED
		// action.
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(app.getString(R.string.DEVICES_UPDATED), update.getAction());
		// Delivering it as startId 2 makes the service reload the selection; ADDRESS is still
		// connected, so the keyguard is disabled.
		controller.withIntent(update).startCommand(0, 2);
		assertFalse(shadowOf(controller.get().mLock).isEnabled());
	}
}
