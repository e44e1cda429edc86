/*
 * Tracks and controls the Wi-Fi network the bSec service uses and turns system Wi-Fi broadcasts
 * into integer messages for the service's Handler. registerBroadcastReceiver subscribes to Wi-Fi
 * state, scan, supplicant, network-id, network-state and signal broadcasts, and
 * handleBroadcastReceived posts message codes for them, some with the current SSID attached.
 * mCurrentNetwork is the one piece of shared state. connectToNetwork and setCurrentNetwork set it.
 * disconnectFromNetwork, invalidateBSecWifiNetworksList and a failed checkCurrentNetworkConfigured
 * clear it, and isConnected only tests it. updateBSecWifiNetworksList refreshes a caller-owned
 * list from the latest scan and keeps live connection data for the current network.
 */
package com.cyletra.via.bsec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.format.Formatter;

import com.cyletra.via.Log;
import com.cyletra.via.ViaPreferences;

import java.util.List;

class ViaBSecWifiAgent {

    /**
     * The value addNetwork returns on failure; it also marks a network that has no entry in the
     * system configuration.
     */
    static final int NETWORK_UCONFIGURED = -1;
    /**
     * Capability substrings that mark a scan result as secured; a result that contains none of
     * them is treated as open.
     */
    private static final String[] SECURITY_MODES = {"WEP", "WPA", "IEEE8021X"};
    public static final String BROADCAST_LOG_TAG = "WiFi broadcast";
    private final WifiManager mWifiManager;
    private final Context mContext;
    private final Handler mServiceHandler;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The network the service treats as selected; null means not connected as far as isConnected
     * is concerned.
     */
    private BSecWifiNetwork mCurrentNetwork = null;

    public ViaBSecWifiAgent(Context context, Handler connectionHandler) {
        super();
        mContext = context;
        mServiceHandler = connectionHandler;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * An intent carries a single action, so at most one branch posts a message. RSSI changes are
     * forwarded only while a network is selected. Network-id and supplicant-state broadcasts post
     * nothing here.
     */
    private void handleBroadcastReceived(Intent intent) {
        String broadcastAction = intent.getAction();
        if (broadcastAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            sendServiceMessage(9); // scan results received
        }
        if (broadcastAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // DISCONNECTING is reported the same way as DISCONNECTED, and other states such as
            // SUSPENDED post nothing. CONNECTING and CONNECTED attach the SSID that WifiManager
            // reports at that moment.
            switch (networkInfo.getState()) {
                case CONNECTING:
                    sendServiceMessage(10, getConnectionSSID()); // connecting
                    break;
                case CONNECTED:
                    sendServiceMessage(11, getConnectionSSID()); // connected
                    break;
                case DISCONNECTING:
                case DISCONNECTED:
                    sendServiceMessage(12); // disconnected
                    break;
                default:
                    break;
            }
        }
        if (broadcastAction.equals(WifiManager.RSSI_CHANGED_ACTION) && isConnected()) {
            sendServiceMessage(13); // RSSI changed
        }
        if (broadcastAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            sendServiceMessage(14); // Wi-Fi enabled state changed
        }
    }

    /**
     * This is a plain substring test on the capabilities text. For example, "[WPA2-PSK-CCMP][ESS]"
     * contains "WPA" and is not open, while "[ESS]" matches none of the modes and counts as open.
     */
    private static boolean isOpenNetwork(ScanResult result) {
        for (int i = 0; i < SECURITY_MODES.length; i++) {
            if (result.capabilities.contains(SECURITY_MODES[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Diagnostic dump of each tracked broadcast's extras plus the current connection info; it
     * posts no messages and changes no state.
     */
    private void logBroadcast(Intent intent) {
        String broadcastAction = intent.getAction();
        Log.i(BROADCAST_LOG_TAG, broadcastAction);
        if (broadcastAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "WIFI_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "wifiState=" + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            Log.d(BROADCAST_LOG_TAG, "prevState=" + intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        }
        if (broadcastAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
        }
        if (broadcastAction.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "NETWORK_IDS_CHANGED_ACTION");
        }
        if (broadcastAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "SUPPLICANT_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "state=" + ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)).name());
            Log.d(BROADCAST_LOG_TAG, "error=" + intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,0));
        }
        if (broadcastAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "NETWORK_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "networkInfo=" + (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            Log.d(BROADCAST_LOG_TAG, "bssid=" + intent.getStringExtra(WifiManager.EXTRA_BSSID));
            Log.d(BROADCAST_LOG_TAG, "wifiInfo=" + (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO));
        }
        if (broadcastAction.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "RSSI_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "RSSI=" + intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
        }
        if (broadcastAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                broadcastAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
                broadcastAction.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION) ||
                broadcastAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
                broadcastAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                broadcastAction.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "connection info: " + mWifiManager.getConnectionInfo().toString());
        }

    }

    private void sendServiceMessage(int message) {
        mServiceHandler.sendEmptyMessage(message);
    }

    /**
     * The payload travels as the Message's obj field; broadcast handling uses it for the SSID.
     */
    private void sendServiceMessage(int message, Object obj) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(message, obj));
    }

    /**
     * Precondition: mCurrentNetwork is non-null. Configured SSIDs are compared in quoted form, and
     * a match needs both the same id and the same SSID. A null list from WifiManager is taken to
     * mean the network is still configured. When no entry matches, the network's id is reset and
     * it is deselected.
     */
    boolean checkCurrentNetworkConfigured() {
        String quotedSsid = BSecWifiNetwork.quotedString(mCurrentNetwork.SSID);
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return true;
        }
        for (WifiConfiguration config : configuredNetworks) {
            if (config.networkId == mCurrentNetwork.networkId && config.SSID.equals(quotedSsid)) {
                return true;
            }
        }
        Log.i("VIA bSecService", "Selected network " + mCurrentNetwork.SSID + " has been removed");
        mCurrentNetwork.networkId = ViaBSecWifiAgent.NETWORK_UCONFIGURED;
        mCurrentNetwork = null;
        return false;
    }

    /**
     * The id from addNetwork is stored on the network even when it is -1, so a failed add leaves
     * it marked unconfigured. Passing true to enableNetwork asks the system to disable all other
     * networks. If enabling or saving fails, the network keeps its id but is not selected.
     */
    boolean connectToNetwork(BSecWifiNetwork network) {
        int networkId = mWifiManager.addNetwork(network.getWifiConfiguration());
        network.networkId = networkId;
        if (networkId == NETWORK_UCONFIGURED) {
            Log.e("VIA bSecService", "Failed to add network "+network.SSID);
            return false;
        }
        if (!mWifiManager.enableNetwork(networkId, true)) {
            Log.e("VIA bSecService", "Failed to enable network "+network.SSID);
            return false;
        }
        if (!mWifiManager.saveConfiguration()) {
            Log.e("VIA bSecService", "Failed to save network configuration");
            return false;
        }
        mCurrentNetwork = network;
        return true;
    }

    /**
     * Unregisters only when a receiver is held, so it can be called more than once or before any
     * registration.
     */
    public void destroy() {
        if (mBroadcastReceiver != null) {
            unregisterBroadcastReceiver();
        }
    }

    /**
     * Precondition: mCurrentNetwork is non-null. The system entry is removed only when the network
     * has an id. The id is reset and the selection cleared even if removing or saving fails.
     */
    void disconnectFromNetwork() {
        int networkId = mCurrentNetwork.networkId;
        if (networkId != NETWORK_UCONFIGURED) {
            if (mWifiManager.removeNetwork(networkId)) {
                if (!mWifiManager.saveConfiguration()) {
                    Log.e("VIA bSecService", "Failed to save network configuration");
                }
            } else {
                Log.e("VIA bSecService", "Failed to remove network");
            }
            mCurrentNetwork.networkId = NETWORK_UCONFIGURED;
        }
        mCurrentNetwork = null;
    }

    public String getConnectionBSSID() {
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    public String getConnectionSSID() {
        return mWifiManager.getConnectionInfo().getSSID();
    }

    BSecWifiNetwork getCurrentNetwork() {
        return mCurrentNetwork;
    }

    /**
     * A value of 0 means no address and is mapped to null. Any other value is formatted in dotted
     * form from its low byte up, e.g. 0x0100A8C0 becomes 192.168.0.1.
     */
    public String getIpAddress() {
        int address = mWifiManager.getConnectionInfo().getIpAddress();
        if (address != 0) {
            return Formatter.formatIpAddress(address);
        } else {
            return null;
        }
    }

    public String getMacAddress() {
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Clears the selection and every network's BSSID, so no network looks reachable until the next
     * update.
     */
    void invalidateBSecWifiNetworksList(List<BSecWifiNetwork> bSecWifiNetworks) {
        mCurrentNetwork = null;
        if (!bSecWifiNetworks.isEmpty()) {
            for (BSecWifiNetwork network : bSecWifiNetworks) {
                network.BSSID = null;
            }
        }
    }

    /**
     * Reflects only the local selection, not the live Wi-Fi state; isConnectedToCurrentNetwork
     * also checks the live connection.
     */
    boolean isConnected() {
        return mCurrentNetwork != null;
    }

    /**
     * BSSID must be non-null. A null connection BSSID, as when no network is associated, yields
     * false.
     */
    boolean isConnectedToBSSID(String BSSID) {
        return BSSID.equals(getConnectionBSSID());
    }

    /**
     * Compares the SSID with the connection SSID, which the framework usually returns quoted,
     * accepting both the plain and the quoted form.
     */
    boolean isConnectedToCurrentNetwork() {
        return isConnected() && isSameSsid(mCurrentNetwork.SSID, getConnectionSSID());
    }

    /**
     * For ssid MyNet, a connection SSID of either MyNet or "MyNet" counts as the same network.
     * ssid must be non-null.
     */
    private static boolean isSameSsid(String ssid, String connectionSsid) {
        return ssid.equals(connectionSsid) || BSecWifiNetwork.quotedString(ssid).equals(connectionSsid);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void rescan() {
        mWifiManager.startScan();
    }

    /**
     * A second call while a receiver is registered only logs a warning, so one agent never
     * registers twice.
     */
    void registerBroadcastReceiver() {
        if (mBroadcastReceiver != null) {
            Log.w("VIA bSecService", "BroadcastReceiver has alredy been registered");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                handleBroadcastReceived(intent);
            }
        };
        mContext.registerReceiver(broadcastReceiver, intentFilter);
        // The field is set only after registerReceiver returns, so a registration that throws
        // leaves nothing to unregister.
        mBroadcastReceiver = broadcastReceiver;
        Log.d("VIA bSecService", "BroadcastReceiver registered");
    }

    /**
     * Adopts the network only when its SSID matches the live connection. In that case it takes the
     * system's network id and stores the SSID as the selected one in preferences; otherwise
     * nothing changes.
     */
    boolean setCurrentNetwork(BSecWifiNetwork network) {
        if (isSameSsid(network.SSID, getConnectionSSID())) {
            mCurrentNetwork = network;
            WifiInfo wi = mWifiManager.getConnectionInfo();
            mCurrentNetwork.networkId = wi.getNetworkId();
            new ViaPreferences(mContext).setBsecSelectedSsid(network.SSID);
            return true;
        }
        return false;
    }

    /**
     * Must follow a registration. Clearing the field lets registerBroadcastReceiver register
     * again.
     */
    void unregisterBroadcastReceiver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        Log.d("VIA bSecService", "BroadcastReceiver unregistered");
    }

    /**
     * Nothing happens for an empty list or a null scan list. Scan SSIDs are compared as given,
     * without added quotes. For every network other than a current one that is still live, the
     * BSSID is cleared and update runs once for each open scan result with the same SSID, in scan
     * order.
     */
    void updateBSecWifiNetworksList(List<BSecWifiNetwork> bSecWifiNetworks) {
        if (bSecWifiNetworks.isEmpty()) {
            return;
        }
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            for (BSecWifiNetwork network : bSecWifiNetworks) {
                // Short-circuit evaluation calls updateCurrentNetwork only for the current
                // network. If it returns false, that network falls through to the scan-based
                // refresh like the others.
                if (!(network == mCurrentNetwork && updateCurrentNetwork())) {
                    network.BSSID = null;
                    for (ScanResult scanResult : scanResults) {
                        if (scanResult.SSID.equals(network.SSID) && ViaBSecWifiAgent.isOpenNetwork(scanResult)) {
                            network.update(scanResult);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the BSSID and RSSI from the live connection only when it matches the selected
     * network. False leaves the network untouched.
     */
    boolean updateCurrentNetwork() {
        if (isConnectedToCurrentNetwork()) {
            mCurrentNetwork.BSSID = getConnectionBSSID();
            mCurrentNetwork.RSSI = mWifiManager.getConnectionInfo().getRssi();
            return true;
        } else {
            return false;
        }
    }

}
