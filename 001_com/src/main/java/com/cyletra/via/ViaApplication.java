/*
 * Acts as the process-wide Application singleton. onCreate records the instance, and initialize
 * later does the heavy setup under a lock. That setup loads native libraries, migrates the
 * password scheme in preferences, then loads connection state, the config and PPK files, and
 * starts the native crypto library. The inited flag turns true only when native crypto init
 * succeeds. Until then getViaData throws, and each initialize call repeats the whole sequence. A
 * static flag tracks whether an activity is visible.
 */
package com.cyletra.via;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import androidx.core.content.ContextCompat;

import cert.PrivateKeyStore;

import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.ViaConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nativelib.NativeLibs;

public class ViaApplication extends Application
{
	/**
	 * Set only by initMocana on success; a failed native init leaves it false so initialize
	 * retries.
	 */
	private boolean				inited							= false;
	private NetworkStateReceiver	mNetworkReceiver;
	private boolean				mVPNPluginLoaded				= false;
	public boolean				mNeedConnectOnUnlock			= false;
	/**
	 * Set in onCreate; getInstance throws before that.
	 */
	private static ViaApplication	sAppInstance					= null;
	private ConnectionState	mViaData;
	private String				mMasterPassword;
	private static boolean activityVisible = false;

	public static ViaApplication getInstance()
	{
		if (sAppInstance == null)
		{
			throw new IllegalStateException("Application not created yet!");
		}

		return sAppInstance;
	}

	/**
	 * Guarded by inited, so it runs only until native crypto init has succeeded once.
	 */
	private void init(String masterPassword)
	{
		if (!inited)
		{
			mMasterPassword = masterPassword;
			mViaData = new ConnectionState();

			mViaData.loadFromPreferences(this);

			// hasConfig is checked again after initConfig, so if no config could be created,
			// crypto starts with schema 0 in the else branch.
			if (!ConfigStorage.hasConfig(this))
			{
				ConfigStorage.initConfig(this);
			}
			int schemaVersion = 0;

			if (ConfigStorage.hasConfig(this))
			{
				try
				{
					Log.i("ArubaVia", "Loading config file...");
					ViaConfig config;
					config = ConfigStorage.loadConfig(this);
					// The config's schemaVersion is passed as the native boot-mode value.
					Log.i("ArubaVia", String.format("Initializing crypto library on App startup with FIPS = %d.", config.schemaVersion));
					initMocana(config.schemaVersion);
					ViaHelper.applyConfig(config);
				}
				catch (Exception e)
				{
					Log.e("ArubaVia", "Error loading config file", e);
					// Example: if native init succeeded (inited true) but applyConfig threw, no
					// second init runs. If native init had returned false, it is retried here with
					// schema 0.
					if (!inited)
					{
						initMocana(schemaVersion);
					}
				}
			}
			else
			{
				initMocana(schemaVersion);
			}

			// The PPK step runs even if crypto init failed; its errors are only logged and never
			// change inited.
			if (ConfigStorage.hasPpk(this))
			{
				try
				{
					Log.i("ArubaVia", "Loading ppk config file...");
					ViaHelper.applyPpkConfig(ConfigStorage.loadPpk(this));
				}
				catch (Exception e)
				{
					Log.e("ArubaVia", "Error loading ppk config file", e);
				}
			}
		}
	}

	public void initMocana(int schemaVersion)
	{
		boolean result;
		result = jniVpnInitMocana(schemaVersion);
		if (result)
		{
			Log.i("ArubaVia", "Successfully Initialized Mocana...");
			sheduleEntrupyUpdate();
			inited = true;
		}
	}

	private void loadLibraries()
	{
		ViaPreferences settings = new ViaPreferences(this);
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;

			// The native library directory is set before extraction and plugin loading, which
			// depend on it.
			NativeLibs.setLibraryDir(this.getBaseContext().getApplicationInfo().nativeLibraryDir);
			Log.i("ArubaVia", String.format("VIA version is  %s", version));
			settings.setPreferencesVer(version);

		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		NativeLibs.extractLibraries(this);

		String vpnPlugin = NativeLibs.getVpnPluginPath(this);
		// A false result only suppresses the success log; initialization continues.
		mVPNPluginLoaded = jniLoadVpnPlugin(vpnPlugin);
		if (mVPNPluginLoaded) Log.i("ArubaVia","Successfully loaded vpn plugin ");
	}

	/**
	 * One single-thread scheduler per successful native init; the first entropy refresh comes
	 * after 8 hours, then every 8 hours.
	 */
	private void sheduleEntrupyUpdate()
	{
		Log.i("ArubaVia", "Sheduling entropy update");
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				Log.i("ArubaVia", "Starting scheduled task to update the entropy");
				if (jniVpnAddEntropy())
				{
					Log.i("ArubaVia", "Successfully updated the entropy");
				}
				else
				{
					Log.e("ArubaVia", "Failed to updated the entropy");
				}
			}
		}, 8, 8, TimeUnit.HOURS);
	}

	/**
	 * Acts only when no preference version is stored. With neither a cert store nor a stored
	 * password, it selects scheme 1. With a cert store but no store type, the scheme is 0 if the
	 * device key opens the store and 1 otherwise, and the type is then recorded as Unprotected.
	 * Types Protected or Unprotected give scheme 1, and any other type leaves the scheme as is.
	 */
	private void upgradeHandler()
	{
		ViaPreferences preferences = new ViaPreferences(this);
		
		if (preferences.getPreferencesVer() == null)
		{
			Log.i("ArubaVia", "Upgrade: Preference ver is not available perform upgrade/set pref version...");
			mMasterPassword = ViaCrypto.getDeviceKey();
			boolean isCertStoreAvailable = PrivateKeyStore.exists(this);
			boolean arePrefsAvailable = preferences.hasStoredPassword();
			
			if ((isCertStoreAvailable == false) && (arePrefsAvailable == false))//Fresh Install with no data
			{
				Log.i("ArubaVia", "Upgrade: cert store and pref data not available.");
				preferences.setPwdScheme(1);//Setting New Scheme as the default.
			}
			else if (isCertStoreAvailable == true)//Certstore available
			{
				Log.i("ArubaVia", "Upgrade: cert store is available.");
				//Identifying whether device key is used OR not, cross verifying with the certstore_type
				if (preferences.getCertStoreType() == null)
				{
					Log.i("ArubaVia", "Upgrade: cert store type was not set.");
					if (PrivateKeyStore.checkPassword(this, ViaCrypto.getDeviceKey()))//Device Key used
					{
						Log.i("ArubaVia", "Upgrade: setting old scheme");
						preferences.setPwdScheme(0);
					}
					else//Non-Device Key used
					{
						Log.i("ArubaVia", "Upgrade: setting new scheme");
						preferences.setPwdScheme(1);
					}
					//Setting the cert_store_type check as passed.
					preferences.setCertStoreType("Unprotected");
				}
				else if ((preferences.getCertStoreType().equalsIgnoreCase("Protected")) || (preferences.getCertStoreType().equalsIgnoreCase("Unprotected")))
				{
					// Conditions passed wherein certstore type is Protected/Unprotected using new scheme
					Log.i("ArubaVia", String.format("Upgrade: cert store type was set to %s", preferences.getCertStoreType()));
					preferences.setPwdScheme(1);
				}
			}
			else//Only prefs are available
			{
				Log.i("ArubaVia", "Upgrade: pref data available and cert store not available.");
				// Both secrets are read before the scheme switches to 1, then written back after
				// it.
				String certText = preferences.getLoginPassword();
				String certPassword = preferences.getCertStorePassword();
				
				preferences.setPwdScheme(1);//Setting New Scheme as the default.
				mMasterPassword = ViaCrypto.getDeviceKey();
				if (certText != null) preferences.setLoginPassword(certText);
				if (certPassword != null) preferences.setCertStorePassword(certPassword);
			}
		}
	}

	public String getAppVersionName()
	{
		// Empty string if the package lookup fails.
		String versionName = "";
		try
		{
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (NameNotFoundException e)
		{
			Log.w("ArubaVia", e);
		}
		return versionName;
	}

	public ConnectionState getViaData()
	{
		if (!isInited())
		{
			throw new IllegalStateException("Application not inited yet!");
		}

		return mViaData;
	}

	public boolean isInited()
	{
		return inited;
	}

	public boolean initialize()
	{
		Log.i("ArubaVia", "Application initialization requested. Current status - " + isInited());
		// The lock keeps concurrent callers from loading libraries or running init twice; later
		// callers return true at once once inited.
		synchronized (this)
		{
			if (isInited()) return true;
			loadLibraries();
			upgradeHandler();
			init(ViaCrypto.getDeviceKey());
		}
		Log.i("ArubaVia", "Initialization status - " + isInited());
		// Registered outside the lock and only once per process, even when init failed.
		if (mNetworkReceiver == null)
		{
			mNetworkReceiver = new NetworkStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			filter.addAction("com.cyletra.via.network.CHECK_NETWORK");

			// Exported, so broadcasts sent from outside this app can reach the receiver.
			ContextCompat.registerReceiver(getApplicationContext(), mNetworkReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
		}
		return isInited();
	}

	private native String jniGetArubaKey(int keyType);

	private native boolean jniLoadVpnPlugin(String path);

	private native boolean jniVpnInitMocana(int bootModeFIPS);

	private native boolean jniVpnAddEntropy();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else in onCreate, so getInstance works for any code that runs after
		// this point.
		sAppInstance = this;

		ApplicationManager.getInstance().initialize(this.getApplicationContext());
	}

	public String getAppCurrentStatus()
	{
		return getString(R.string.via_options_list_status_UpToDate);
	}

	public String getAppLabel()
	{
		return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
	}

	public String getAppName()
	{
		return getString(R.string.app_name);
	}

	public String getKey(int keyType)
	{
		return jniGetArubaKey(keyType);
	}

	public String getMasterPassword()
	{
		return mMasterPassword;
	}

	public boolean isKNOXManaged() {
		return !KNOXVpnServiceHelper.getAllKNOXJSONProfileNames(this).isEmpty();
	}
	
	public static void activityPaused() {
		activityVisible = false;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}
}
