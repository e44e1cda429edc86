/*
 * Wraps WifiManager for the bSec service. It tracks one selected network in mCurrentNetwork, adds,
 * enables and removes Wi-Fi configurations, and refreshes a caller-held list of BSecWifiNetwork
 * entries from scan results. It also turns Wi-Fi broadcasts into numbered messages posted to the
 * service Handler once registerBroadcastReceiver has run; destroy or unregisterBroadcastReceiver
 * removes the receiver. connectToNetwork or setCurrentNetwork sets the selection.
 * disconnectFromNetwork, checkCurrentNetworkConfigured and invalidateBSecWifiNetworksList clear
 * it. checkCurrentNetworkConfigured and disconnectFromNetwork dereference the selection without a
 * null check, so one must exist before they are called.
 */
package com.cytalia.via.bsec;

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

import com.cytalia.via.Log;
import com.cytalia.via.ViaPreferences;

import java.util.List;

/**
 * VIA bSec service Wi-Fi subsystem support class
 */
class ViaBSecWifiAgent {
    private static final String LOG_TAG = "VIA bSecService";
    public static final String BROADCAST_LOG_TAG = "WiFi broadcast";
    /**
     * Equals the -1 that WifiManager.addNetwork returns on failure. It also marks a network whose
     * configuration has been removed.
     */
    static final int NETWORK_UCONFIGURED = -1;
    /**
     * Matched as substrings, so WPA also matches WPA2 entries.
     */
    private static final String[] SECURITY_MODES = {"WEP", "WPA", "IEEE8021X"};

    private final WifiManager mWifiManager;
    private final Handler mServiceHandler;
    private final Context mContext;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The selected network, or null when none is selected.
     */
    private BSecWifiNetwork mCurrentNetwork = null;

    /**
     * Every status message goes to handler. The WifiManager is fetched once here and used for all
     * Wi-Fi calls.
     */
    public ViaBSecWifiAgent(Context context, Handler handler) {
        mContext = context;
        mServiceHandler = handler;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Dispatches a Wi-Fi status broadcast to the given agent
     */
    static void dispatchBroadcast(ViaBSecWifiAgent wifiAgent, Intent intent) {
        // Static entry point called by the anonymous receiver created in
        // registerBroadcastReceiver.
        wifiAgent.handleBroadcastReceived(intent);
    }

    /**
     * Each action is tested on its own and only posts a message, so the work happens on the
     * service Handler's thread.
     */
    private void handleBroadcastReceived(Intent intent) {
        final String action = intent.getAction();

        // Sent when the state of Wifi connectivity changes
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Wi-Fi state changed
            sendServiceMessage(14);
        }

        // Signal level of the current network has changed
        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
           // Signal changes are forwarded only while a network is selected, whatever the actual
           // Wi-Fi association.
           if (isConnected()) {
               // signal level changed
               sendServiceMessage(13);
           }
        }

        // Network connection state has changed
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Other NetworkInfo states, such as SUSPENDED or UNKNOWN, fall through the switch
            // without a message.
            switch (info.getState()) {
                case CONNECTING:
                    // network connecting
                    sendServiceMessage(10, getConnectionSSID());
                    break;
                case CONNECTED:
                    // network connected
                    sendServiceMessage(11, getConnectionSSID());
                    break;
                case DISCONNECTED:
                case DISCONNECTING:
                    // network disconnected
                    sendServiceMessage(12);
                    break;
            }
        }

        // Sent when access points scan is done
        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // scan results ready
            sendServiceMessage(9);
        }
    }

    /**
     * Returns true only when no security mode substring appears. For example, "[ESS]" counts as
     * open, while "[WPA2-PSK-CCMP][ESS]" does not because it contains WPA.
     */
    private static boolean isOpenNetwork(ScanResult network) {
        for (int i = 0; i < SECURITY_MODES.length; i++)
            if (network.capabilities.contains(SECURITY_MODES[i]))
                return false;

        return true;
    }

    /**
     * Logs the action and its known extras at debug level, then the current connection info for
     * any of the six registered actions.
     */
    private void logBroadcast(Intent intent) {
        String action = intent.getAction();

        Log.i(BROADCAST_LOG_TAG, action);

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "WIFI_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "wifiState=" +
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            Log.d(BROADCAST_LOG_TAG, "prevState=" +
                    intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
         }

        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
        }

        if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "NETWORK_IDS_CHANGED_ACTION");
        }

        if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "SUPPLICANT_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "state=" +
                intent.<SupplicantState>getParcelableExtra(WifiManager.EXTRA_NEW_STATE).name());
            Log.d(BROADCAST_LOG_TAG, "error=" +
                intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
        }

        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "NETWORK_STATE_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "networkInfo=" +
                    intent.<NetworkInfo>getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            Log.d(BROADCAST_LOG_TAG, "bssid=" +
                    intent.getStringExtra(WifiManager.EXTRA_BSSID));
            Log.d(BROADCAST_LOG_TAG, "wifiInfo=" +
                    intent.<WifiInfo>getParcelableExtra(WifiManager.EXTRA_WIFI_INFO));
        }

        if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            Log.d(BROADCAST_LOG_TAG, "RSSI_CHANGED_ACTION");
            Log.d(BROADCAST_LOG_TAG, "RSSI=" + intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
        }

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
            action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
            action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION) ||
            action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
            action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
            action.equals(WifiManager.RSSI_CHANGED_ACTION))
        {
            Log.d(BROADCAST_LOG_TAG, "connection info: " + mWifiManager.getConnectionInfo().toString());
         }
    }

    private void sendServiceMessage(int what) {
        mServiceHandler.sendEmptyMessage(what);
    }

    /**
     * obj carries the SSID for the connecting and connected messages.
     */
    private void sendServiceMessage(int what, Object obj) {
        mServiceHandler.sendMessage(mServiceHandler.obtainMessage(what, obj));
    }

    /**
     * Stored configurations keep SSIDs in quotes, so the comparison uses the quoted form, and both
     * the id and the SSID must match. When nothing matches, the selection is dropped and false is
     * returned.
     */
    boolean checkCurrentNetworkConfigured() {
        String fquotedSSID = BSecWifiNetwork.quotedString(mCurrentNetwork.SSID);
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        // The list is unavailable while Wi-Fi is off; keep the selection until it can be checked
        if (configuredNetworks == null)
            return true;
        for (WifiConfiguration wcfg : configuredNetworks)
            if (wcfg.networkId == mCurrentNetwork.networkId && wcfg.SSID.equals(fquotedSSID))
                return true;

        Log.i(LOG_TAG, "Selected network " + mCurrentNetwork.SSID + " has been removed");
        // Reset before the reference is dropped, so any list still holding this object sees it as
        // unconfigured and disconnectFromNetwork won't try to remove it.
        mCurrentNetwork.networkId = ViaBSecWifiAgent.NETWORK_UCONFIGURED;
        mCurrentNetwork = null;
        return false;
    }
    
    /**
     * The steps must run in order: addNetwork yields the id, enableNetwork with true connects to
     * it, and saveConfiguration persists it. networkId is stored even when adding fails, so a
     * failed add leaves -1 on net. mCurrentNetwork is set only when all three steps succeed.
     */
    boolean connectToNetwork(BSecWifiNetwork net) {
        WifiConfiguration wcfg = net.getWifiConfiguration();
        int netid = mWifiManager.addNetwork(wcfg);
        net.networkId = netid;
        if (netid == NETWORK_UCONFIGURED) {
            Log.e(LOG_TAG, "Failed to add network " + net.SSID);
            return false;
        }

        boolean success = mWifiManager.enableNetwork(netid, true);
        if (!success) {
            Log.e(LOG_TAG, "Failed to enable network " + net.SSID);
            return false;
        }

        success = mWifiManager.saveConfiguration();
        if (!success) {
            Log.e(LOG_TAG, "Failed to save network configuration");
            return false;
        }

        mCurrentNetwork = net;
        return true;
    }

    /**
     * Only the receiver is released; the selected network and its configuration are left as they
     * are.
     */
    public void destroy() {
        if (mBroadcastReceiver != null)
            unregisterBroadcastReceiver();
    }

    /**
     * A network must be selected before this is called. Its configuration is removed only if it
     * has an id. A failed remove or save is logged, and the selection is cleared either way.
     */
    void disconnectFromNetwork() {
        if (mCurrentNetwork.networkId != ViaBSecWifiAgent.NETWORK_UCONFIGURED) {
            boolean success = mWifiManager.removeNetwork(mCurrentNetwork.networkId);
            if (success) {
                success = mWifiManager.saveConfiguration();
                if (!success) {
                    Log.e(LOG_TAG, "Failed to save network configuration");
                }
            }
            else {
                Log.e(LOG_TAG, "Failed to remove network");
            }
            // Marked unconfigured whatever the outcome, so this object is never removed a second
            // time.
            mCurrentNetwork.networkId = ViaBSecWifiAgent.NETWORK_UCONFIGURED;
        }

        mCurrentNetwork = null;
    }

    public String getConnectionBSSID() {
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    public String getConnectionSSID() {
        // WifiInfo quotes a UTF-8 SSID; the networks and scan results hold it unquoted
        String ssid = mWifiManager.getConnectionInfo().getSSID();
        // The length check stops a lone quote from counting as both the opening and the closing
        // quote. For example, a quoted Lab (five characters) becomes Lab, while a null or unquoted
        // SSID is returned unchanged.
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    BSecWifiNetwork getCurrentNetwork() {
        return mCurrentNetwork;
    }

    /**
     * WifiInfo reports 0 when no IPv4 address is assigned, and that case returns null.
     * formatIpAddress reads the int in the little-endian order WifiInfo uses.
     */
    public String getIpAddress() {
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        int ip = wifiinfo.getIpAddress();

        if (ip != 0)
            return Formatter.formatIpAddress(ip);
        else
            return null;
    }

    public String getMacAddress() {
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * Clears the selection and every entry's BSSID, so no entry shows as in range until the next
     * update. RSSI values are kept.
     */
    void invalidateBSecWifiNetworksList(List<BSecWifiNetwork> BSecWifiNetworks) {
        mCurrentNetwork = null;
        if (!BSecWifiNetworks.isEmpty()) {
            for (BSecWifiNetwork bSecWifiNetwork : BSecWifiNetworks) {
                bSecWifiNetwork.BSSID = null;
            }
        }
    }

    /**
     * True means a network is selected, not that Wi-Fi is associated; isConnectedToCurrentNetwork
     * checks the live SSID.
     */
    boolean isConnected() {
        if (mCurrentNetwork != null) {
            return true;
        }
        else
            return false;
    }

    /**
     * bSSID must not be null. When Wi-Fi is not associated, getBSSID returns null and the
     * comparison is false.
     */
    boolean isConnectedToBSSID(String bSSID) {
        String cBSSID = getConnectionBSSID();
        return bSSID.equals(cBSSID);
    }

    boolean isConnectedToCurrentNetwork() {
        // Compares the stored SSID with the unquoted live SSID from getConnectionSSID.
        return (isConnected() && (mCurrentNetwork.SSID.equals(getConnectionSSID())));
    }

     public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * A second call while a receiver is registered only logs, so the same agent never registers
     * twice.
     */
    void registerBroadcastReceiver() {
        if (mBroadcastReceiver != null) {
            Log.w(LOG_TAG,  "BroadcastReceiver has alredy been registered");
            return;
        }

        //  Register for Wi-Fi-related broadcasts
        IntentFilter filter = new IntentFilter();

        //  Broadcast Action: The state of Wi-Fi has changed
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        //  Broadcast Action: New access point scan data are available
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Broadcast Action: Configured networks list has changed
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);

        // Broadcast Action: The state of the Wi-Fi supplicant has changed
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        // Broadcast Action: The state of the Wi-Fi network connection has changed
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Broadcast Action: The signal level of the current Wi-Fi network has changed
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ViaBSecWifiAgent.dispatchBroadcast(ViaBSecWifiAgent.this, intent);
            }
        };

        mContext.registerReceiver(receiver, filter);
        // Stored only after registerReceiver returns, so a failed registration leaves the field
        // null and a later call can retry.
        mBroadcastReceiver = receiver;
        Log.d(LOG_TAG, "BroadcastReceiver registered");
    }

    public void rescan() {
       mWifiManager.startScan();
    }

    /**
     * Adopts net only when Wi-Fi is already connected to its SSID. It then takes the live network
     * id and saves the SSID to preferences. Otherwise it returns false and changes nothing.
     */
    boolean setCurrentNetwork(BSecWifiNetwork net) {
        boolean success = false;
        if (net.SSID.equals(getConnectionSSID())) {
            mCurrentNetwork = net;
            net.networkId = mWifiManager.getConnectionInfo().getNetworkId();

            ViaPreferences prefs = new ViaPreferences(mContext);
            prefs.setBsecSelectedSsid(net.SSID);
            success = true;
        }
        return success;
    }

    /**
     * Does nothing when no receiver is registered (a second stop).
     */
    void unregisterBroadcastReceiver() {
        if (mBroadcastReceiver == null) {
            Log.w(LOG_TAG, "BroadcastReceiver isn't registered");
            return;
        }
        mContext.unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = null;
        Log.d(LOG_TAG, "BroadcastReceiver unregistered");
    }

    /**
     * For each entry, the selected network is refreshed from the live connection while it is still
     * connected. Otherwise the entry's BSSID is cleared and update is called for each open scan
     * result with the same SSID, in scan order. Secured results never reach update. When the list
     * is empty or the scan results are null, nothing changes.
     */
    void updateBSecWifiNetworksList(List<BSecWifiNetwork> BSecWifiNetworks) {
        if (!BSecWifiNetworks.isEmpty()) {
            List<ScanResult> networks = mWifiManager.getScanResults();
            if (networks != null) {

                for (BSecWifiNetwork bSecWifiNetwork : BSecWifiNetworks) {
                    // the current network is refreshed from the connection info
                    if (bSecWifiNetwork == mCurrentNetwork) {
                        // When the live connection no longer matches, the selected network is
                        // handled like any other entry below.
                        if (updateCurrentNetwork())
                            continue;
                    }

                    // reset BSSID but leave RSSI value
                    bSecWifiNetwork.BSSID = null;

                    for (ScanResult network : networks)
                        if (network.SSID.equals(bSecWifiNetwork.SSID))
                            if (isOpenNetwork(network))
                                bSecWifiNetwork.update(network);
                }
            }
        }
    }

    /**
     * Copies the live BSSID and RSSI into the selected network when Wi-Fi is on its SSID. It
     * returns false otherwise, including when nothing is selected.
     */
    boolean updateCurrentNetwork() {
        if (isConnectedToCurrentNetwork()) {
            mCurrentNetwork.BSSID = getConnectionBSSID();
            mCurrentNetwork.RSSI = mWifiManager.getConnectionInfo().getRssi();
            return true;
        }
        else
            return false;
    }
}
