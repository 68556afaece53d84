/*
 * Keeps the lock screen disabled while the screen is on and at least one user-selected Bluetooth
 * device is connected, and re-enables it when none is. Selected addresses come from shared
 * preferences, and connected addresses come from ACL broadcasts plus a one-time headset-profile
 * query at start. Commands arrive through onStartCommand and feed doKeyguardAction, which calls
 * EnableKeyguard to switch the keyguard lock, a screen-bright wake lock and an ongoing
 * notification together. The wake lock is only acquired while this service has the keyguard
 * disabled and the keep-screen-on preferences allow it. onDestroy unregisters the receiver and
 * undoes the wake lock, the notification and the keyguard change.
 */
package com.rallerel.bsommer.BTUnlocker;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class BTUnlockService extends Service {

	protected static final String TAG = "BT Unlock Service";

	/**
	 * One instance is registered for all seven actions, so the single unregisterReceiver in
	 * onDestroy removes them all.
	 */
	BTMainReceiver btReceiver;

	// Registers the devices already connected on the queried profile, then closes the proxy
	private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceDisconnected(int profile) {
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// The headset proxy reports devices connected before the service's ACL receiver
			// existed, which the broadcasts alone would miss.
			List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
			for (BluetoothDevice device : mDevices) {
				Log.v("onServiceConnected", "|" + device.getName()
						+ " | " + device.getAddress() + " | "
						+ proxy.getConnectionState(device) + "(connected = " + BluetoothProfile.STATE_CONNECTED +")");
				addConnectedBluetoothDevice(device.getAddress());	
			}
			doKeyguardAction();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// The proxy is closed after one pass, so this listener serves only the single query
			// made at startup.
			mBluetoothAdapter.closeProfileProxy(profile, proxy);
	    }
	};

	/**
	 * Holds SCREEN_ON or SCREEN_OFF; seeded from PowerManager in onCreate, then changed only by
	 * screen-state commands.
	 */
	int mScreenStatus;
	boolean mNotificationIcon = false;
	private static final int SCREEN_OFF = 0;
	private static final int SCREEN_ON = 1;
	private static final int BTU_POWER_DISCONNECTED = 0;
	private static final int BTU_POWER_CONNECTED = 1;

	private int mPowerState;
	private boolean mScreenOnWhenChargingEnabled;
	private boolean mKeepScreenOnEnabled;
	/**
	 * Created in onCreate but not acquired there; doKeepScreenOn acquires and releases it, and
	 * onDestroy releases it if still held.
	 */
	private PowerManager.WakeLock wLock;

	static final int NOTIFICATION_ID = 23235;

	boolean mLastIsKeyguardEnabled;
	/**
	 * Stays null when the preference was never saved, and isSelectedDevicesConnected then reports
	 * false.
	 */
	Set<String> mSelectedBluetoothDevices;
	// Using a list because I think it will suffice for now
	ArrayList<String> mConnectedBluetoothDevices;
	SharedPreferences mAppPrefs;
	Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// mLock must exist before anything reaches EnableKeyguard, which uses it without a null
		// check.
		mLock = keyguardManager.newKeyguardLock("keyguard");

		// application context preference manager
		mContext = getApplicationContext();
		// mAppPrefs has to be set before initializeSelectedBluetoothDevicesSet, because
		// getSelectedDevicesList reads from it.
		mAppPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		// get the saved keep screen on preferences
		mKeepScreenOnEnabled = mAppPrefs.getBoolean(getString(R.string.pref_screen_on), false);
		mScreenOnWhenChargingEnabled = mAppPrefs.getBoolean(getString(R.string.pref_screen_on_when_charging), false);

		// set up the connected and selected bt device lists
		initializeConnectedBluetoothDevicesSet();
		initializeSelectedBluetoothDevicesSet();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen broadcasts only report changes, so the starting screen state is read here.
		if (pm.isScreenOn()) {
			mScreenStatus = SCREEN_ON;
		} else {
			mScreenStatus = SCREEN_OFF;
		}
		wLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						TAG);
		// This is the only place the charger is polled; afterwards only power broadcasts update
		// mPowerState.
		if (isChargerConnected(mContext)) 
			mPowerState = BTU_POWER_CONNECTED;
		else
			mPowerState = BTU_POWER_DISCONNECTED;
		Log.v(TAG, "mPowerState = " + mPowerState);
		
		btReceiver = new BTMainReceiver();

		IntentFilter intentFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		registerReceiver(btReceiver, intentFilter);
		intentFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
		registerReceiver(btReceiver, intentFilter);
		
		// pick up a headset that is already connected when the service starts
		checkIfBtHeadsetConnected();
	}

	public void onDestroy() {
		Log.v(TAG, "My Service destroyed");
		unregisterReceiver(btReceiver);
		if (wLock.isHeld()) {
			Log.v(TAG, "Return screen to original state");
			wLock.release();
		}
		if (mNotificationIcon)
			putNotificationIcon(false);
		// If this service left the keyguard disabled, it is re-enabled so the device does not stay
		// unlocked after the service stops.
		if ((mLock != null) && (!mIsKeyguardEnabled))
			EnableKeyguard(true);
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand, intent = " + intent +  " flags = " + flags + " startId = " + startId);
		// A null intent is what the system passes when it restarts the service, so there is
		// nothing to dispatch.
		if (intent == null) {
			return super.onStartCommand(null, flags, startId);
		}
		String action = intent.getAction();
		if (action == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		if (action.equals(getString(R.string.DEVICES_UPDATED))) {
			// Reload the selected devices and screen preferences
			boolean oldKeepScreenOnEnabled = mKeepScreenOnEnabled;
			Log.v(TAG, "Received devices update");
			initializeSelectedBluetoothDevicesSet();
			mKeepScreenOnEnabled = mAppPrefs.getBoolean(getString(R.string.pref_screen_on), false);
			mScreenOnWhenChargingEnabled  = mAppPrefs.getBoolean(getString(R.string.pref_screen_on_when_charging), false);
			// reevaluate
			doKeyguardAction();
			Log.v(TAG, "lastKeepScreenOnEnabled = " + oldKeepScreenOnEnabled + " mKeepScreenOnEnabled = " + mKeepScreenOnEnabled);
			Log.v(TAG, "mScreenOnWhenChargingEnabled = " + mScreenOnWhenChargingEnabled);
			// Releasing first and then asking again applies a preference change both ways: for
			// example, with keep-screen-on on, charging-only on and no charger, the second call
			// returns at its guard and the lock stays released.
			doKeepScreenOn(false); // Make sure there is no old lock
			doKeepScreenOn(mKeepScreenOnEnabled); // If it is enabled try to add again
			return super.onStartCommand(intent, flags, startId);
		} else if (action.equals(getString(R.string.btu_action_screen_state_changed))) {
			String stateStr = intent.getStringExtra(getString(R.string.btu_extra_action_screen_state));
			// While the keyguard is still enabled, screen-on leaves mScreenStatus at SCREEN_OFF,
			// so a device that connects at the lock screen does not unlock it until USER_PRESENT
			// arrives.
			if (stateStr.equals(getString(R.string.btu_extra_action_screen_state_on))) {
				Log.v(TAG, "SCREEN_ON");
				if (!mIsKeyguardEnabled) // keyguard disabled by this service
					mScreenStatus = SCREEN_ON;
				doKeepScreenOn(true);
			} else if (stateStr.equals(getString(R.string.btu_extra_action_screen_state_user_present))) {
				// Once the user is past the lock screen, the keyguard may be disabled for as long
				// as a selected device stays connected.
				mScreenStatus = SCREEN_ON;
				Log.v(TAG, "USER_PRESENT");
				doKeyguardAction();
			} else if (stateStr.equals(getString(R.string.btu_extra_action_screen_state_off))) {
				// doKeyguardAction is not called here, so a disabled keyguard stays disabled and
				// the next screen-on skips the lock screen.
				mScreenStatus = SCREEN_OFF;
				Log.v(TAG, "screen off");
				doKeepScreenOn(false);
			}
			return super.onStartCommand(intent, flags, startId);
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			Log.v(TAG, action);
			mPowerState = BTU_POWER_CONNECTED;
			// doKeepScreenOn still checks the preferences and the keyguard state before acquiring
			// anything.
			doKeepScreenOn(true);
			return super.onStartCommand(intent, flags, startId);
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Log.v(TAG, action);
			mPowerState = BTU_POWER_DISCONNECTED;
			// Only the charging condition ties the wake lock to the charger
			if (mScreenOnWhenChargingEnabled)
				doKeepScreenOn(false);
			return super.onStartCommand(intent, flags, startId);
		} else if (action.equals(getString(R.string.btu_action_device_connected_state_changed))) {
			String connectedStateStr = intent.getStringExtra(getString(R.string.btu_extra_action_device_connected_state));
			String deviceAddress = intent.getStringExtra(getString(R.string.btu_extra_action_connected_state_device_address));
			Log.v(TAG, "Bluetooth device connection state changed, received"
					+ connectedStateStr + " " + deviceAddress);
			// Any state string other than the disconnected value is treated as connected.
			if (connectedStateStr.equals(getString(R.string.btu_extra_action_connected_state_disconnected))) {
				removeConnectedBluetoothDevice(deviceAddress);
				doKeyguardAction();
			} else {
				// assume connected
				addConnectedBluetoothDevice(deviceAddress);
				doKeyguardAction();
			}
			return super.onStartCommand(intent, flags, startId);
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
	/***
	 * A simple check to see if the charger is plugged in via AC or USB
	 * @param context
	 * @return
	 */
	private static boolean isChargerConnected(Context context) {
		// Registering a null receiver only returns the sticky battery broadcast; a plugged value
		// other than AC or USB, including the -1 default, gives false.
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); 
		return plugged == BatteryManager.BATTERY_PLUGGED_AC ||
			   plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}
	
	/**
	 * With true it acquires the wake lock if conditions allow, and with false it only releases.
	 * Because && binds before ||, the guard reads "keep-on off, or charging-only on while
	 * unplugged". For example, with both preferences true and mPowerState at
	 * BTU_POWER_DISCONNECTED, it returns without acquiring.
	 */
	private void doKeepScreenOn(boolean forceTurnOn) {
		if (forceTurnOn) {
			// Turn on if enabled and (screen on when charging disabled or connected to charger)
			if ((!mKeepScreenOnEnabled) ||
			    (mScreenOnWhenChargingEnabled) && (mPowerState != BTU_POWER_CONNECTED))
				return;
		}
		// The isHeld check keeps a reference-counted wake lock from being acquired twice, which
		// would then need two releases.
		if (forceTurnOn && !wLock.isHeld() && !mIsKeyguardEnabled) {
			Log.v(TAG,  "Keep screen on");
			wLock.acquire();
		} 
		if (!forceTurnOn && wLock.isHeld()) {
			Log.v(TAG, "Allow screen off");
			wLock.release();
		}
	}

	/**
	 * Disabling needs a selected device, the screen on and the keyguard enabled. Re-enabling needs
	 * only that no selected device is connected, so the screen going off alone never re-locks.
	 */
	private void doKeyguardAction() {
		Log.v(TAG, "doKeyguardAction, mScreenStatus = " + mScreenStatus + " mIsKeyguardEnabled = " + mIsKeyguardEnabled);
		// disable the keyguard if the screen is on and a selected device is connected
		if ((mScreenStatus == SCREEN_ON) && isSelectedDevicesConnected() && (mIsKeyguardEnabled)) {
			EnableKeyguard(false);
		}
		if (!isSelectedDevicesConnected() && (!mIsKeyguardEnabled))
			EnableKeyguard(true);
	}

	private void initializeSelectedBluetoothDevicesSet() {
		mSelectedBluetoothDevices = getSelectedDevicesList();
	}

	private void addConnectedBluetoothDevice(String deviceAddress) {
		// The list is kept free of duplicates so that one disconnect removes the address
		// completely.
		if (!mConnectedBluetoothDevices.contains(deviceAddress))
			mConnectedBluetoothDevices.add(deviceAddress);
	}
	
	private void removeConnectedBluetoothDevice(String deviceAddress) {
		if (mConnectedBluetoothDevices.contains(deviceAddress))
			mConnectedBluetoothDevices.remove(deviceAddress);
	}
	
	/***
	 * Look for any connected device in the list of currently selected
	 * @return true if at least one selected device is connected
	 */
	private boolean isSelectedDevicesConnected() {
		// Returns at the first connected address that is also selected.
		if (mSelectedBluetoothDevices != null) {
			// check each connected device to the list of
			// known devices
			for (String mConnectedBluetoothDevice : mConnectedBluetoothDevices) {
				if (mSelectedBluetoothDevices.contains(mConnectedBluetoothDevice)) {
					Log.v(TAG,
							"isSelectedDevicesConnected, connected device "
									+ mConnectedBluetoothDevice);
					return true;
				}
			}
		}
		// we were not able to match any device
		return false;
	}

	private void initializeConnectedBluetoothDevicesSet() {
		// Only called from onCreate, so the list starts empty on each service start.
		mConnectedBluetoothDevices = new ArrayList<String>();
	}

	private void putNotificationIcon(boolean icon) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The flag is updated before posting or cancelling so onDestroy knows whether a cancel is
		// needed.
		mNotificationIcon = icon;
		if (icon) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification btNoti = new Notification.Builder(mContext)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher)
				.setOngoing(true)                               /* This marks it ongoing -> stops clear all */
				.setContentIntent(contentIntent)
				.build();

			// Reusing NOTIFICATION_ID makes a repeat post replace the existing notification, and
			// lets cancel remove it.
			mNotificationManager.notify(NOTIFICATION_ID, btNoti);

		} else {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	KeyguardManager.KeyguardLock mLock = null;

	/**
	 * True means this service has not disabled the keyguard; doKeepScreenOn, doKeyguardAction and
	 * the screen-on command all read it.
	 */
	boolean mIsKeyguardEnabled = true;

	
	/**
	 * The single fair permit serialises keyguard switches; doKeepScreenOn never calls back into
	 * EnableKeyguard, so the permit is not re-entered.
	 */
	private final Semaphore mKeyguardLockSema = new Semaphore(1, true);
	
	private void EnableKeyguard(boolean enableIt) {
		// Acquire the lock synchronously
			try {
				mKeyguardLockSema.acquire();
				// Repeated requests for the current state release the permit and change nothing.
				if (mIsKeyguardEnabled == enableIt) {
					// Already in desired state
					mKeyguardLockSema.release();
					return;
				}
				mLastIsKeyguardEnabled = mIsKeyguardEnabled;
				// The flag changes before doKeepScreenOn runs, so when disabling, its keyguard
				// check already allows the acquire, and when enabling, the screen lock is released
				// before the keyguard returns.
				mIsKeyguardEnabled = enableIt;
				if (mIsKeyguardEnabled) { // Turning On Keyguard?
					Log.v(TAG, "reenableKeyguard");
					doKeepScreenOn(false);
					mLock.reenableKeyguard();
				} else { 
					Log.v(TAG,  "disableKeyguard");
					mLock.disableKeyguard();
					doKeepScreenOn(true);
				}
				// The notification is shown exactly while this service holds the keyguard
				// disabled.
				putNotificationIcon(!mIsKeyguardEnabled);
				mKeyguardLockSema.release();
			} catch (InterruptedException e) {
				// On interruption the permit was never taken and no state has changed.
				e.printStackTrace();
			}
	}
    
	private void checkIfBtHeadsetConnected() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy is only requested when the headset profile is connected; its devices arrive
		// later, asynchronously, in serviceListener.
		if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
	        try {
				mBluetoothAdapter.getProfileProxy(getApplicationContext(), serviceListener, BluetoothProfile.HEADSET);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
	
	private Set<String> getSelectedDevicesList() {		
		// Get the list of BT devices from the app prefs
		Set<String> selectedBtDevices = mAppPrefs.getStringSet("pref_select_bluetooth_devices", null);
		Log.v(TAG, "Selected BT devices: " + selectedBtDevices);
		return selectedBtDevices;
	}
	
	
}
