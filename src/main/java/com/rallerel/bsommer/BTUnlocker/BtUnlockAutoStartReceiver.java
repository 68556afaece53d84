/*
 * Starts BTUnlockService, with no action, when a broadcast arrives and "pref_enable_service" is
 * true; the preference defaults to false. Because there is no action, onStartCommand falls through
 * to its default, and all setup happens in the service's onCreate.
 */
package com.rallerel.bsommer.BTUnlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BtUnlockAutoStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mAppPrefs;
		mAppPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean serviceEnabled = mAppPrefs.getBoolean("pref_enable_service", false);
	    Log.e("BTUnlockBoot", "Received BOOT_COMPLETED");
	    if (serviceEnabled) {
		    // Start the service on boot
	    	Intent fireServiceIntent = new Intent(context, BTUnlockService.class);
	    	Log.e("BTUnlockBoot", "starting activity");
	    	context.startService(fireServiceIntent);
	    }
	}

}
