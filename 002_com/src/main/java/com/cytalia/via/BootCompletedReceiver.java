package com.cytalia.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.vpn.ViaVpnService;

/**
 * This is a Broadcast receiver listening to 
 * BOOT_COMPLETED intent which gets fired post boot
 * completion.
 * <p>
 * If AutoConnect is enabled in the config file, then this
 * receiver starts the VPN service to establish the VPN connection.
 * </p>
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {         
        Log.i("VpnClient", "Boot intent received by VIA");  
        // Checked before reading so a fresh install with no configuration does nothing at boot.
        if(!ConfigStorage.existsConfigFile(context)) {
            return ; // No config file exists. No need to auto start VPN.
        }        
        ViaConfig config;
        try {
			Log.i("VpnClient", "Loading config file...");
			config = ConfigStorage.readConfig(context);
	        // The setting comes from the stored configuration, so only a saved configuration with
	        // auto-connect on starts the service.
	        if(!config.vpnOptions.autoLogin) {
	        	return; // AutoConnect setting is disabled
	        }
	        // Start VPN
	        Intent startServiceintent = new Intent("com.cytalia.via.vpn.service.action.INIT_AND_CONNECT_VPN");
	        // setClass makes the intent explicit, so only ViaVpnService receives it.
	        startServiceintent.setClass(context, ViaVpnService.class);
	        context.startService(startServiceintent);
        } catch (Exception e) {
            Log.e("VpnClient", "Error loading config file", e);
        }
    }
}
