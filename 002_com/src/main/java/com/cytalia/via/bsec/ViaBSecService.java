/*
 * Runs a supplicant for bSec Wi-Fi networks as an Android service: it launches an external
 * supplicant process, attaches to it over IPC, initializes it, then starts and stops WPA sessions
 * as Wi-Fi connects, roams and drops. State changes are made on one worker thread. onCreate
 * creates the thread, the initializer starts it once the configuration is loaded, and run() builds
 * the handler, the network list and the Wi-Fi agent before replaying any start or restart that
 * arrived early. Intents and the binder reach that thread as BSecCommands messages, and so can the
 * Wi-Fi agent, which is given the handler. processTcpConnection, the entry point handed to the TCP
 * listener, answers certificate requests directly and queues notifications. The supplicant state
 * and the network state drive the status strings and notify the registered listener, and a
 * non-null mActiveWpaBSSID is what marks a WPA session as active.
 */
package com.cytalia.via.bsec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateProvider;
import app.vpn.core.CertificateStore;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaAppInitializer;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.config.WifiProfile;
import com.cytalia.via.config.ViaConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Runnable supplies the worker thread's body, Handler.Callback dispatches that thread's messages,
 * and TcpConnectionHandler receives requests that the supplicant sends back over the listener's
 * socket.
 */
public class  ViaBSecService extends Service
						implements Runnable, Handler.Callback, ViaBSecTcpListener.TcpConnectionHandler
{	
	public static final String LOG_TAG = "VIA bSecService";
	
	/**
	 * Moves DISABLED, then ENABLING, then ENABLED inside bSecSupplicantStart, and returns to
	 * DISABLED in bSecSupplicantStop. ENABLED carries 0 because getBSecStatus never returns its
	 * stringID; once enabled, the status comes from the network state instead.
	 */
	public enum BSecSupplicantState 
	{
		DISABLED(R.string.bSec_state_disabled),
		ENABLING(R.string.bSec_state_enabling),
		ENABLED (0);
		
		public final int stringID;
		
		private BSecSupplicantState (int stringId) 
		{
			this.stringID = stringId;
		}
	};
	
	/**
	 * Each state has two strings: supplicantStatusId for the overall status and networkStatusId
	 * for the row of the current network. For example, SELECTED shows as connecting overall but as
	 * selected on the network itself.
	 */
	public enum BSecNetworkState
	{
		DISCONNECTED(R.string.bSec_network_state_disconnected, R.string.bSec_network_state_disconnected),
		SELECTED(R.string.bSec_network_state_connecting, R.string.bSec_network_state_selected),
		CONNECTING(R.string.bSec_network_state_connecting, R.string.bSec_network_state_connecting),
		CONNECTED(R.string.bSec_network_state_connected, R.string.bSec_network_state_connected);
		
		public final int supplicantStatusId;
		public final int networkStatusId;

		private BSecNetworkState (int supplicantStatusId, int networkStatusId) 
		{
			this.supplicantStatusId = supplicantStatusId;
			this.networkStatusId = networkStatusId;
		}
	};
	
	/**
	 * The same codes serve as Intent extra values, of which onStartCommand accepts only
	 * START_SERVICE and STOP_SERVICE, and as Message.what values dispatched by handleMessage.
	 */
	public static final class BSecCommands
	{
		public static final int START_SERVICE = 0;
		public static final int STOP_SERVICE = 1;
		public static final int RESTART_SERVICE = 2;
		public static final int CONNECT = 3;
		public static final int DISCONNECT = 4;
		public static final int SET_CLIENT_CERTIFICATE = 5;
		public static final int RESCAN = 6;
		public static final int SUPPLICANT_NOTIFICATION = 7;
		public static final int SUPPLICANT_CONNECTION_TIMEOUT = 8;
		public static final int WIFI_SCANNED = 9;
		public static final int WIFI_CONNECTING = 10;
		public static final int WIFI_CONNECTED = 11;
		public static final int WIFI_DISCONNECTING = 12;
		public static final int WIFI_RSSI_CHANGED = 13;
		public static final int WIFI_STATE_CHANGED = 14;
	};
	
	/**
	 * Called after every setNetworkState and setSupplicantState, on whichever thread made that
	 * call, even when the value did not change.
	 */
	public interface StateChangeListener 
	{		
		void onStateChanged();
	};
	
    /**
     * Each bind gets a new binder, but every binder reads and posts to the same service fields, so
     * holding several is harmless.
     */
    @Override
	public IBinder onBind(Intent intent) 
	{
		return new BSecBinder();
	}	
	
	/**
	 * Gives clients in the same process read access to service state. Its sendMessage calls queue
	 * commands onto the worker thread, and they are dropped without notice until run() has created
	 * mHandler.
	 */
	public class BSecBinder extends Binder
	{
		/**
		 * Precedence decides the result. A supplicant that is not ENABLED reports its own string,
		 * then switched-off Wi-Fi wins, then the network state. For example, ENABLED with Wi-Fi on
		 * and state SELECTED gives bSec_network_state_connecting.
		 */
		public int getBSecStatus()
		{
			BSecSupplicantState supplicantState = getSupplicantState();
			if (supplicantState != BSecSupplicantState.ENABLED) 
				return supplicantState.stringID;
			if (mWifiAgent != null && !mWifiAgent.isWifiEnabled())
				return R.string.bSec_state_wifi_disabled;
			return mBSecNetworkState.supplicantStatusId;
		}
		
		/**
		 * Returns 0 for any network that is not the current one, so callers can treat 0 as no
		 * status.
		 */
		int getNetworkStatusString (BSecWifiNetwork network)
		{
			return (isNetworkCurrent(network)) ? mBSecNetworkState.networkStatusId : 0;
		}
		
		String getWifiIpAddress()
		{
			return mWifiAgent != null ? mWifiAgent.getIpAddress() : null;
		}
		
		boolean isNetworkCurrent (BSecWifiNetwork network) 
		{
			// Compares references, so this is true only when the agent's current network is this
			// very object, such as an element of mNetworksList.
			return mWifiAgent != null && network == mWifiAgent.getCurrentNetwork(); 
		}
		
		boolean isWifiEnabled() 
		{
			return mWifiAgent != null && mWifiAgent.isWifiEnabled();
		}
		
		void sendMessage (int command)
		{
			if (mHandler != null)
				mHandler.sendEmptyMessage(command);
		}
		
		/**
		 * A non-null handler triggers an immediate rescan. This field also gates the periodic
		 * rescans in setPeriodicRescan and handlePeriodicRescan, so passing null stops them after
		 * the next scan.
		 */
		void setUpdatesHandler (Handler handler)
		{
			mUpdatesHandler = handler;
			if (handler != null && mWifiAgent != null)
				mWifiAgent.rescan();
		}
		
		void sendMessage (int command, Object object)
		{
			if (mHandler != null)
				mHandler.sendMessage(mHandler.obtainMessage(command, object));
		}
		
		/**
		 * Returns the live list that the service and the Wi-Fi agent update in place, not a copy.
		 */
		List<BSecWifiNetwork> getNetworksList()
		{
			return mNetworksList;
		}
		
		BSecSupplicantState getSupplicantState()
		{
			return mBSecSupplicantState;			
		}
		
		public void setOnStateChangedListener (StateChangeListener listener) 
		{
			mStateChangeListener = listener;
		}
	}
	
    /**
     * The thread is created here but started only by AppInitializer.onPostExecute, and only when a
     * configuration was loaded; otherwise run() never executes and mHandler stays null.
     */
    @Override
	public void onCreate() 
	{
		super.onCreate();
		Log.d(LOG_TAG, "ViaBSecService.onCreate()");
		mThread = new Thread(this, "ViaBSecServiceTread");
		new AppInitializer().execute();
    }
	
    /**
     * Commands that arrive before run() has created mHandler are deferred: START sets
     * mStartRequested and STOP stops the service at once. A null intent is a sticky restart after
     * process death, recorded in mServiceRestarted so run() can replay it. START_STICKY asks the
     * system to recreate the service that way.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			int command = intent.getIntExtra("com.cytalia.via.intent.extra.BSecServiceCommand", -1);
			switch (command) 
			{
				case BSecCommands.START_SERVICE:
					Log.i(LOG_TAG, "VIA bSec service start command");
					// the service's own start command (bSecSupplicantStart) finds it enabling or enabled
					if (mBSecSupplicantState != BSecSupplicantState.DISABLED)
						break;
					if (mHandler != null)
						mHandler.sendEmptyMessage(BSecCommands.START_SERVICE);
					else
						mStartRequested = true;
					break;
				case BSecCommands.STOP_SERVICE:
					Log.i(LOG_TAG, "VIA bSec service stop command");					
					if (mHandler != null)
						mHandler.sendEmptyMessage(BSecCommands.STOP_SERVICE);
					else
					{
						Log.w(LOG_TAG, "STOP_SERVICE command received while message handler isn't inited yet - stop the service");
						stopSelf();
					}
					break;
				default:
					Log.e(LOG_TAG, "Wrong start command value#" + command);
			}		
		}
		else
		{
			Log.w(LOG_TAG, "ViaBSecService is being restarted after its process has gone away");
			mServiceRestarted = true;
			if (mHandler != null)
				mHandler.sendEmptyMessage(BSecCommands.RESTART_SERVICE);
		}
		return START_STICKY;
	}
	
    /**
     * Interrupting the thread wakes any Thread.sleep in the polling loops, and quitting the looper
     * makes Looper.loop() in run() return, so the worker thread can end.
     */
    @Override
	public void onDestroy() 
	{
		mThread.interrupt();
		if (mHandler != null)
			mHandler.getLooper().quit();
		if (mTcpListener != null)
		{
			mTcpListener.destroy();
			mTcpListener = null;
		}
		if (mWifiAgent != null)
		{
			mWifiAgent.destroy();
			mWifiAgent = null;
		} 		   
		Log.i(LOG_TAG, "VIA bSec service has been destroyed");
    }
	
	@Override
	public void run() 
	{		
		// The order matters here: the looper must exist before the Handler, the handler before the
		// agent that is given it, and the network list before the agent is told about it.
		Looper.prepare();
		
		mHandler = new Handler(Looper.myLooper(), this);
		// Built once from the loaded profiles; later scans update the entries but never add or
		// remove any.
		mNetworksList = buildBSecWifiNetworksList();

		mWifiAgent = new ViaBSecWifiAgent(this, mHandler);
		mWifiAgent.updateBSecWifiNetworksList(mNetworksList);
		mWifiAgent.rescan();
	
		Log.i(LOG_TAG, "VIA bSec service started");
    	// A pending restart takes precedence over a pending start, so only one of them is queued.
    	if (mServiceRestarted)
    		mHandler.sendEmptyMessage(BSecCommands.RESTART_SERVICE);
    	else if (mStartRequested)
    		mHandler.sendEmptyMessage(BSecCommands.START_SERVICE);
    	
		Looper.loop();
	}
	
	/**
	 * All supplicant and network state changes happen here, on the worker thread. Known commands
	 * return true and anything else returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
			case BSecCommands.START_SERVICE:
			{
				Log.d(LOG_TAG, "handleMessage(START_SERVICE)");
				// Checked again here because the state may have changed between queuing the
				// message and handling it.
				if (mBSecSupplicantState == BSecSupplicantState.DISABLED)
					bSecSupplicantStart();
				else
					Log.d(LOG_TAG, "VIA bSec service has alredy run");			
				return true;
			}
			case BSecCommands.STOP_SERVICE:
			{
				Log.d(LOG_TAG, "handleMessage(STOP_SERVICE)");
				if (mBSecSupplicantState != BSecSupplicantState.DISABLED)
					bSecSupplicantStop();
				else
					Log.d(LOG_TAG, "VIA bSec service isn't run");
				return true;
			}
			case BSecCommands.RESTART_SERVICE:
			{
				Log.d(LOG_TAG, "handleMessage(RESTART_SERVICE)");
				// The flag is cleared before restarting, so a second RESTART queued for the same
				// restart, from onStartCommand and run(), does nothing.
				if (mServiceRestarted)
				{
					mServiceRestarted = false; 
					bSecSupplicantRestart();
				}
				return true;
			}
			case BSecCommands.CONNECT:
			{
				Log.d(LOG_TAG, "handleMessage(CONNECT)");
				if (mBSecSupplicantState == BSecSupplicantState.ENABLED)
				{
					// The selected SSID is persisted so that bSecSupplicantRestart can find this
					// network again after the process restarts.
					BSecWifiNetwork network = (BSecWifiNetwork) msg.obj;
					if (mWifiAgent.connectToNetwork(network))
					{
						setNetworkState(BSecNetworkState.SELECTED);
						(new ViaPreferences(this)).setBsecSelectedSsid(network.SSID);
					}
				}
				else Log.e(LOG_TAG, "bSec supplicant isn't enabled");
				return true;
			}
			case BSecCommands.DISCONNECT:
			{
				Log.d(LOG_TAG, "handleMessage(DISCONNECT)");
				if (mBSecSupplicantState == BSecSupplicantState.ENABLED)
					stopConnection();
				else Log.e(LOG_TAG, "bSec supplicant isn't enabled");
				return true;
			}
			case BSecCommands.SET_CLIENT_CERTIFICATE:
			{
				Log.d(LOG_TAG, "handleMessage(SET_CLIENT_CERTIFICATE)");
				
				setupClientCertificate();
				
				return true;
			}
			case BSecCommands.RESCAN:
			{
				Log.d(LOG_TAG, "handleMessage(RESCAN)");
				// A RESCAN carrying a Long is a periodic one scheduled by setPeriodicRescan and
				// may be stale. One without an object asks for an immediate scan.
				if (msg.obj != null)
				{
					Long time = (Long)msg.obj;
					handlePeriodicRescan(time);
				}
				else mWifiAgent.rescan();
				return true;
			}
			case BSecCommands.SUPPLICANT_NOTIFICATION:
			{
				Log.d(LOG_TAG, "handleMessage(SUPPLICANT_NOTIFICATION)");
				processSupplicantNotification((ViaBSecIpc.ViaNotification)msg.obj);
				return true;
			}
			case BSecCommands.SUPPLICANT_CONNECTION_TIMEOUT:
			{
				Log.d(LOG_TAG, "handleMessage(SUPPLICANT_CONNECTION_TIMEOUT)#" + msg.arg1);
				// arg1 is the sequence number and obj the BSSID, both set by setWpaTimeout.
				handleWpaTimeout(msg.arg1, (String)msg.obj);
				return true;
			}
			case BSecCommands.WIFI_SCANNED:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_SCANNED)");
				processWifiScanResults();
				// Every scan result schedules the next periodic rescan, which keeps the cycle
				// going while an updates handler is registered.
				setPeriodicRescan();
				return true;
			}
			case BSecCommands.WIFI_CONNECTING:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_CONNECTING), SSID=" + (String)msg.obj);
				// Connection events are ignored until the supplicant has been initialized, since
				// starting WPA needs it.
				if (isInitialized)
				{
					if (msg.obj != null) 
						processWifiConnection ((String)msg.obj);
					else Log.d(LOG_TAG, "ignored");
				}
				else Log.e(LOG_TAG, "bSec supplicant isn't initialized");
				return true;
			}
			case BSecCommands.WIFI_CONNECTED:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_CONNECTED)");				
				if (isInitialized)
					processWifiConnected((String)msg.obj);
				else Log.e(LOG_TAG, "bSec supplicant isn't initialized");
				return true;
			}
			case BSecCommands.WIFI_DISCONNECTING:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_DISCONNECTING)");					
				// The WPA session is stopped first. If the agent still reports a connection, a
				// network it still has configured stays SELECTED and is rescanned; otherwise the
				// state drops to DISCONNECTED and the saved SSID is cleared.
				if (isWpaActive())
					stopWpa();
				if (mWifiAgent.isConnected()) 
				{
					if (mWifiAgent.checkCurrentNetworkConfigured())
					{
						setNetworkState(BSecNetworkState.SELECTED);
						mWifiAgent.rescan();
					}
					else
					{
						setNetworkState(BSecNetworkState.DISCONNECTED);
						(new ViaPreferences(this)).setBsecSelectedSsid(null);
					}
				}
				return true;
			}
			case BSecCommands.WIFI_RSSI_CHANGED:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_RSSI_CHANGED)");
				processWifiRssiChange();
				return true;
			}
			case BSecCommands.WIFI_STATE_CHANGED:
			{
				Log.d(LOG_TAG, "handleMessage(WIFI_STATE_CHANGED)");					
				processWifiStateChange();
				return true;
			}
			default:
				Log.e(LOG_TAG, "Unexpected message #" + msg.what + " received");
		}
		return false;
	}

	
	/**
	 * Handles one framed request per call. The three certificate requests are answered directly on
	 * outputStream in the caller's thread. Notifications are only queued to mHandler, so their
	 * state changes run on the worker thread. isAttached becomes true only after run() has created
	 * mHandler.
	 */
	@Override
	public void processTcpConnection(InputStream inputStream, OutputStream outputStream) throws IOException 
	{
		if (!isAttached)
		{
			Log.e(LOG_TAG, "TCP connection while service hasn't attached to supplicnat - ignored");
			return;
		}
    	// The returned buffer starts at the type byte, and get() consumes it so each request
    	// parser sees only its own payload.
    	ByteBuffer buf = readBSecSupplicantMsg(inputStream);
    	byte msgType = buf.get();
    	switch(msgType)
    	{
	    	case ViaBSecIpc.ViaCommandTypeEnum.FIND_CERTIFICATE_REQUEST:
	    	{
	    		Log.i(LOG_TAG, "FIND_CERTIFICATE_REQUEST");
	    		(new ViaBSecIpc.FindCertificateRequest(mCertificateProvider)).process(buf, outputStream);
	    		break;
	    	}
	    	case ViaBSecIpc.ViaCommandTypeEnum.VERIFY_CERTIFICATE_REQUEST:
	    	{
	    		Log.i(LOG_TAG, "VERIFY_CERTIFICATE_REQUEST");
	    		(new ViaBSecIpc.VerifyCertificateRequest(mCertificateProvider)).process(buf, outputStream);
	    		break;
	    	}
	    	case ViaBSecIpc.ViaCommandTypeEnum.SIGN_HASH_REQUEST:
	    	{
	    		Log.i(LOG_TAG, "SIGN_HASH_REQUEST");
	    		(new ViaBSecIpc.SignHashRequest(mCertificateProvider)).process(buf, outputStream);
	    		break;
	    	}
	    	case ViaBSecIpc.ViaCommandTypeEnum.VIA_NOTIFICATION:
	    	{
	    		ViaBSecIpc.ViaNotification notification = ViaBSecIpc.ViaNotificationRequest.read(buf);
	    		Log.d(LOG_TAG, "VIA_NOTIFICATION#" + notification.type);
	    		mHandler.sendMessage(mHandler.obtainMessage(BSecCommands.SUPPLICANT_NOTIFICATION, notification));
	    		break;
	    	}   
	    	default:
	    		Log.e(LOG_TAG, "Unexpected message #" + msgType + " TcpListener received");
    	}
	}
	
	/**
	 * When initialization finishes, the worker thread starts only if a configuration was loaded;
	 * otherwise the service stops itself and no supplicant is launched.
	 */
	private class AppInitializer extends ViaAppInitializer 
	{
		@Override
		protected void onPostExecute(Void v) 
		{
			if (ViaApplication.getInstance().getViaData().viaConfig != null)
				mThread.start();
			else
			{
				Log.e(LOG_TAG, "ViaBSecService couldn't be started - profile wasn't loaded");
				stopSelf();
			}
			
		}
	}
	
	/**
	 * Milliseconds, as passed to sendMessageDelayed, so periodic rescans are 10 s apart.
	 */
	private static final int RESCAN_PERIOD = 10000;
	private StateChangeListener mStateChangeListener;
	/**
	 * DISABLED means no supplicant. This value is mirrored into the application's bsecActive flag
	 * by setSupplicantState.
	 */
	private BSecSupplicantState mBSecSupplicantState = BSecSupplicantState.DISABLED;
	private BSecNetworkState mBSecNetworkState = BSecNetworkState.DISCONNECTED;
	private List<BSecWifiNetwork> mNetworksList; 
	private Thread mThread;
	private Handler mHandler;
	/**
	 * A registered updates handler is also what enables periodic rescans.
	 */
	private Handler mUpdatesHandler;
	private ViaBSecTcpListener mTcpListener;
	private ViaBSecWifiAgent mWifiAgent;
	/**
	 * These flags track the launch, attach and init steps, so that bSecSupplicantStop undoes only
	 * what was done.
	 */
	private boolean isSupplicantRun = false;
	private boolean isAttached = false;	
	private boolean isInitialized = false;
	/**
	 * Reentrancy guard: IPC failures inside the stop helpers call bSecSupplicantStop again.
	 */
	private boolean mBSecShuttingDown = false;
	private boolean mServiceRestarted = false;
	private boolean mStartRequested = false;
	/**
	 * Timestamp token of the latest periodic rescan; a pending RESCAN acts only if it carries this
	 * exact value.
	 */
	private long mLastScanTime;
	private final CertificateProvider mCertificateProvider = new CertificateProvider.CachedCertificateProvider();
	/**
	 * Non-null exactly while a WPA session is considered active, holding the BSSID the session was
	 * started for.
	 */
	private String mActiveWpaBSSID = null;
	/**
	 * Incremented for each scheduled timeout, so only the most recent
	 * SUPPLICANT_CONNECTION_TIMEOUT is acted on.
	 */
	private int mWpaStartSeqNumber;
	/**
	 * Counts reconnections since the last non-reconnection start; startWpa compares it with
	 * maxReconnectAttempts.
	 */
	private int mWpaReconnectAttempt;

	/**
	 * Sends the listener's port so the supplicant can connect back for certificate requests and
	 * notifications. Result 0 and result 6, logged as already attached, both count as attached. An
	 * IPC exception tears the whole supplicant down.
	 */
	private void attachToSupplicant()
	{
		try 
		{
			ViaBSecIpc.AttachRequest req = new ViaBSecIpc.AttachRequest(mTcpListener.getPort());
			byte result = req.sendForResult();
			switch (result)
			{
				case 0:
					Log.d(LOG_TAG, "VIA attached to bSec supplicant");
					isAttached = true;
					break;
				case 6:
					Log.w(LOG_TAG, "VIA has alredy attached to bSec supplicant");
					isAttached = true;
					break;
				default:
					Log.e(LOG_TAG, "Attach request to bSec supplicant failed with result #" + result);
					isAttached = false;
			}
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Attach request to bSec supplicant failed", e);
			isAttached = false;
			bSecSupplicantStop();
		}		
	}
	
	/**
	 * The network to reconnect to is captured before stopping, because bSecSupplicantStop calls
	 * stopConnection, which disconnects and clears the saved SSID. It is the agent's current
	 * network if connected, otherwise the profile whose SSID matches the one saved in preferences.
	 */
	private void bSecSupplicantRestart() 
	{
		Log.w(LOG_TAG, "Restart supplicant");
		BSecWifiNetwork network = null;
		if (mWifiAgent.isConnected()) 
			network = mWifiAgent.getCurrentNetwork();
		else
		{
			// If connection was selected before service restarting
			String ssid = (new ViaPreferences(this)).getBsecSelectedSsid();
			if (!TextUtils.isEmpty(ssid))
			{
				for (BSecWifiNetwork candidate : mNetworksList)
					if (candidate.SSID.equals(ssid))
					{
						network = candidate;
						break;
					}
			}
		}
		if (mBSecSupplicantState != BSecSupplicantState.DISABLED)
			bSecSupplicantStop();
		bSecSupplicantStart();
		if (network != null)
		{
			Log.w(LOG_TAG, "Reconnect after supplicant restart");
			if (mWifiAgent.connectToNetwork(network))
				setNetworkState(BSecNetworkState.SELECTED); 
		}
	}
	
	/**
	 * Steps run in a fixed order: launch the process, attach, initialize, push the client
	 * certificate, rescan. Any failing step calls bSecSupplicantStop, which sets the state back to
	 * DISABLED and stops the service.
	 */
	private void bSecSupplicantStart ()
	{	
		Log.i(LOG_TAG, "Start VIA bSec service");
		setSupplicantState (BSecSupplicantState.ENABLING);
		
		// A supplicant left running from before gets restarted
		if (ViaBSecIpc.testConnectionToSupplicant())
		{
			Log.w(LOG_TAG, "bSec supplicant has alredy launched - try to restart");
			exitSupplicant();
		}
		
		// Makes the service started rather than only bound. The matching onStartCommand sees
		// ENABLING and does nothing.
		Intent intent = new Intent(ViaBSecService.this, getClass());
		intent.putExtra("com.cytalia.via.intent.extra.BSecServiceCommand", BSecCommands.START_SERVICE);
		startService(intent);
		
		mWifiAgent.registerBroadcastReceiver();
		
		launchSupplicant();
		if (!isSupplicantRun)
		{
			Log.e(LOG_TAG, "Failed to launch bSec supplicant");
			bSecSupplicantStop();
			return;
		}
		
		mTcpListener = new ViaBSecTcpListener(ViaBSecService.this);
		isAttached = false;
		attachToSupplicant();
		if (!isAttached)
		{
			Log.e(LOG_TAG, "Failed to attach");
			bSecSupplicantStop();
			return;
		}
		
		isInitialized = false;
		initSupplicant();
		if (!isInitialized)
		{
			bSecSupplicantStop();
			return;
		}
		
		// Pushes the certificate to the supplicant now, because isAttached is true at this point.
		setupClientCertificate();
		
		mWifiAgent.rescan();
		
		setSupplicantState (BSecSupplicantState.ENABLED);		
	}
	
	/**
	 * The teardown runs in reverse of the start: unregister the receiver, end the connection and
	 * WPA, deinitialize, exit the process, drop the listener, then mark DISABLED and stop the
	 * service. The stop helpers may fail and call back into this method, which the guard turns
	 * into an immediate return.
	 */
	private void bSecSupplicantStop()
	{
		// It prevents from cyclic calls - Ipc -> bec service stop -> Ipc -> ...
		if (mBSecShuttingDown) return;
		Log.i(LOG_TAG, "Stop VIA bSec service");
		mBSecShuttingDown = true;
		
		mWifiAgent.unregisterBroadcastReceiver();

		stopConnection();
		
		if (isInitialized)
			deinitSupplicant();
		
		if (isSupplicantRun)
			exitSupplicant();		
		
		if (mTcpListener != null) 
		{
			mTcpListener.destroy();
			mTcpListener = null;
		}
		
		setSupplicantState(BSecSupplicantState.DISABLED);
		mBSecShuttingDown = false;
		stopSelf();
	}
	
	/**
	 * Stops the session on the old BSSID and starts a fresh one on the current one. false resets
	 * the reconnect counter.
	 */
	private void doWpaRoaming()
	{
		stopWpa();
		startWpa(false);
	}
	
	/**
	 * Ends the WPA-active state locally without an IPC call, then drops the Wi-Fi connection.
	 */
	private void cancelStartWpa() 
	{
		mActiveWpaBSSID = null;
		mWifiAgent.disconnectFromNetwork();
		setNetworkState(BSecNetworkState.DISCONNECTED);
	}
	
	/**
	 * Sends the exit request, then polls the IPC connection every 100 ms for up to 10 s, 100
	 * tries, until it fails. The finally block marks the supplicant as not running and not
	 * attached whatever the outcome.
	 */
	private void exitSupplicant()
	{
		ViaBSecIpc.AppExitRequest exitReq = new ViaBSecIpc.AppExitRequest();
		try 
		{
			byte result = exitReq.sendForResult();
			if (result == 0)
			{
				Log.d(LOG_TAG, "VIA bSec supplicant exited");
			}
			else
				Log.e(LOG_TAG, "Exit request to bSec supplicant failed with result #" + result);
			
			int timeout = 10000;
			int delta = 100;
			// Set true so the loop runs at least once, even when the request reported failure.
			isSupplicantRun = true;
			while (isSupplicantRun && timeout > 0) 
			{
				try {
					Thread.sleep(delta);
				} catch (InterruptedException e) {
					// We don't need to do anything after timeout
				}
				isSupplicantRun = ViaBSecIpc.testConnectionToSupplicant();
				timeout -= delta;
			}			
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Exit request to bSec supplicant failed", e);
			bSecSupplicantStop();
		}
		finally
		{
			isSupplicantRun = false;
			isAttached = false;
		}		
	}
	
	/**
	 * isInitialized is cleared in finally, so a failed deinit still counts as deinitialized
	 * locally.
	 */
	private void deinitSupplicant() 
	{
		ViaBSecIpc.DeinitRequest deinitReq = new ViaBSecIpc.DeinitRequest();
		try 
		{
			byte result = deinitReq.sendForResult();
			if (result == 0) 
				Log.d(LOG_TAG, "VIA bSec supplicant deinitialized");
			else
				Log.e(LOG_TAG, "Deinit request to bSec supplicant failed with result #" + result);
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Deinit request to bSec supplicant failed", e);
			bSecSupplicantStop();
		}
		finally
		{
			isInitialized = false;
		}
	}
	
	/**
	 * Only the latest scheduled RESCAN matches. For example, a scan at t1 schedules RESCAN(t1),
	 * and a later scan result at t2 sets mLastScanTime to t2, so RESCAN(t1) arriving afterwards is
	 * ignored.
	 */
	private void handlePeriodicRescan(long time)
	{
		if (time == mLastScanTime)
		{
			mLastScanTime = (new Date()).getTime();
			if (mUpdatesHandler != null)
				mWifiAgent.rescan();
		}
	}
	
	/**
	 * Stale timeouts are ignored: no active session, a different BSSID, or an older sequence
	 * number. A session that reached CONNECTED with an IP address is also left alone. Otherwise
	 * WPA restarts as a reconnection, which counts toward the maximum attempts.
	 */
	private void handleWpaTimeout (int wpaNumber, String bssid) 
	{		
		if (!isWpaActive() || !bssid.equals(mActiveWpaBSSID)) 
			return;
		if (wpaNumber != mWpaStartSeqNumber) return;
		if (mBSecNetworkState == BSecNetworkState.CONNECTED && mWifiAgent.getIpAddress() != null) 
			return;
		Log.w(LOG_TAG, "Stop bSec session by timeout");
		stopWpa();
		startWpa(true);
	}
	
	/**
	 * Results 0 and 6 (already initialized) succeed. Result 4 means the kernel module is missing,
	 * and any other result fails; in both cases isInitialized stays false and the caller stops the
	 * supplicant.
	 */
	private void initSupplicant()
	{
		ViaBSecIpc.InitRequest initReq = new ViaBSecIpc.InitRequest();
		try {
			byte result = initReq.sendForResult();
			switch (result)
			{
				case 0:
					Log.d(LOG_TAG, "VIA bSec supplicant initialized");
					isInitialized = true;
					break;
				case 6:
					Log.w(LOG_TAG, "VIA bSec has alredy supplicant initialized");
					isInitialized = true;
					break;
				case 4:
					Log.w(LOG_TAG, "VIA bSec kernel module is not available");
					isInitialized = false;
					break;
				default:
					Log.e(LOG_TAG, "Init request to bSec supplicant failed with result #" + result);
					isInitialized = false;
			}			
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Init request to bSec supplicant failed", e);
			isInitialized = false;
			bSecSupplicantStop();
		}
	}
	
	/**
	 * After the process launches, polls every 100 ms for up to 10 s until the supplicant accepts
	 * an IPC connection. isSupplicantRun is the only result the caller reads.
	 */
	private void launchSupplicant()
	{
		int timeout = 10000;
		int delta = 100;
		
		boolean started = ViaBSecSupplicantAgent.launchSupplicantProcess(ViaBSecService.this);
		if (started)
		{		
			isSupplicantRun = false;
			while (!isSupplicantRun && timeout > 0) 
			{
				try {
					Thread.sleep(delta);
				} catch (InterruptedException e) {
					// We don't need to do anything after timeout
				}
				isSupplicantRun = ViaBSecIpc.testConnectionToSupplicant();
				timeout -= delta;
			}
		}
		else isSupplicantRun = false;
	}
	
	/**
	 * Before acting, the supplicant's reported state is compared with local state, and any
	 * mismatch or failed query tears everything down. Session notifications are acted on only when
	 * their BSSID matches the active session, so ones for an earlier BSSID are ignored.
	 */
	private void processSupplicantNotification(ViaBSecIpc.ViaNotification notification)
	{
		// Let's check that all supplicant and network variables are in sync
		if (!verifySupplicantState(getSupplicantInfo())) 
		{
			bSecSupplicantStop();
			return;
		}
		
		switch (notification.type)
		{
			case ViaBSecIpc.ViaNotificationType.SESSION_READY:
			{
				Log.i(LOG_TAG, "bSec supplicant notification: SESSION_READY");
				if (isWpaActive() && compareMac(notification.bssid, mActiveWpaBSSID))
				{
					setNetworkState(BSecNetworkState.CONNECTED);
				}
				break;
			}
			case ViaBSecIpc.ViaNotificationType.SESSION_TERMINATED:
			{
				Log.i(LOG_TAG, "bSec supplicant notification: SESSION_TERMINATED");
				if (isWpaActive() && compareMac(notification.bssid, mActiveWpaBSSID))
				{
					Log.w(LOG_TAG, "bSec session terminated");
					stopWpa();
					startWpa(true);
				}
				break;
			}
			case ViaBSecIpc.ViaNotificationType.CHECK_CONNECTION:
			{
				Log.i(LOG_TAG, "bSec supplicant notification: CHECK_CONNECTION");
				mWifiAgent.rescan();
				break;
			}
			default:
				Log.e(LOG_TAG, "Wrong VIA_NOTIFICATION #" + notification.type);
		}		
	}
	
	/**
	 * Acts only while the agent reports a connection. The same SSID means roaming if the BSSID
	 * changed, or starting WPA if no session is active. A different SSID ends the current
	 * connection.
	 */
	private void processWifiConnected (String ssid) 
	{
		Log.i(LOG_TAG, "WiFi connected to " + ssid);
		// Let's check if we didn't switch to another SSID 
		if (mWifiAgent.isConnected())
			if (mWifiAgent.getCurrentNetwork().SSID.equals(ssid))
			{
				if (isWpaActive())
					// Let's check if need to roam
					if (mWifiAgent.isConnectedToBSSID (mActiveWpaBSSID))
						Log.d(LOG_TAG, "WiFi connected to " + mActiveWpaBSSID);
					else 
					{
						Log.i(LOG_TAG, "Roaming to " + mWifiAgent.getConnectionBSSID());
						doWpaRoaming();
					}
				else
				{
					Log.e(LOG_TAG, "Connected to bSec network, but WPA inactive - try to start");
					startWpa(false);
				}
			}
			else
			{
				Log.i(LOG_TAG, "Connection switched to another network - disable current");
				stopConnection();
			}
	}
	
	/**
	 * A connection to the agent's current network may be a roam. Any other SSID is treated as a
	 * new selection.
	 */
	private void processWifiConnection(String ssid)
	{
		Log.i(LOG_TAG, "process WiFi connection to " + ssid);
		if (mWifiAgent.isConnected() && mWifiAgent.getCurrentNetwork().SSID.equals(ssid))
			processWifiConnectionCurrent(ssid);
		else
			processWifiConnectionNew(ssid);
	}
	
	private void processWifiConnectionCurrent (String ssid)
	{
		if (isWpaActive()) 
		{
			if (mWifiAgent.isConnectedToBSSID(mActiveWpaBSSID)) 
				Log.w(LOG_TAG, "WPA has already started - ignore");
			else 
			{
				Log.i(LOG_TAG, "Roaming to " + mWifiAgent.getConnectionBSSID());
				doWpaRoaming();
			}
		}
		else 
		{
			startWpa(false);
			if (!isWpaActive())
				Toast.makeText(this, "Failed to start WPA on " + ssid, Toast.LENGTH_LONG).show();
		}				
	}
	
	/**
	 * An SSID that matches no bSec profile, or that the agent refuses to make current, leaves
	 * things disconnected without starting WPA.
	 */
	private void processWifiConnectionNew (String ssid)
	{
		if (mWifiAgent.isConnected())
		{
			Log.w(LOG_TAG, "Reconnection from " + mWifiAgent.getCurrentNetwork().SSID + " to " + ssid);
			stopConnection();
		}
		BSecWifiNetwork network = null;
		for (BSecWifiNetwork candidate : mNetworksList)
			if (ssid.equals(candidate.SSID))
			{
				network = candidate;
				break;
			}
		if (network != null && mWifiAgent.setCurrentNetwork(network))
		{
			startWpa(false);
			if (!isWpaActive())
				Toast.makeText(this, "Failed to start WPA on " + network.SSID, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Refreshes the current network's data so later availability checks use recent values.
	 */
	private void processWifiRssiChange()
	{
		if (mWifiAgent.isConnected()) 
			mWifiAgent.updateCurrentNetwork();
	}
	
	/**
	 * After updating scan data, an active session roams when the BSSID changed and is torn down
	 * when the connection left the network. Without a session, a selected network that is no
	 * longer available is dropped. Autoconnect runs last, so it sees the state after these
	 * changes.
	 */
	private void processWifiScanResults() 
	{
		mWifiAgent.updateBSecWifiNetworksList(mNetworksList);
		// Let's check if need to roam
		if (isWpaActive()) 
		{
			if (mWifiAgent.isConnectedToCurrentNetwork())
			{
				if (!mWifiAgent.isConnectedToBSSID(mActiveWpaBSSID))
				{
					Log.i(LOG_TAG, "Roaming to " + mWifiAgent.getConnectionBSSID());
					doWpaRoaming();
				}
			}
			else
			{
				Log.w(LOG_TAG, "Connection disabled or switched to another network");
				stopConnection();
			}
		} 
		else if (mWifiAgent.isConnected() && !mWifiAgent.getCurrentNetwork().isAvailable())
		{
			Log.w (LOG_TAG, "Selected network no more available - disconnect");
			stopConnection();
		}
		if (isBSecAutoconnectAllowed())
			tryAutoconnect();
	}
	
	/**
	 * Disabled Wi-Fi stops WPA, marks every network's scan data invalid and drops to DISCONNECTED,
	 * without an explicit disconnect call.
	 */
	private void processWifiStateChange()
	{
		if (mWifiAgent.isWifiEnabled()) 
			mWifiAgent.rescan();
		else
		{
			if (isWpaActive())
				stopWpa();
			mWifiAgent.invalidateBSecWifiNetworksList(mNetworksList);
			setNetworkState(BSecNetworkState.DISCONNECTED);
		}
	}
	
	/**
	 * Splits on colons and parses each field as hex. BigInteger.toByteArray may add a sign byte,
	 * for example "ff" gives {0x00, 0xff}, so only the last byte is kept: "0a:ff" becomes {0x0a,
	 * (byte)0xff}. The field count is not checked, and an empty field makes BigInteger throw
	 * NumberFormatException.
	 */
	public static byte[] parseMacAddress (String address)
	{
		String fields[] = address.split(":");
		byte result[] = new byte [fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			byte [] num = (new java.math.BigInteger(fields[i], 16)).toByteArray();
			// Returned value can be bigger than byte
			result[i] = num[num.length - 1];
		}
		return result;
	}
	
	/**
	 * Keeps only profiles using WPA2 with GCMP128 or GCMP256 encryption and EAP-TLS, and returns
	 * an empty list when the configuration has no WLAN profiles. viaConfig is non-null here
	 * because the thread starts only after that check.
	 */
	private static List<WifiProfile> getBSecProfilesList() 
	{
		List<WifiProfile> result = new ArrayList<WifiProfile>();
		List<WifiProfile> profiles = ViaApplication.getInstance().getViaData().viaConfig.wlanProfiles;
		if (profiles != null)
			for (WifiProfile profile : profiles)
			{
				WifiProfile.WirelessSecurity secProfile = profile.securitySettings.wirelessSecurity;
				switch (secProfile.authenticationType)
				{
					case WPA2:
						switch (secProfile.encryptionType)
						{
							case GCMP128:
							case GCMP256:
								if (profile.securitySettings.eapAuth.eapSettings.eapConfig.method == WifiProfile.EapMethod.TLS)
									result.add(profile);
								break;
							default:								
						}
						break;
					default:						
				}
			}
		return result;
	}
	
	private static List<BSecWifiNetwork> buildBSecWifiNetworksList()
	{
		List<BSecWifiNetwork> networksList = new ArrayList<BSecWifiNetwork>(); 
		List<WifiProfile> profiles = getBSecProfilesList();
		for (WifiProfile profile : profiles)
			networksList.add(new BSecWifiNetwork(profile));
		return networksList;
	}
	
	private void setupClientCertificate() 
	{
		// If the provider rejects the saved alias, it is cleared both in memory and in
		// preferences, so storeClientCertificate then sends a null blob.
		String saved = ViaApplication.getInstance().getViaData().bsecClientCertificate;
		if (!mCertificateProvider.setAlias(saved))
		{
			// Reset alias if the certificate can't be set
			ViaApplication.getInstance().getViaData().bsecClientCertificate = null;
			(new ViaPreferences(this)).setBsecClientCertificate(null);
		}
		if (isAttached)
			storeClientCertificate();
	}

	/**
	 * A frame is a 4-byte little-endian length followed by that many body bytes; for example, 05
	 * 00 00 00 announces 5 bytes. The body is read in chunks of up to 4096 bytes, and an end of
	 * stream before it is complete throws EOFException. A size of 0 yields an empty buffer, on
	 * which the caller's get() throws BufferUnderflowException.
	 */
	private static ByteBuffer readBSecSupplicantMsg(InputStream inputStream) throws IOException 
	{
		byte[] msgSize = new byte[4];
		new DataInputStream(inputStream).readFully(msgSize);
		int size = ByteBuffer.wrap(msgSize).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (size < 0)
			throw new IOException("Invalid bSec supplicant message size " + size);
		// The body is collected as it arrives, so memory follows the data actually received
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[Math.min(size, 4096)];
		int remaining = size;
		while (remaining > 0)
		{
			int count = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
			if (count < 0)
				throw new EOFException("bSec supplicant message truncated");
			body.write(chunk, 0, count);
			remaining -= count;
		}
		return ByteBuffer.wrap(body.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Does nothing while no updates handler is registered.
	 */
	private void sendUpdate(int update)
	{
		if (mUpdatesHandler != null)
			mUpdatesHandler.sendEmptyMessage(update);
	}
	
	/**
	 * Notifies the listener on every call, including when the state is unchanged.
	 */
	private void setNetworkState (BSecNetworkState state) 
	{
		mBSecNetworkState = state;
		if (mStateChangeListener != null)
			mStateChangeListener.onStateChanged();
	}
	
	/**
	 * mLastScanTime changes even when no RESCAN is scheduled, which makes any pending older RESCAN
	 * stale.
	 */
	private void setPeriodicRescan() 
	{
		long scanStartTime = (new Date()).getTime();
		mLastScanTime = scanStartTime;
		if (mUpdatesHandler != null)
			mHandler.sendMessageDelayed(mHandler.obtainMessage(BSecCommands.RESCAN, new Long(scanStartTime)), RESCAN_PERIOD);
	}
	
	/**
	 * Mirrors the state into bsecActive, which onViaProfileUpdate reads to decide whether a stop
	 * is needed.
	 */
	private void setSupplicantState (BSecSupplicantState state) 
	{
		mBSecSupplicantState = state;
		ViaApplication.getInstance().getViaData().bsecActive = (state != BSecSupplicantState.DISABLED);
		if (mStateChangeListener != null)
			mStateChangeListener.onStateChanged();
	}
	
	/**
	 * Pre-increment gives this message the new number, so earlier pending timeouts carry smaller
	 * ones and are ignored. The timeout fires after 15 s.
	 */
	private void setWpaTimeout() 
	{
		mHandler.sendMessageDelayed(
			mHandler.obtainMessage(BSecCommands.SUPPLICANT_CONNECTION_TIMEOUT, ++mWpaStartSeqNumber, 0, mActiveWpaBSSID),
			15000);
	}
	
	/**
	 * With max 3: a normal start sets the count to 0, the first two reconnections make it 1 and 2
	 * and proceed, and the third reaches 3 and cancels. On success, mActiveWpaBSSID, CONNECTING
	 * and a timeout are set together; a rejected request cancels, and an IPC exception stops the
	 * supplicant.
	 */
	private void startWpa(boolean isReconnection)
	{
		BSecWifiNetwork network;
		
		// A false result from updateCurrentNetwork counts as outdated data, so nothing is started
		// and no state changes.
		if (!mWifiAgent.isConnected() || !mWifiAgent.updateCurrentNetwork()) 
		{
			Log.w (LOG_TAG, "Start WPA cancelled - current network is outdated");
			return;
		}
		
		if (isReconnection)
		{
			ViaConfig config = ViaApplication.getInstance().getViaData().viaConfig; 
			mWpaReconnectAttempt++;
			if (mWpaReconnectAttempt >= config.vpnOptions.maxReconnectAttempts)
			{
				Log.w (LOG_TAG, "Session max reconnection attempts done: " + config.vpnOptions.maxReconnectAttempts);
				cancelStartWpa();
				return;
			}
			Log.w (LOG_TAG, "Session reconnection #" + mWpaReconnectAttempt);
		}
		else mWpaReconnectAttempt = 0;
		
		network = mWifiAgent.getCurrentNetwork();
		if (!network.isAvailable())
		{
			Log.w (LOG_TAG, "Start WPA cancelled - current network is unavailable");
			cancelStartWpa();
			return;
		}
		
		WifiProfile.SecuritySettings secProfile = network.profile.securitySettings;
		WifiProfile.EapMethod eapType = secProfile.eapAuth.eapSettings.eapConfig.method;
		WifiProfile.EncryptionType encryptionType = secProfile.wirelessSecurity.encryptionType;
		Log.i(LOG_TAG, "Start WPA for " + network.SSID + " BSSID=" + network.BSSID + " eapType=" + eapType + " encryption=" + encryptionType);
		
		byte[] certAlias = null;
		switch (eapType) 
		{
			// TLS is the only method built into the network list, and it needs a client
			// certificate alias.
			case TLS:
				String alias = mCertificateProvider.getAlias();
				if (TextUtils.isEmpty(alias))
				{
					Log.e(LOG_TAG, "Start WPA cancelled - valid client certificate doesn't set");
					cancelStartWpa();
					return;
				}
				certAlias = alias.getBytes();
				break;
			default:
				break;
		}
		
		byte[] bssid = parseMacAddress(network.BSSID);
		byte[] mymac = parseMacAddress(mWifiAgent.getMacAddress());
				
		try 
		{
			ViaBSecIpc.StartWpaRequest startWpaReq = new ViaBSecIpc.StartWpaRequest(bssid, mymac, eapType, encryptionType, certAlias);
			byte result = startWpaReq.sendForResult();
			if (result == 0)
			{
				Log.d(LOG_TAG, "bSec supplicant starts WPA");
				mActiveWpaBSSID = network.BSSID;
				setNetworkState (BSecNetworkState.CONNECTING);
				setWpaTimeout();				
			}
			else
			{
				Log.e(LOG_TAG, "Start WPA request to bSec supplicant failed with result #" + result);
				cancelStartWpa();
			}
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Start WPA request to bSec supplicant failed", e);
			bSecSupplicantStop();
		}
	}
	
	/**
	 * Clears the saved SSID as well, so a later restart will not reconnect to this network.
	 */
	private void stopConnection()
	{
		if (isWpaActive())
			stopWpa();
		if (mWifiAgent.isConnected()) 
			mWifiAgent.disconnectFromNetwork();
		setNetworkState(BSecNetworkState.DISCONNECTED);
		(new ViaPreferences(this)).setBsecSelectedSsid(null);
	}
	
	/**
	 * Results 0 and 6 (already stopped) are both normal. The finally block reverts local state
	 * even after a failure, but only when a session was active, so calling this with no session
	 * leaves the network state untouched.
	 */
	private void stopWpa()
	{
		Log.i(LOG_TAG, "Stop WPA");
		
		try 
		{			
			ViaBSecIpc.StopWpaRequest stopWpaReq = new ViaBSecIpc.StopWpaRequest();
			byte result = stopWpaReq.sendForResult();
			if (result == 0)
				Log.d(LOG_TAG, "bSec supplicant has stopped WPA session");
			else if (result == 6)	
				Log.w(LOG_TAG, "bSec supplicant has alredy stopped WPA session");
			else
				Log.e(LOG_TAG, "Stop WPA request to bSec supplicant failed with result #" + result);				
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Stop WPA request to bSec supplicant failed", e);
			bSecSupplicantStop();
		}
		finally
		{
			if (isWpaActive()) 
			{
				setNetworkState (BSecNetworkState.SELECTED);
				mActiveWpaBSSID = null;
			}
		}
	}
	
	/**
	 * A null certificate name sends a null blob. A failed lookup in the store returns without
	 * sending anything.
	 */
	private void storeClientCertificate()
	{
		String certName = ViaApplication.getInstance().getViaData().bsecClientCertificate;
		Log.d(LOG_TAG, "Store client certificate " + certName);
		byte[] certBlob = null;
		if (certName != null)
		{
			try 
			{
				certBlob = CertificateStore.getInstance().getCertificateEncoded(certName);
			} 
			catch (CertInstallException e) 
			{
				Log.e(LOG_TAG, "Error during getting saved certificate", e);
				return;
			}
		}
		try 
		{			
			ViaBSecIpc.StoreClientCertRequest ipcReq = new ViaBSecIpc.StoreClientCertRequest(certBlob);
			byte result = ipcReq.sendForResult();
			if (result == 0)
				Log.d(LOG_TAG, "Client certificate is stored in bSec supplicant");
			else
				Log.e(LOG_TAG, "Store client certificate request to bSec supplicant failed with result #" + result);				
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "Store client certificate request to bSec supplicant failed", e);
			bSecSupplicantStop();
		}
	}
	
	/**
	 * Runs only from DISCONNECTED. Each network's compareAutoconnectCandidate gets the candidate
	 * so far, and its result becomes the candidate passed to the next network.
	 */
	private void tryAutoconnect()
	{
		if (mBSecNetworkState != BSecNetworkState.DISCONNECTED) return;
		BSecWifiNetwork candidate = null;
		for (BSecWifiNetwork network : mNetworksList)
			candidate = network.compareAutoconnectCandidate(candidate);
		if (candidate != null)
		{
			Log.i(LOG_TAG, "Autoconnection candidate has been found: " + candidate.SSID);
			if (mWifiAgent.connectToNetwork(candidate))
				setNetworkState(BSecNetworkState.SELECTED);
		}
	}
	
    /**
     * Arrays.equals needs equal lengths too, so a string with a different field count never
     * matches.
     */
    public static boolean compareMac (byte[] mac1, String mac2)
    {
    	byte[] m1 = mac1;
    	byte[] m2 = parseMacAddress(mac2);
    	return Arrays.equals(m1, m2);
    }
	
	private boolean isWpaActive() 
	{
		return (mActiveWpaBSSID != null);
	}
    
	/**
	 * Every check runs before returning, so each mismatch is logged. The BSSID and MAC are
	 * compared only while a session is active locally.
	 */
	private boolean verifySupplicantState(ViaBSecIpc.BSecSupplicantInfo supplicantInfo)
	{
		// no info: the supplicant refused the request or is gone
		if (supplicantInfo == null) return false;
		boolean result = true;
		if (supplicantInfo.isInitialized != isInitialized) 
		{
			Log.e(LOG_TAG, "bSec supplicant state unsynchronized: local - " + (isInitialized ? "Initialized" : "Not initialized") 
					+ "; received - " + (supplicantInfo.isInitialized ? "Initialized" : "Not initialized"));
			result = false;
		}
		
		if (supplicantInfo.isSessionActive != isWpaActive()) {
			Log.e(LOG_TAG, "bSec supplicant WPA session unsynchronized: local - " + (isWpaActive() ? "active WPA on " + mWifiAgent.getCurrentNetwork().SSID : "inactive") 
					+ "; received - " + (supplicantInfo.isSessionActive ? "Active" : "Inactive"));
			result = false;
		}
		
		if (isWpaActive())
		{
			if (!compareMac(supplicantInfo.bssid, mActiveWpaBSSID))
			{
				Log.e(LOG_TAG, "bSec supplicant WPA BSSID unsynchronized: local - " + mActiveWpaBSSID 
						+ "; received - " + new String(supplicantInfo.bssid));
				result = false;
			}
			
			if (!compareMac(supplicantInfo.mymac, mWifiAgent.getMacAddress()))
			{
				Log.e(LOG_TAG, "bSec supplicant MAC unsynchronized: local - " + mWifiAgent.getMacAddress() 
						+ "; received - " + new String(supplicantInfo.mymac));
				result = false;
			}
		}	
		
		return result;
	}
	
	/**
	 * A non-zero result returns null without stopping anything, whereas an IPC exception stops the
	 * supplicant first.
	 */
	private ViaBSecIpc.BSecSupplicantInfo getSupplicantInfo()
	{
		ViaBSecIpc.GetInfoRequest.SupplicantInfoResponse resp;
		try 
		{
			ViaBSecIpc.GetInfoRequest req = new ViaBSecIpc.GetInfoRequest();
			resp = req.sendForInfoResponse();
			if (resp.result != 0)
			{
				Log.e(LOG_TAG, "GetInfo request to bSec supplicant failed with result #" + resp.result);
				return null;
			}
			return resp.info;			
		} 
		catch (ViaBSecIpcException e) 
		{
			Log.e(LOG_TAG, "GetInfo request to bSec supplicant failed", e);
			bSecSupplicantStop();
			return null;
		}
	}
	
    /**
     * False until the application is initialized and has a configuration; after that, it follows
     * the autoLaunchSupplicant setting.
     */
    public static boolean isBSecAutoconnectAllowed() 
    {
    	boolean result = false;
    	if (ViaApplication.getInstance().isInited()) 
    	{
    		ViaConfig config = ViaApplication.getInstance().getViaData().viaConfig;
    		if (config != null)
    			result = config.autoLaunchSupplicant;
    	}
    	return result;
    }
    
    /**
     * Needs both the configuration flag and the bSec device to be present; false before the
     * application is initialized.
     */
    public static boolean isBSecSupplicantAllowed()
    {
    	if (ViaApplication.getInstance().isInited())
     	{
    		ViaConfig config = ViaApplication.getInstance().getViaData().viaConfig;
	    	if (config != null)
	    		return (config.supplicantEnabled && ViaBSecSupplicantAgent.isBSecDevicePresent());
     	}
     	return false;
    }
 	
	/**
	 * Can only stop the service, never start it. It acts only while bsecActive shows a supplicant
	 * not DISABLED and the updated profile no longer allows one.
	 */
	public static void onViaProfileUpdate(Context context) 
	{
		if (ViaApplication.getInstance().getViaData().bsecActive)
		{
			if (!isBSecSupplicantAllowed())
				context.startService(
						new Intent(context, ViaBSecService.class).putExtra("com.cytalia.via.intent.extra.BSecServiceCommand", BSecCommands.STOP_SERVICE)
				);
		}
	}
}
