/*
 * Matches one configured Wi-Fi profile against scan results and keeps the strongest access point
 * seen as BSSID and RSSI. The SSID comes from the profile's name, falling back to its hex form.
 * The network counts as available once any scan result has been applied, and
 * compareAutoconnectCandidate uses availability and signal strength to pick between two networks.
 * The stored RSSI selects the displayed icon and level text, and getWifiConfiguration builds a
 * configuration with no key management for the SSID.
 */
package com.cytalia.via.bsec;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cytalia.via.R;
import com.cytalia.via.config.WifiProfile;

public class BSecWifiNetwork
{
    public final WifiProfile profile;
    public final String SSID;

    String BSSID = null;
    int RSSI;
    int networkId = -1;

    private final static int[] SIGNAL_LEVELS = new int[]{
        R.string.signal_level_none,
        R.string.signal_level_poor,
        R.string.signal_level_moderate,
        R.string.signal_level_good,
        R.string.signal_level_great };
    private final static int[] SIGNAL_LEVEL_ICONS = new int[]{
        R.drawable.wifi_signal_1,
        R.drawable.wifi_signal_2,
        R.drawable.wifi_signal_3,
        R.drawable.wifi_signal_4  };
    private final static int SIGNAL_UNAVAILABLE_ICON = R.drawable.wifi_unavailable;

    BSecWifiNetwork(WifiProfile p)
    {
        this.profile = p;
        final WifiProfile.NetworkIdentity networkIdentity = p.networkInfo.identity;

        // The SSID's name takes precedence over its hex form when present.
        String ssidName = networkIdentity.ssidName;
        if (ssidName != null)
        {
            this.SSID = ssidName;
        }
        else
        {
            this.SSID = networkIdentity.ssidHex;
        }
    }

    static String quotedString(String unquotedString)
    {
        return "\"" + unquotedString + "\"";
    }

    void update(ScanResult sr)
    {
        // BSSID starts null, so the first result is always taken; after that, only a strictly
        // stronger signal replaces it, and on equal levels the earlier access point stays.
        if (this.BSSID != null &&
            WifiManager.compareSignalLevel( this.RSSI, sr.level ) >= 0 )
        {
            return;
        }
        this.BSSID = sr.BSSID;
        this.RSSI = sr.level;
    }

    BSecWifiNetwork compareAutoconnectCandidate(BSecWifiNetwork newnet)
    {
        // An unavailable network never wins, so the result is null when newnet is also null.
        if (!isAvailable())
        {
            return newnet;
        }
        if (newnet == null)
        {
            return this;
        }
        // On equal signal levels this network is kept.
        if (WifiManager.compareSignalLevel( this.RSSI, newnet.RSSI ) >= 0)
        {
            return this;
        }
        return newnet;
    }

    public boolean isAvailable()
    {
        return this.BSSID != null;
    }

    public int getLevelIcon(Context context)
    {
        if (isAvailable())
        {
            // calculateSignalLevel returns 0 to length-1, so with four icons the index is always 0
            // to 3.
            return SIGNAL_LEVEL_ICONS[WifiManager.calculateSignalLevel(RSSI, SIGNAL_LEVEL_ICONS.length)];
        }
        else
        {
            return SIGNAL_UNAVAILABLE_ICON;
        }
    }

    public String getLevelString(Context context)
    {
        if (isAvailable())
        {
            return context.getString(SIGNAL_LEVELS[WifiManager.calculateSignalLevel(RSSI, SIGNAL_LEVELS.length)]);
        }
        else
        {
            return null;
        }
    }

    WifiConfiguration getWifiConfiguration()
    {
        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = quotedString(SSID);
        // -1 marks a configuration not yet added to the system.
        config.networkId = -1;

        // Every set is cleared so that KeyMgmt.NONE is the only option left set.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        config.allowedKeyManagement.set( WifiConfiguration.KeyMgmt.NONE );
        return config;
    }
}
