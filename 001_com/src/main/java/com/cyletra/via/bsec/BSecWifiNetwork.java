/*
 * Models one VIA WiFi network built from a NetworkProfile, keeping the strongest scan result
 * passed to update(). Once update() sets a BSSID, the network counts as available, so
 * compareAutoconnectCandidate can pick it and the level methods can map its RSSI onto the icon and
 * string tables. getWifiConfiguration builds an open configuration with no key management for the
 * quoted SSID.
 */
package com.cyletra.via.bsec;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cyletra.via.R;
import com.cyletra.via.config.NetworkProfile;

/**
 * Available VIA WiFi network data
 */
public class BSecWifiNetwork {

	/** Signal level icons */
	private static final int  SIGNAL_UNAVAILABLE_ICON = R.drawable.wifi_unavailable;

	/**
	 * Five entries, so calculateSignalLevel returns 0..4 and every result is a valid index.
	 */
	private static final int[] SIGNAL_LEVELS = new int[] {
		R.string.signal_level_none, R.string.signal_level_poor, R.string.signal_level_moderate,
		R.string.signal_level_good, R.string.signal_level_great
	};
	/**
	 * Four entries, so the icon level is 0..3.
	 */
	private static final int[] SIGNAL_LEVEL_ICONS = new int[] {
		R.drawable.wifi_signal_1, R.drawable.wifi_signal_2, R.drawable.wifi_signal_3, R.drawable.wifi_signal_4,
	};

	public final String SSID;
	/**
	 * Stays null until the first update(); non-null is what isAvailable() tests.
	 */
	String BSSID = null;
	int RSSI;
	int networkId = -1;
	public final NetworkProfile profile;

	/**
	 * WifiConfiguration expects a text SSID wrapped in double quotes, e.g. Home becomes "Home"
	 * with the quotes included.
	 */
	static String quotedString(String string) {
		return "\"" + string +"\"";
	}

	/**
	 *  Compare network with other VIA network candidate to auto-connect
	 * @param candidate  Candidate or null
	 * @return           Best candidate available
	 */
	BSecWifiNetwork compareAutoconnectCandidate(BSecWifiNetwork candidate) {
		if (isAvailable()) {
			if (candidate == null) {
				return this;
			} else if (WifiManager.compareSignalLevel(RSSI, candidate.RSSI) > 0) {
				return this;
			}
		}
		return candidate;
	}

	public int getLevelIcon(Context context) {
		if (isAvailable()) {
			int level = WifiManager.calculateSignalLevel(RSSI, SIGNAL_LEVEL_ICONS.length);
			return SIGNAL_LEVEL_ICONS[level];
		} else {
			return SIGNAL_UNAVAILABLE_ICON;
		}
	}

	public String getLevelString (Context context) {
		if (isAvailable()) {
			int level = WifiManager.calculateSignalLevel(RSSI, SIGNAL_LEVELS.length);
			return context.getString(SIGNAL_LEVELS[level]);
		} else {
			return null;
		}
	}

	public boolean isAvailable() {
		return BSSID != null;
	}

	BSecWifiNetwork (NetworkProfile netProfile){
		profile = netProfile;
		NetworkProfile.Credentials credentials = profile.identity.username;
		// A realm name takes precedence over the username as the SSID.
		SSID = credentials.realmName != null ? credentials.realmName : credentials.username;

	}

	// Keeps the BSSID with the strongest signal seen so far
	void update(ScanResult scanResult) {
		// The first result is always taken because BSSID is still null; after that only a stronger
		// level replaces it.
		if (BSSID == null || WifiManager.compareSignalLevel(RSSI, scanResult.level) < 0) {
			BSSID = scanResult.BSSID;
			RSSI = scanResult.level;
		}
	}

	WifiConfiguration getWifiConfiguration() {
		WifiConfiguration result = new WifiConfiguration();
		result.SSID = quotedString (SSID);
		result.networkId = -1;
		result.allowedAuthAlgorithms.clear();
		result.allowedGroupCiphers.clear();
		result.allowedKeyManagement.clear();
		result.allowedPairwiseCiphers.clear();
		result.allowedProtocols.clear();
        result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return result;
	}
}
