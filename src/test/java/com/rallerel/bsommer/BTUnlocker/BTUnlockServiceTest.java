/*
 * Robolectric tests drive BTUnlockService with the broadcasts it reacts to, and check the keyguard
 * lock, the ongoing notification and the wake lock. setUp stores one selected address and a sticky
 * battery broadcast that reports the phone as unplugged. Each test then builds the service through
 * create() and feeds it events through send(), which passes whatever the receiver started on to
 * the service's onStartCommand. The keyguard state is read from the shadow of the service's mLock
 * field. The wake lock is read from the one PowerManager created last.
 */
package com.rallerel.bsommer.BTUnlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BTUnlockServiceTest {

	/**
	 * SELECTED is the only address in pref_select_bluetooth_devices; OTHER is never selected, so
	 * its events must leave the lock alone.
	 */
	private static final String SELECTED = "00:11:22:33:44:55";
	private static final String OTHER = "66:77:88:99:AA:BB";

	private Application app;
	/**
	 * Set by create(); send(), keyguardEnabled() and the destroy step all use it, so create() has
	 * to run first in each test.
	 */
	private ServiceController<BTUnlockService> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet("pref_select_bluetooth_devices", Collections.singleton(SELECTED)).commit();
		// Android keeps the last battery state as a sticky broadcast; the service reads it in onCreate
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}

	/**
	 * key is a string resource id, turned into the preference key with getString.
	 */
	private void setPref(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
	}

	private BTUnlockService create() {
		controller = Robolectric.buildService(BTUnlockService.class).create();
		return controller.get();
	}

	/** Sends a system broadcast and hands what BTMainReceiver starts on to the service. */
	private void send(Intent broadcast) {
		app.sendBroadcast(broadcast);
		// Broadcasts are delivered on the main looper; idling it runs the receivers before the
		// started-service queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent forwarded;
		// The loop drains the whole queue, so every start request the receiver made reaches the
		// service, each with startId 1.
		while ((forwarded = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(BTUnlockService.class.getName(), forwarded.getComponent().getClassName());
			controller.withIntent(forwarded).startCommand(0, 1);
		}
	}

	private static Intent acl(String action, String address) {
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	private boolean keyguardEnabled() {
		return shadowOf(controller.get().mLock).isEnabled();
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(BTUnlockService.NOTIFICATION_ID);
	}

	private static boolean wakeLockHeld() {
		// Takes the most recently created wake lock, which here is the service's; calling it
		// before any wake lock exists would fail.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void bootStartsServiceOnlyWhenEnabled() {
		// pref_enable_service is still unset at this point, so boot must not start anything.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_service", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new ComponentName(app, BTUnlockService.class), shadowOf(app).getNextStartedService().getComponent());
	}

	@Test
	public void selectedDeviceUnlocksWhileConnected() {
		create();
		// USER_PRESENT first satisfies the screen gate, so the device events below alone decide
		// the lock.
		send(new Intent(Intent.ACTION_USER_PRESENT));
		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, OTHER));
		assertTrue(keyguardEnabled());
		assertNull(notification());

		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, SELECTED));
		assertFalse(keyguardEnabled());
		Notification shown = notification();
		assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
		assertEquals(app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(new ComponentName(app, MainActivity.class),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent());

		// Losing an unselected device keeps the unlock that SELECTED holds.
		send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, OTHER));
		assertFalse(keyguardEnabled());
		send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, SELECTED));
		assertTrue(keyguardEnabled());
		assertNull(notification());
	}

	@Test
	public void headsetConnectedAtStartUnlocks() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The headset proxy reports SELECTED as connected before the service exists, so the unlock
		// must come from the check in onCreate with no ACL broadcast.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice(SELECTED));
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

		create();
		assertFalse(keyguardEnabled());
		// The proxy must have been closed again once the connected devices were read.
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
	}

	@Test
	public void screenStateGatesUnlock() {
		shadowOf(app.getSystemService(PowerManager.class)).setIsScreenOn(false);
		create();
		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, SELECTED));
		// A selected device connected while the screen is off does not unlock.
		assertTrue(keyguardEnabled());
		// SCREEN_ON alone does not count while the keyguard is up: the user must unlock once
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(keyguardEnabled());
		send(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(keyguardEnabled());

		// with the screen off the keyguard stays disabled, but a lost device re-enables it
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(keyguardEnabled());
		send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, SELECTED));
		assertTrue(keyguardEnabled());
		// Reconnecting with the screen still off stays locked: a fresh USER_PRESENT is needed, as
		// above.
		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, SELECTED));
		assertTrue(keyguardEnabled());
	}

	@Test
	public void keepScreenOnHoldsWakeLockWhileUnlocked() {
		setPref(R.string.pref_screen_on, true);
		create();
		// Even with pref_screen_on set, the wake lock is taken only once the device unlocks.
		assertFalse(wakeLockHeld());
		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, SELECTED));
		assertTrue(wakeLockHeld());
		// Screen off releases the wake lock and screen on takes it again, while the device stays
		// connected.
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(wakeLockHeld());
		send(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(wakeLockHeld());
		// without the charging condition, unplugging keeps the screen on
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(wakeLockHeld());
		send(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, SELECTED));
		assertFalse(wakeLockHeld());
	}

	@Test
	public void keepScreenOnWhenChargingFollowsPower() {
		setPref(R.string.pref_screen_on, true);
		setPref(R.string.pref_screen_on_when_charging, true);
		create();
		send(acl(BluetoothDevice.ACTION_ACL_CONNECTED, SELECTED));
		assertFalse(keyguardEnabled());
		// Unlocked but, per the sticky battery broadcast, not plugged in, so the charging
		// condition holds the wake lock back.
		assertFalse(wakeLockHeld());
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(wakeLockHeld());
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertFalse(wakeLockHeld());
		send(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(wakeLockHeld());

		// Destroying the service undoes all three effects: wake lock released, keyguard
		// re-enabled, notification cancelled.
		controller.destroy();
		assertFalse(wakeLockHeld());
		assertTrue(keyguardEnabled());
		assertNull(notification());
	}
}
