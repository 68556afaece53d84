/*
 * Turns system broadcasts into explicit start commands for BTUnlockService, which registers this
 * receiver for them in its own onCreate. Screen on, user present and screen off become one
 * screen-state action, with an extra naming the state. Bluetooth ACL connect and disconnect become
 * one device-connection action carrying the device address. Power connected and disconnected are
 * forwarded under their own action names.
 */
package com.rallerel.bsommer.BTUnlocker;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BTMainReceiver extends BroadcastReceiver {

	private static final String TAG = "BTMainReceiver";

	Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "onReceive, context = " + context + " mContext = " + mContext + " intent = " + intent);
		String action = intent.getAction();
		// The intent is built before branching and each branch fills in its action and extras; a
		// Bluetooth action other than the two ACL ones leaves it unsent.
		Intent i = new Intent(context, BTUnlockService.class);
		
		Log.v(TAG, "Received " + action);
		
		// The screen checks match by substring, so the full platform action names such as the one
		// ending in SCREEN_ON are caught here.
		if (action.contains("SCREEN_ON")) {
			Log.v(TAG, "SCREEN_ON");
			i.setAction(context.getString(R.string.btu_action_screen_state_changed));
			i.putExtra(context.getString(R.string.btu_extra_action_screen_state), context.getString(R.string.btu_extra_action_screen_state_on));
			context.startService(i);
		} else if (action.contains("USER_PRESENT")) {
			Log.v(TAG, "USER_PRESENT");
			i.setAction(context.getString(R.string.btu_action_screen_state_changed));
			i.putExtra(context.getString(R.string.btu_extra_action_screen_state), context.getString(R.string.btu_extra_action_screen_state_user_present));
			context.startService(i);
		} else if (action.contains("SCREEN_OFF")) {
			Log.v(TAG, "screen off");
			i.setAction(context.getString(R.string.btu_action_screen_state_changed));
			i.putExtra(context.getString(R.string.btu_extra_action_screen_state), context.getString(R.string.btu_extra_action_screen_state_off));
			context.startService(i);
		} else if (!action.equals(Intent.ACTION_POWER_CONNECTED) && !action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String deviceAddress = device.getAddress();
			Log.v(TAG, "btReceiver received " + action + " Device Address = "
					+ deviceAddress);
			if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.v(TAG, "Sending Bluetooth Device Disconnected intent, action");
				i.setAction(context.getString(R.string.btu_action_device_connected_state_changed));
				i.putExtra(context.getString(R.string.btu_extra_action_device_connected_state), context.getString(R.string.btu_extra_action_connected_state_disconnected));
				i.putExtra(context.getString(R.string.btu_extra_action_connected_state_device_address), deviceAddress);
				context.startService(i);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Log.v(TAG, "Sending Bluetooth Device Connected intent, action");
				i.setAction(context.getString(R.string.btu_action_device_connected_state_changed));
				i.putExtra(context.getString(R.string.btu_extra_action_device_connected_state), context.getString(R.string.btu_extra_action_connected_state_connected));
				i.putExtra(context.getString(R.string.btu_extra_action_connected_state_device_address), deviceAddress);
				context.startService(i);
			}
		} else {
			// The power actions keep their platform names, so the service compares them directly
			// against the Intent constants.
			Log.v(TAG, action);
			i.setAction(action);
			context.startService(i);
		}
	}

}
