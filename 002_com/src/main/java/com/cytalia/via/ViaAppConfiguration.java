/*
 * Lazily created singleton holding the managed configuration restrictions that RestrictionsManager
 * reports for the app. Construction loads the bundle once and registers a receiver for
 * ACTION_APPLICATION_RESTRICTIONS_CHANGED that refetches it on each change. GetValueForKey reads
 * the most recently fetched bundle. Both steps use ViaApplication.getInstance(), so the
 * application object must exist before the first getInstance call.
 */
package com.cytalia.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class ViaAppConfiguration {

    public static final String VPN_SERVER = "vpn_server";
    public static final String VPN_WHITELIST_APP = "vpn_whitelist_apps";
    public static final String WEB_AUTH_PROFILE_NAME = "web_auth_profile";
    private static ViaAppConfiguration singleInstance;
    private Bundle mAppRestrictions;

    private ViaAppConfiguration() {
        LoadConfig();
        RegisterAppConfigChangeReceiver();
    }

    private void RegisterAppConfigChangeReceiver() {
       IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

       BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
                     @Override
                     public void onReceive(Context context, Intent intent) {

                         RestrictionsManager manager = (RestrictionsManager) ViaApplication.getInstance().getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
                         Log.i("ArubaVia", "AppConfig changed , Loading application restrictions");
                         // The whole bundle is replaced rather than merged, so keys removed by the
                         // change disappear.
                         mAppRestrictions = manager.getApplicationRestrictions();
                     }
    };

    // Registered on the application context, so it stays active beyond any single activity.
    ViaApplication.getInstance().getApplicationContext().registerReceiver(restrictionsReceiver, filter);

    }

    public static ViaAppConfiguration getInstance(){
        if(singleInstance == null){
            singleInstance = new ViaAppConfiguration();
        }
        return singleInstance;
    }

    /**
     * Returns null when nothing was loaded or the bundle is empty. Otherwise it returns
     * Bundle.getString, which also gives null for an absent key or a non-string value.
     */
    public String GetValueForKey(String key){
        if(null != mAppRestrictions &&
           !mAppRestrictions.isEmpty()){
            return mAppRestrictions.getString(key);
        } else{
            return null;
        }
    }

    public void LoadConfig(){

        // Cleared first, so if the fetch below throws, no earlier bundle remains.
        mAppRestrictions = null;

        RestrictionsManager manager = (RestrictionsManager) ViaApplication.getInstance().getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        Log.i("ArubaVia", "Loading application restrictions");
        mAppRestrictions = manager.getApplicationRestrictions();

        }
    }
