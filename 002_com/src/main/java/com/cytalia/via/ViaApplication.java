/*
 * Holds the process-wide application object and brings the VPN stack up in a fixed order. onCreate
 * publishes the instance that getInstance returns. initialize then takes a lock on the instance
 * and runs three steps in turn: it loads the native libraries and VPN plugin, runs the preference
 * upgrade, and calls init. init loads saved data, imports or reads the configuration and starts
 * the native crypto library. The inited flag is set only by a successful initMocana, and both
 * getViaData and initialize depend on it. A network-state receiver is registered the first time a
 * call gets past the early return.
 */
package com.cytalia.via;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;

import app.vpn.core.ViaKeyStore;
import nativelib.NativeLibraries;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ViaApplication extends Application
{
    /**
     * Set in onCreate; getInstance throws until then.
     */
    private static ViaApplication sAppInstance;
    /**
     * Static, so it is shared by every screen; only activityPaused and activityResumed change it,
     * so it reflects whichever of them ran last.
     */
    private static boolean activityVisible;

    /**
     * Becomes true only when the native call in initMocana succeeds; nothing here sets it back to
     * false.
     */
    private boolean inited = false;
    private ViaData mViaData;
    private boolean mVPNPluginLoaded = false;
    private NetworkStateReceiver mNetworkReceiver;

    /**
     * upgradeHandler may first set this to the device key, and init then overwrites it with the
     * password that initialize passes in, which is also the device key.
     */
    private String mMasterPassword;

    public boolean mNeedConnectOnUnlock = false;

    /**
     * Like the other native methods, this needs its library loaded by loadLibraries first,
     * otherwise the call throws UnsatisfiedLinkError.
     */
    private native boolean jniLoadVpnPlugin(String libDirPath);

    private native boolean jniVpnInitMocana(int fips);

    private native boolean jniVpnAddEntropy();

    private native String jniGetArubaKey(int encode);

    public static void activityPaused() {activityVisible = false; }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static ViaApplication getInstance()
    {
        if (sAppInstance == null)
        {
            throw new IllegalStateException("Application not created yet!");
        }

        return sAppInstance;
    }

    /**
     * Loads saved data and configuration and starts the crypto library; the inited guard turns it
     * into a no-op once crypto has started.
     */
    private void init(String password)
    {
        if (!inited)
        {
            mMasterPassword = password;

            mViaData = new ViaData();
            mViaData.loadFromPreferences(this);

            // When no config file is present, an external config is imported first, so the check
            // below can find it on the same call.
            if (!ConfigStorage.existsConfigFile(this)) {
                ConfigStorage.importExternalConfig(this);
            }
            if (ConfigStorage.existsConfigFile(this)) {
                try {
                    Log.i("ArubaVia", "Loading config file...");
                    ViaConfig viaconfig = ConfigStorage.readConfig(this);
                    Log.i("ArubaVia",
                            String.format("Initializing crypto library on App startup with FIPS = %d.", viaconfig.fipsMode));
                    // The crypto library must be initialized with the config's FIPS mode before
                    // the config is applied. If reading the config throws, crypto starts in
                    // non-FIPS mode (0), as with no config file.
                    initMocana(viaconfig.fipsMode);
                    ViaHelper.applyConfig(viaconfig);
                }
                catch (final Exception e)
                {
                    Log.e("ArubaVia", "Error loading config file", e);
                    // If initMocana already succeeded and only applyConfig threw, crypto stays in
                    // the config's FIPS mode instead of being started again with 0.
                    if (!inited) {
                        initMocana(0);
                    }
                }
            } else {
                // With no config at all, crypto starts in non-FIPS mode.
                initMocana(0);
            }
            // The ppk file is applied whatever happened with the config; a failure here is only
            // logged and does not change inited.
            if (ConfigStorage.existsPpkFile(this)) {
                try {
                    Log.i("ArubaVia", "Loading ppk config file...");
                    ViaHelper.applyPpk(ConfigStorage.readPpk(this));
                }
                catch (final Exception e)
                {
                    Log.e("ArubaVia", "Error loading ppk config file", e);
                }
            }
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Must run before any native method is called, because the plugin load below is itself a
     * native call.
     */
    private void loadLibraries()
    {
        ViaPreferences pref = new ViaPreferences(this);
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            // The library directory is set inside the try, so a failed package lookup skips it and
            // also leaves the version unstored.
            NativeLibraries.setLibraryDir(getBaseContext().getApplicationInfo().nativeLibraryDir);
            Log.i("ArubaVia", String.format("VIA version is  %s", version));
            pref.setPreferencesVersion(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        NativeLibraries.loadLibraries(this);

        String libname = NativeLibraries.getVpnPluginPath(this);
        // The result only feeds the log line below; initialization carries on even if the plugin
        // did not load.
        mVPNPluginLoaded = jniLoadVpnPlugin(libname);

        if (mVPNPluginLoaded) {
            Log.i("ArubaVia", "Successfully loaded vpn plugin ");
        }
    }

    /**
     * Each call creates its own single-thread scheduler, which first adds entropy through the
     * native library after 8 hours and then every 8 hours; no reference to the scheduler is kept.
     */
    private void sheduleEntrupyUpdate() {
        Log.i("ArubaVia", "Sheduling entropy update");
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.i("ArubaVia", "Starting scheduled task to update the entropy");

                if(jniVpnAddEntropy())
                    Log.i("ArubaVia", "Successfully updated the entropy");
                else
                    Log.e("ArubaVia", "Failed to updated the entropy");
            }
        }, 8, 8, TimeUnit.HOURS);
    }

    /**
     * Acts only when no preferences version is stored; it then picks password scheme 0 or 1 from
     * the data that already exists.
     */
    private void upgradeHandler() {
        ViaPreferences pref = new ViaPreferences(this);
        String ver = pref.getPreferencesVersion();

        if (ver == null) {
            Log.i("ArubaVia", "Upgrade: Preference ver is not available perform upgrade/set pref version...");
            // The device key becomes the master password for the rest of the upgrade.
            mMasterPassword = CipherUtil.getDeviceKey();
            boolean certStoreExists = ViaKeyStore.certStoreExists(this);
            boolean prefersCredExists = pref.hasStoredCredentials();
            if (certStoreExists || prefersCredExists) {
                if (certStoreExists) {
                    Log.i("ArubaVia","Upgrade: cert store is available.");
                    if (pref.getCertStoreType() == null) {
                        Log.i("ArubaVia","Upgrade: cert store type was not set.");
                        // If the store still opens with the device key, it uses the old password scheme.
                        if (ViaKeyStore.verifyPassword(this, CipherUtil.getDeviceKey())) {
                            Log.i("ArubaVia","Upgrade: setting old scheme");
                            pref.setPasswordScheme(0);
                        } else {
                            Log.i("ArubaVia","Upgrade: setting new scheme");
                            pref.setPasswordScheme(1);
                        }
                        // Once the scheme is chosen, the store is typed Unprotected, so a later
                        // run takes the typed branch below.
                        pref.setCertStoreType("Unprotected");
                    }
                    else if ( pref.getCertStoreType().equalsIgnoreCase("Protected") ||
                            pref.getCertStoreType().equalsIgnoreCase("Unprotected")   )
                    {
                        Log.i("ArubaVia",String.format("Upgrade: cert store type was set to %s",pref.getCertStoreType()));
                        pref.setPasswordScheme(1);
                    }
                } else {
                    Log.i("ArubaVia","Upgrade: pref data available and cert store not available.");
                    // Both saved passwords are read before the scheme switches to 1 and written
                    // back afterwards, each only if present, so they are stored again with scheme
                    // 1 already set.
                    String prefloginPass = pref.getLoginPassword();
                    String prefcsPass = pref.getCertStorePassword();
                    pref.setPasswordScheme(1);
                    mMasterPassword = CipherUtil.getDeviceKey();
                    if (prefloginPass != null) {
                        pref.setLoginPassword(prefloginPass);
                    }

                    if (prefcsPass != null) {
                        pref.setCertStorePassword(prefcsPass);
                    }
                }

            } else {
                Log.i("ArubaVia", "Upgrade: cert store and pref data not available.");
                // No stored data at all, so the new scheme is set directly.
                pref.setPasswordScheme(1);
            }
        }
    }

    public String getAppCurrentStatus()
    {
        return this.getString(R.string.via_options_list_status_UpToDate);
    }

    public String getAppLabel()
    {
        PackageManager packageManager = this.getPackageManager();
        ApplicationInfo applicationInfo = this.getApplicationInfo();
        return packageManager.getApplicationLabel(applicationInfo).toString();
    }

    public String getAppName()
    {
        return this.getString(R.string.app_name);
    }

    public String getAppVersionName()
    {
        try
        {
            PackageManager pm = getPackageManager();
            return pm.getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.w("ArubaVia", e);
            // Returns an empty string rather than null when the package lookup fails.
            return "";
        }
    }

    /**
     * Passes the index unchanged to the native key lookup.
     */
    public String getKey(int index)
    {
        return jniGetArubaKey(index);
    }

    public String getMasterPassword()
    {
        return mMasterPassword;
    }

    /**
     * Throws until the crypto library has started, so callers must run initialize first.
     */
    public ViaData getViaData()
    {
        if (!isInited())
        {
            throw new IllegalStateException("Application not inited yet!");
        }
        return mViaData;
    }

    /**
     * On success it schedules entropy updates and sets inited; on failure it only returns, leaving
     * inited false.
     */
    public void initMocana(final int fips) {
        if (jniVpnInitMocana(fips)) {
            Log.i("ArubaVia", "Successfully Initialized Mocana...");
            sheduleEntrupyUpdate();
            inited = true;
        }
    }
    /**
     * Returns whether crypto started. The lock on this instance stops two callers from loading
     * libraries, upgrading and running init at the same time, and a caller arriving after success
     * gets true at once. After a failure, a later call repeats all three steps.
     */
    public boolean initialize()
    {
        Log.i("ArubaVia", "Application initialization requested. Current status - " + isInited());
        synchronized (this)
        {
            if (isInited())
            {
                return true;
            }
            loadLibraries();
            upgradeHandler();

            init(CipherUtil.getDeviceKey());
        }
        Log.i("ArubaVia", "Initialization status - " + isInited());

        // Reached on every call that did not return early, including after a failed init; the
        // receiver is registered only on the first such call.
        if (mNetworkReceiver == null) {
        mNetworkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.cytalia.via.network.CHECK_NETWORK");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; system broadcasts and the
        // app's own still arrive.
        ContextCompat.registerReceiver(getApplicationContext(), mNetworkReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        return isInited();
    }

    public boolean isInited()
    {
        return inited;
    }

    public boolean isKNOXManaged(){
        // True when the helper reports at least one profile name.
        return !KNOXVpnServiceHelper.getAllKNOXJSONProfileNames(this).isEmpty();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Published before any other setup, so getInstance works for code that runs later in this
        // process.
        sAppInstance = this;

        // Initialize ApplicationManager.
        ApplicationManager.getInstance().initialize(this.getApplicationContext());
    }
}
