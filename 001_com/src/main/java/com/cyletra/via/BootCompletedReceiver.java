/*
 * Handles the boot broadcast. When a stored config exists and its settings enable auto connect, it
 * records start-after-boot as 1 in ViaPreferences; otherwise it changes nothing.
 */
package com.cyletra.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyletra.via.config.ConfigStorage;

/**
 * Boot completed broadcast receiver. Sets the auto connect flag when the stored config enables it.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("ArubaVia", "Boot intent received by VIA");
		if (ConfigStorage.hasConfig(context)) {
			try {
				Log.i("ArubaVia", "Loading config file...");
				VPNConfig config = ConfigStorage.loadConfig(context);
				if (config.settings.autoConnect) {
					new ViaPreferences(context).setStartAfterBoot(1);
					Log.i("ArubaVia", "Setting flag for auto connect on device boot + user logon from boot complete event...");
				}
			} catch (Exception ex) {
				Log.e("ArubaVia", "Error loading config file", ex);
			}
		}
	}
}
