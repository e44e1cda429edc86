/*
 * Watches connectivity broadcasts and an on-demand CHECK_NETWORK action, runs a network check off
 * the main thread, and reports the result to listeners kept in a static list. Each check reads VPN
 * state from the shared ViaData. When the VPN is disconnected, or the check was requested on
 * demand, a NetworkChecker task classifies the network using the selected controller's internal
 * IP; otherwise only online status is tested. onNetworkChecked then records the category in
 * ViaData, notifies listeners, and may start a VPN connection when the auto-connect conditions
 * hold.
 */
package com.cytalia.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.vpn.VpnState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkStateChanged();
        void onNetworkCategoryChanged(NetworkCategory newCategory, NetworkCategory oldCategory);
    }

    public static final String CHECK_NETWORK = "com.cytalia.via.network.CHECK_NETWORK";

    private static final int TIMER_DELAY = 5000;

    private static String logStr(final String msg) {
        return "[VIA network state receiver] " + msg;
    }

    /**
     * Replaced on each connectivity change because a cancelled Timer cannot schedule again;
     * cancelling also drops any check still queued on the old one. Cancel and replacement happen
     * under sTimerSyncObject.
     */
    private static Timer sTimer = new Timer();
    private static Object sTimerSyncObject = new Object();

    /**
     * Static, so listeners registered through any receiver instance are shared; Vector makes each
     * add and remove call synchronized.
     */
    private static Vector<NetworkStateListener> sListeners = new Vector<>();

    private class NetworkChecker extends GetNetworkCategoryTask {

        private NetworkChecker(final Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Listeners see a change from UNDEFINED to UNTRUSTED before the check runs;
            // ViaData.networkCategory is not changed by this.
            notifyListeners(NetworkCategory.UNTRUSTED, NetworkCategory.UNDEFINED);
        }

        @Override
        protected void onResult(NetworkCategory result) {
            super.onResult(result);

            onNetworkChecked(getContext(), result);
        }
    }

    /**
     * Iterates over a snapshot array, so listeners may register or unregister during callbacks
     * without affecting this pass. Each non-null listener gets onNetworkStateChanged, and
     * onNetworkCategoryChanged follows only when newCat is non-null and differs from oldCat. For
     * example, (TRUSTED, null) fires both, while (null, null) fires only the first.
     */
    private void notifyListeners(final NetworkCategory newCat, final NetworkCategory oldCat) {
        if (!sListeners.isEmpty()) {
            NetworkStateListener[] targets = sListeners.toArray(new NetworkStateListener[0]);

            for (NetworkStateListener l : targets) {
                if (l != null) {
                    Log.i("ArubaVia", logStr("Notify listener " + l));
                    l.onNetworkStateChanged();

                    if (newCat != null && newCat != oldCat) {
                        l.onNetworkCategoryChanged(newCat, oldCat);
                    }
                }
            }
        }
    }

    /**
     * A null category, passed after a light check of an online network, leaves ViaData untouched,
     * so listeners get only onNetworkStateChanged.
     */
    private void onNetworkChecked(final Context context, final NetworkCategory networkCategory) {
        Log.i("ArubaVia", logStr("Network checked : " + networkCategory));

        boolean doAutoConnect = false;
        NetworkCategory oldCategory = null;

        if (networkCategory != null) {
            ViaApplication application = ViaApplication.getInstance();
            if (application != null && application.isInited()) {
                ViaData vd = application.getViaData();

                // Swapping the category and testing the auto-connect conditions under the ViaData
                // lock keeps the two consistent.
                synchronized (vd) {
                    oldCategory = vd.networkCategory;
                    vd.networkCategory = networkCategory;

                    // Auto-connect requires an untrusted network, a disconnected VPN, a loaded
                    // config allowing auto login or split tunnelling, no current login, no IKE
                    // profiles, and isReadyToConnect.
                    if (networkCategory == NetworkCategory.UNTRUSTED
                            && vd.vpnState == VpnState.DISCONNECTED
                            && vd.viaConfig != null
                            && (vd.viaConfig.vpnOptions.autoLogin || vd.allowSplitTunnel)
                            && !vd.loggedIn
                            && !vd.hasIkeProfiles
                            && vd.isReadyToConnect()) {
                        doAutoConnect = true;
                    }
                }
            }
        }

        // Listeners are notified and the VPN started outside the lock.
        notifyListeners(networkCategory, oldCategory);

        if (doAutoConnect) {
            ApplicationManager manager = ApplicationManager.getInstance();
            if (manager != null) {
                manager.startVPNConnection(false);
            }
        }
    }

    public static void registerListener(NetworkStateListener l) {
        sListeners.addElement(l);
        Log.i("ArubaVia", logStr("Registered listener " + l));
    }

    public static void unregisterAllListeners() {
        sListeners.removeAllElements();

        Log.i("ArubaVia", logStr("Unregistered all listeners"));
    }

    public static void unregisterListener(NetworkStateListener l) {
        sListeners.removeElement(l);
        Log.i("ArubaVia", logStr("Unregistered listener " + l));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.i("ArubaVia", logStr(action));

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            synchronized (sTimerSyncObject) {
                sTimer.cancel();
                sTimer = new Timer();
                sTimer.schedule(new NetworkCheckerTimerTask(context, false), 0);
            }
        } else if (CHECK_NETWORK.equals(action)) {
            // One check on its own thread, which ends with it.
            new Thread(new NetworkCheckerTimerTask(context, true)).start();
        }
    }

    private class NetworkCheckerTimerTask extends TimerTask {
        private final boolean mOnDemand;
        private final Context mContext;
        private final Handler mHandler;

        private NetworkCheckerTimerTask(final Context context, final boolean onDemand) {
            mContext = context;
            mOnDemand = onDemand;
            // A Handler created without a Looper binds to the constructing thread, here the one
            // running onReceive. The posted Runnables therefore run there, while run() itself
            // works on a timer or plain thread.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            try {

                final StringBuilder ip = new StringBuilder();

                final ViaApplication application = ViaApplication.getInstance();
                boolean vpnDisconnected = true;

                // If the application is not yet initialised, vpnDisconnected stays true and ip
                // stays empty, so a full check runs with an empty address.
                if (application.isInited()) {
                    ViaData vd = application.getViaData();
                    Log.i("ArubaVia", logStr("VPN state " + vd.vpnState));
                    vpnDisconnected = vd.vpnState == VpnState.DISCONNECTED;
                    if (vd.viaConfig != null) {
                        // An error here, such as selectedProfile falling outside the controllers
                        // list, is caught below and reported as UNDEFINED.
                        ip.append(vd.viaConfig.controllers.get(vd.selectedProfile).internalIp);
                    }
                }

                // On-demand requests always do the full check; connectivity changes do it only
                // while the VPN is disconnected.
                final boolean fullCheck = mOnDemand || vpnDisconnected;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (fullCheck) {
                            Log.i("ArubaVia", logStr("caling network checker "));
                            new NetworkChecker(mContext).execute(ip.toString());
                        } else {
                            Log.i("ArubaVia", logStr("calling network checked "));
                            // Light check: offline gives NO_CONNECTIVITY, and online gives null so
                            // the stored category is kept.
                            onNetworkChecked(mContext, !EnvironmentProvider.isOnline(mContext) ? NetworkCategory.NO_CONNECTIVITY : null);
                        }
                    }
                });
            } catch (Exception ex) {
                Log.e("ArubaVia", logStr("Error"), ex);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure in gathering state still reaches listeners, as UNDEFINED.
                        onNetworkChecked(mContext, NetworkCategory.UNDEFINED);
                    }
                });
            }
        }
    }
}
