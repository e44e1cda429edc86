/*
 * Stand-in for the device's Wi-Fi, as a Robolectric shadow of WifiManager (registered in
 * robolectric.properties) on top of Robolectric's own: the host offers access points (scan
 * results, which startScan announces), and a network that the app enables with attemptConnect
 * is joined when an access point offers its SSID: the connection info (SSID, BSSID, signal, the
 * device's MAC) is set and NETWORK_STATE_CHANGED broadcasts CONNECTING, then CONNECTED.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {
    /** The device's Wi-Fi MAC address. */
    public static final String MAC = "02:00:00:0b:5e:c0";

    /** Offers an open access point of this SSID (unquoted) in the scan results. */
    public static void offer(String ssid, String bssid, int level) {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        List<ScanResult> results = new ArrayList<>();
        if (wifi.getScanResults() != null) {
            results.addAll(wifi.getScanResults());
        }
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.capabilities = "[ESS]";
        results.add(result);
        shadowOf(wifi).setScanResults(results);
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        WifiConfiguration config = getWifiConfiguration(netId);
        ScanResult best = null;
        for (ScanResult result : getScanResults()) {
            if (config != null && attemptConnect && config.SSID.equals("\"" + result.SSID + "\"")
                    && (best == null || result.level > best.level)) {
                best = result;
            }
        }
        if (best != null) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadow = shadowOf(info);
            shadow.setSSID(best.SSID);
            shadow.setBSSID(best.BSSID);
            shadow.setRssi(best.level);
            shadow.setMacAddress(MAC);
            shadow.setNetworkId(netId);
            setConnectionInfo(info);
            new Handler(Looper.getMainLooper()).post(() -> {
                broadcast(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING);
                broadcast(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            });
        }
        return enabled;
    }

    private static void broadcast(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }
}
