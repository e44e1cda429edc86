/*
 * On the user-present (unlock) broadcast, it checks whether the start-after-boot preference is 1.
 * If so, it resets the preference to 0 and starts ViaVpnService with the INIT_AND_CONNECT_VPN
 * action, so a pending boot-time connect runs once.
 */
package com.cytalia.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytalia.via.vpn.ViaVpnService;

public class UserPresentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("ArubaVia", "UserPresent intent received by VIA");
		ViaPreferences prefs = new ViaPreferences(context);
		if (1 == prefs.getStartAfterBoot()) {
			// Cleared before the service starts, so later unlocks do not connect again.
			prefs.setStartAfterBoot(0);
			Log.i("ArubaVia", "starting VIA service for vpn connection from user present (unlock) event...");
			Intent serviceIntent = new Intent("com.cytalia.via.vpn.service.action.INIT_AND_CONNECT_VPN");

			serviceIntent.setClass(context, ViaVpnService.class);
			context.startService(serviceIntent);
		}
	}
}
