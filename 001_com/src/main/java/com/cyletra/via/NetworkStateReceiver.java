/*
 * Re-checks the network category when connectivity changes or when a CHECK_NETWORK broadcast
 * arrives. It runs a NetworkCheckerTimerTask on a timer thread, which posts its result back
 * through a Handler. That result goes either into a full GetNetworkCategoryTask or into a quick
 * online test. onNetworkChecked stores the new category on ViaData under its lock and notifies the
 * static listener list. It starts a VPN connection when the network is untrusted and ViaData shows
 * the client idle but ready.
 */
package com.cyletra.via;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.vpn.VpnState;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * Action for an on-demand check, which always runs the full category detection.
	 */
	public static final String CHECK_NETWORK = "com.cyletra.via.network.CHECK_NETWORK";

	private static final int TIMER_DELAY = 5 * 1000;

	/**
	 * Replaced on each connectivity broadcast, so only the latest scheduled check stays pending.
	 */
	private static Timer sTimer = new Timer();

	private static Object sTimerSyncObject = new Object();

	public interface NetworkStateListener {
		void onNetworkStateChanged();

		void onNetworkCategoryChanged(NetworkCategory newCategory, NetworkCategory oldCategory);
	}

	/**
	 * A static Vector shared by all receiver instances; its methods are synchronized, so listeners
	 * can be added or removed from any thread.
	 */
	private static Vector<NetworkStateListener> sListeners = new Vector<NetworkStateReceiver.NetworkStateListener>();

	private static String logStr(String logRecord) {
		return "[VIA network state receiver] " + logRecord;
	}

	private class NetworkCheckerTimerTask extends TimerTask {
		private final boolean mOnDemand;
		private final Context mContext;
		private final Handler mHandler;

		/**
		 * The Handler binds to the looper of the thread that builds the task, which here is the
		 * thread running onReceive, so the posted runnables run there and not on the timer thread.
		 */
		private NetworkCheckerTimerTask(Context context, boolean onDemand) {
			mContext = context;
			mOnDemand = onDemand;
			mHandler = new Handler();
		}

		@Override
		public void run() {

			try {
				final StringBuilder ssidBuilder = new StringBuilder();
				ViaApplication viaApp = ViaApplication.getInstance();
				boolean disconnected = true;
				if (viaApp.isInited()) {
					ViaData viaData = viaApp.getViaData();
					Log.i("ArubaVia", logStr("VPN state " + viaData.vpnState));
					// If the application is not initialised, this stays true and a full check
					// follows.
					disconnected = viaData.vpnState == VpnState.DISCONNECTED;
					ViaConfig config = viaData.authConfig;
					if(config != null) {
						// The SSID of the currently selected profile is passed to the category
						// check; it stays empty without a config.
						ssidBuilder.append(config.eapSettings.get(viaData.profileIndex).ssid);
					}
				}
				// A full check runs on demand or while the VPN is disconnected; otherwise only
				// reachability is tested.
				final boolean fullCheck = mOnDemand || disconnected;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (fullCheck) {
							Log.i("ArubaVia", logStr("caling network checker "));
							new NetworkChecker(mContext).execute(ssidBuilder.toString());
						} else {
							Log.i("ArubaVia", logStr("calling network checked "));
							// Online gives null, which leaves the stored category as it is;
							// offline gives NO_CONNECTIVITY.
							onNetworkChecked(mContext, EnvironmentProvider.isOnline(mContext) ? null
									: NetworkCategory.NO_CONNECTIVITY);
						}
					}
				});

			} catch (Exception ex) {
				Log.e("ArubaVia", logStr("Error"), ex);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Any failure while reading state is reported as UNDEFINED.
						onNetworkChecked(mContext, NetworkCategory.UNDEFINED);
					}

				});
			}

		}
	}

	private class NetworkChecker extends GetNetworkCategoryTask {

		private NetworkChecker(Context context) {
			super(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Before detection starts, listeners get UNTRUSTED with UNDEFINED as the old value,
			// without changing the stored category.
			notifyListeners(NetworkCategory.UNTRUSTED, NetworkCategory.UNDEFINED);
		}
		@Override
		protected void onResult(NetworkCategory ret) {
			super.onResult(ret);
			onNetworkChecked(getContext(), ret);
		}

	}
	private void notifyListeners(NetworkCategory newCategory, NetworkCategory oldCategory) {
		if (!sListeners.isEmpty()) {
			// Iterates over a copy so that listeners can register or unregister during their
			// callbacks.
			NetworkStateListener[] listeners = sListeners
					.toArray(new NetworkStateListener[] {});
			for (NetworkStateListener listener : listeners) {
				if (null != listener) {
					Log.i("ArubaVia", logStr("Notify listener " + listener));
					listener.onNetworkStateChanged();
					// onNetworkStateChanged always fires; the category callback fires only for a
					// non-null category that differs from the old one.
					if (newCategory != null && newCategory != oldCategory) {
						listener.onNetworkCategoryChanged(newCategory, oldCategory);
					}
				}
			}
		}
	}

	private void onNetworkChecked(Context context, NetworkCategory ret) {
		Log.i("ArubaVia", logStr("Network checked : " + ret));

		boolean connectVpn = false;

		NetworkCategory oldCategory = null;

		NetworkCategory newCategory = ret;
		// When the category is null or the application is not initialised, oldCategory stays null
		// and ViaData is not touched.
		if (newCategory != null) {
			ViaApplication viaApp = ViaApplication.getInstance();
			if (viaApp.isInited()) {
				ViaData viaData = viaApp.getViaData();
				synchronized (viaData) {
					oldCategory = viaData.networkCategory;
					viaData.networkCategory = newCategory;
					ViaConfig config = viaData.authConfig;
					// Auto-connect needs an untrusted network, a disconnected VPN, a config whose
					// identity is enabled or a tunnel that is up, no active session, ready unset,
					// and isReadyToConnect true.
					if(newCategory == NetworkCategory.UNTRUSTED 
							&& viaData.vpnState == VpnState.DISCONNECTED
							&& config != null && ( config.identity.enabled || viaData.tunnelUp)
							&& !viaData.sessionActive && !viaData.ready && viaData.isReadyToConnect())
						connectVpn = true;			
				}
			}
		}
		// Notify UI observers
		notifyListeners(newCategory, oldCategory);

		// The VPN is started outside the ViaData lock, after the listeners have been notified.
		if (connectVpn) {
			ApplicationManager.getInstance().startVPNConnection(false);
		}
	}

	public static void registerListener(NetworkStateListener listener) {
		sListeners.addElement(listener);
		Log.i("ArubaVia", logStr("Registered listener " + listener));
	}

	public static void unregisterAllListeners() {
		sListeners.removeAllElements();
		Log.i("ArubaVia", logStr("Unregistered all listeners"));
	}

	public static void unregisterListener(NetworkStateListener listener) {
		sListeners.removeElement(listener);
		Log.i("ArubaVia", logStr("Unregistered listener " + listener));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("ArubaVia", logStr(action));
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			synchronized (sTimerSyncObject) {
				// Cancelling drops a check that has not started yet, but not one that is already
				// running; a fresh Timer is needed because a cancelled one cannot schedule again.
				sTimer.cancel();
				sTimer = new Timer();
				sTimer.schedule(new NetworkCheckerTimerTask(context, false), 0);
			}
		} else if (CHECK_NETWORK.equals(action)) {
			// Each on-demand request gets its own timer, which is cancelled after one run so that
			// its thread ends.
			final Timer timer = new Timer();
			final NetworkCheckerTimerTask task = new NetworkCheckerTimerTask(context, true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						task.run();
					} finally {
						timer.cancel();
					}
				}
			}, 0);
		}
	}

}
