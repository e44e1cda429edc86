/*
 * Holds the app's managed restrictions Bundle from RestrictionsManager behind a lazily created
 * singleton. The constructor loads the bundle once and registers a receiver for
 * ACTION_APPLICATION_RESTRICTIONS_CHANGED. On each such broadcast, the receiver swaps in a freshly
 * fetched bundle. GetValueForKey reads string values from whichever bundle is current, using the
 * key constants. ViaApplication must already be created, because every path here goes through
 * ViaApplication.getInstance().
 */
package com.cyletra.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class ViaAppConfiguration {
    final public static String VPN_SERVER = "vpn_server";
    final public static String WEB_AUTH_PROFILE_NAME = "web_auth_profile";
    final public static String VPN_WHITELIST_APP = "vpn_whitelist_apps";

    private Bundle mAppRestrictions;
    private static ViaAppConfiguration singleInstance;

    private ViaAppConfiguration() {
        LoadConfig();
        RegisterAppConfigChangeReceiver();
    }

    private void RegisterAppConfigChangeReceiver() {
        IntentFilter restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                RestrictionsManager restrictionsManager = (RestrictionsManager) ViaApplication.getInstance().getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
                Log.i("ArubaVia", "AppConfig changed , Loading application restrictions");
                // Replaces the whole bundle rather than merging, so keys removed by the
                // administrator disappear.
                mAppRestrictions = restrictionsManager.getApplicationRestrictions();
            }
        };

        ViaApplication.getInstance().getApplicationContext().registerReceiver(restrictionsReceiver, restrictionsFilter);
    }

    public static ViaAppConfiguration getInstance() {
        // The first caller builds the instance, which loads restrictions and registers the
        // receiver once.
        if (singleInstance == null) {
            singleInstance = new ViaAppConfiguration();
        }
        return singleInstance;
    }

    public String GetValueForKey(String key) {
        // A null or empty bundle gives null, and so does a key the bundle lacks.
        if (mAppRestrictions == null || mAppRestrictions.isEmpty()) {
            return null;
        }
        return mAppRestrictions.getString(key);
    }

    /**
     * Loads the application restrictions.
     */
    public void LoadConfig() {
        mAppRestrictions = null;
        RestrictionsManager restrictionsManager = (RestrictionsManager) ViaApplication.getInstance().getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        Log.i("ArubaVia", "Loading application restrictions");
        mAppRestrictions = restrictionsManager.getApplicationRestrictions();
    }
}
