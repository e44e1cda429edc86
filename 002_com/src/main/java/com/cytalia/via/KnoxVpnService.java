/*
 * Lets the Knox VPN framework manage this app's VPN through the IKnoxVpnService binder. Profile
 * storage and lookup go to KNOXVpnServiceHelper, connect and disconnect requests go as intents to
 * ViaVpnService, and the state reported back is read from ViaApplication's shared data. onCreate
 * starts app initialization in the background. A startConnection that arrives before
 * initialization ends records the profile name and a retry flag, and AppInitializer replays that
 * start when it finishes. stopConnection clears the flag so a deferred start does not fire.
 */
package com.cytalia.via;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.cytalia.via.vpn.ViaVpnService;
import com.cytalia.via.vpn.VpnState;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import java.util.ArrayList;
import java.util.List;

public class KnoxVpnService extends Service {

	/**
	 * Profile name saved by a startConnection that came before the app was initialized;
	 * AppInitializer passes it to the replayed start. It starts empty and is only ever
	 * overwritten, not cleared.
	 */
	private String knoxProfileName = "";
	/**
	 * Set when a start is deferred, and cleared by stopConnection and by AppInitializer just
	 * before it replays the start.
	 */
	private boolean retryConnectOnAppInit = false;
	
	private final static String LOG_PREFIX = "VIA_KnoxVpnService ";
	
	/**
	 * The single stub returned by onBind, so every bound client drives the same deferred-start
	 * fields as AppInitializer.
	 */
	private final IKnoxVpnService.Stub mBinder = new IKnoxVpnService.Stub() {
		@Override
		public String getConnection(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService getConnection called");
			Context context = getApplicationContext();
			// Returns whatever JSON text the helper holds for this name.
			return KNOXVpnServiceHelper.getKNOXJSONProfile( context, mProfileName );
		}		

		@Override
		public List<String> getAllConnections() throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService getAllConnections called");
			Context context = getApplicationContext();
			// Each stored name is resolved back to its JSON text, so the result has one entry per
			// name, in the order the helper lists them.
			List<String> profile_names = KNOXVpnServiceHelper.getAllKNOXJSONProfileNames( context );
			List<String> result = new ArrayList<String>();
			for( String name : profile_names )
			{
				result.add( KNOXVpnServiceHelper.getKNOXJSONProfile( context, name ) );
			}			
			return result;
		}		

		@Override
		public int createConnection(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService createConnection called");
			Context context = getApplicationContext();
			// The incoming string goes straight to the helper for storage, and 0 is returned
			// without any check of the outcome.
			KNOXVpnServiceHelper.saveKNOXJSONProfile( context, mProfileName );
			return 0;
		}		
	
		@Override
		public int removeConnection(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService removeConnection called for profile named: " + mProfileName);
			Context context = getApplicationContext();
			// The removal result only decides whether success is logged; the caller gets 0 either
			// way, and the clean-up below runs regardless.
			if ( true == (KNOXVpnServiceHelper.removeKNOXJSONProfile(context, mProfileName ))) {
				Log.i(LOG_PREFIX, "Remove profile success");
			}
			// refresh profile in list
			ViaHelper.clearProfile( true,true );

			// mark the profiles as changed
			ViaApplication application = ViaApplication.getInstance();
			application.getViaData().profilesChanged = true;

			return 0;
		}		
		
		@Override
		public int stopConnection(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService stopConnection called for " + mProfileName);
			// disable retry VPN connection after application restart
			setRetryConnectOnAppInit( KnoxVpnService.this, false );
			// Both helper calls run before the intent is sent, so their state is already updated
			// when ViaVpnService receives DISCONNECT_VPN.
			KNOXVpnServiceHelper.setManaulDisconnect( true );
			KNOXVpnServiceHelper.resetVPNConnectionParams();
			Intent intent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
			// The explicit class sends the action to ViaVpnService only; 0 comes back as soon as
			// the request is queued, before the disconnect has happened.
			intent.setClass(getApplicationContext(), ViaVpnService.class);
	        startService(intent); 
			Log.i(LOG_PREFIX, "KnoxVpnService stopConnection returning" + mProfileName);
	        return 0;
		}		
		
		@Override
		public boolean setServerCertValidationUserAcceptanceCriteria(String profilename,
				boolean serverCertValidationUserAlert, List badCertCriteria,
				int userAcceptanceTimeout) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService setServerCertValidationUserAcceptanceCriteria called");
			// All arguments are ignored and false is always returned.
			return false;
		}		
		
		@Override
		public int getState(String mProfileName) throws RemoteException
		{
			Log.i(LOG_PREFIX, "KnoxVpnService getState called");
			
			// Maps the app's VpnState to Knox numbers: CONNECTED gives 4, CONNECTING and SUSPENDED
			// give 2, DISCONNECTING gives 3, and DISCONNECTED or any other value gives IDLE, 1;
			// FAILED (5) and DELETED (6) never come from here.
			KNOX_PROFILE_STATE state = KNOX_PROFILE_STATE.IDLE;
			int result = state.getValue();
			ViaApplication via_application = ViaApplication.getInstance();
			try {
				switch (( via_application.getViaData()).vpnState ) {
				case CONNECTED:
					result = KNOX_PROFILE_STATE.CONNECTED.getValue();	
					break;
				case DISCONNECTED:
					result = state.getValue();;
					break;
				case CONNECTING:
					result = KNOX_PROFILE_STATE.CONNECTING.getValue();
					break;
				case DISCONNECTING:
					result = KNOX_PROFILE_STATE.DISCONNECTING.getValue();
					break;
				case SUSPENDED:
					result = KNOX_PROFILE_STATE.CONNECTING.getValue();
					break;
				default:
					result = state.getValue();
				}
			} catch (IllegalStateException e) {
				// If reading the state throws IllegalStateException, result keeps its IDLE default
				// of 1.
				Log.e(LOG_PREFIX, "Error getting state" + e.toString(), e);
			} 
			Log.i(LOG_PREFIX, "KnoxVpnService getState returning" + String.valueOf(result));
			return result;
		}
		
		@Override
		public String getErrorString(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService getErrorString called");
			// A fixed string, whatever the profile.
			return "No error";
		}

		@Override
		public int startConnection(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService startConnection called for profile named: " + mProfileName);
			Context context = getApplicationContext();
			// Return codes: 1 when no stored JSON profile has this name, -1 when the app's VPN
			// state is anything but DISCONNECTED, and 0 when the start is either deferred or sent.
			if ( KNOXVpnServiceHelper.isKNOXJSONProfileExists( context, mProfileName ) == true ) {
				ViaApplication application = ViaApplication.getInstance();
				// delay the connection if VIA app is not inited
				synchronized (KnoxVpnService.this) {
				// Checked under the service monitor that AppInitializer.onPostExecute also holds,
				// so recording a retry and consuming it cannot interleave; Java monitors are
				// reentrant, so the replayed call from inside that block takes the lock again
				// without blocking.
				if (false == application.isInited()) {
					KnoxVpnService.setRetryConnectOnAppInit( KnoxVpnService.this, true );
					// save profile name which will be used to start connection after app inited
					KnoxVpnService.setKnoxProfileName( KnoxVpnService.this, mProfileName );
					Log.i(LOG_PREFIX, "KnoxVpnService startConnection: App not initialized yet, will rety after app init");
					return 0;
				}
				}
				// Only a DISCONNECTED state goes ahead; a VPN that is connecting, suspended or
				// already up returns -1.
				VpnState vpn_state = (application.getViaData()).vpnState;
				if ( vpn_state == VpnState.DISCONNECTED ) {
					
					// Store the connection parameters of the JSON connection profile
					KNOXVpnServiceHelper.setVPNConnectionParams( context, mProfileName );
							
					// check if connection profile from KNOX is already in VIA XML storage
					Intent intent;
					// if there is no VIA XML connection profile, then start profile download and then VPN
					if (KNOXVpnServiceHelper.needProfileDownload(context, mProfileName) ==true) {

						// Download path: the logon parameters are set from the JSON profile first,
						// then one intent asks ViaVpnService to fetch the profile and connect.
						Log.i(LOG_PREFIX, ": download connection profile and connect VPN");
						// we need to download connection profile from server first and then start VPN connection
						// prepare profile download parameters
						KNOXVpnServiceHelper.setControllerLogonParams(context, mProfileName);
						// start download connection profile
						intent = new Intent("com.cytalia.via.vpn.service.action.DOWNLOAD_PROFILE_AND_CONNECT_VPN");
						
					} else {
						Log.i(LOG_PREFIX, ": VIA connection profile is present, start VPN connection");
						// if there is corresponding VIA XML connection profile, then just start VPN connection
						intent = new Intent("com.cytalia.via.vpn.service.action.CONNECT_VPN");
					}
					// Either action goes to ViaVpnService, and 0 means only that the request was
					// queued, not that the tunnel is up.
					intent.setClass(getApplicationContext(), ViaVpnService.class);
			        startService(intent);

			        Log.i(LOG_PREFIX, "KnoxVpnService startConnection returned");
			        return 0;
				}
				else {
					Log.i(LOG_PREFIX, "KnoxVpnService startConnection failed : bad VIA VPN state: " + vpn_state);
					return -1;
				}
			}
			else {
				Log.i(LOG_PREFIX, "KnoxVpnService startConnection failed : Profile does not exist, profile name "+ mProfileName);
				return 1;
			}
		}

		@Override
		public int getVpnModeOfOperation(String mProfileName) throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService getVpnModeOfOperation called");
			// The mode is not tracked: 0 is always reported here, and setVpnModeOfOperation
			// ignores its input.
			return 0;
		}

		@Override
		public int setVpnModeOfOperation(String profilename, int newVpnOpertingMode)
				throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService setVpnModeOfOperation called");
			
			return 0;
		}

		@Override
		public boolean setAutoRetryOnConnectionError(String profilename, boolean autoRetry)
				throws RemoteException {
			Log.i(LOG_PREFIX, "KnoxVpnService setAutoRetryOnConnectionError called");
			// The auto-retry request is ignored and false is returned.
			return false;
		}
		
		@Override
		public CertificateInfo getUserCertificate(String arg0) throws RemoteException {
			// The certificate calls do nothing: the getters give null and the setters give false,
			// with their arguments unused.
			return null;
		}

		@Override
		public CertificateInfo getCACertificate(String arg0) throws RemoteException {
			return null;
		}

		@Override
		public boolean setUserCertificate(String arg0, byte[] arg1, String arg2) throws RemoteException {
			return false;
		}

		@Override
		public boolean setCACertificate(String arg0, byte[] arg1) throws RemoteException {
			return false;
		}
		
	};

	/**
	 * Numeric states reported to Knox through getState; the explicit int values, not the ordinals,
	 * are what cross the binder.
	 */
	public enum KNOX_PROFILE_STATE
	{
		IDLE (1), CONNECTING (2), DISCONNECTING (3), CONNECTED (4), FAILED (5), DELETED (6);
		
		// private constructor
		private KNOX_PROFILE_STATE(int state_value)
		{
			this.state_value = state_value;
		}
		
		private final int state_value;
		// get state value
		public int getValue()
		{
			return state_value;
		}
	};

	public KnoxVpnService(){
		super();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_PREFIX, "KnoxVpnService onBind called");
		return mBinder;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// The initializer runs asynchronously, so onCreate returns before the app is ready, and
		// startConnection calls made meanwhile are deferred.
		Log.i(LOG_PREFIX, "creating KnoxVpnService");
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		//init VIA app
		new AppInitializer().execute();
		Log.i(LOG_PREFIX, "Created KnoxVpnService");
	}

	/**
	 * When the base initializer finishes, it replays a deferred startConnection once, clearing the
	 * retry flag before the replay.
	 */
	private class AppInitializer extends ViaAppInitializer{

		@Override
		protected void onPostExecute(Void v) {
			Log.i(LOG_PREFIX, "KnoxVpnService AppInitializer finished");
			
			synchronized (KnoxVpnService.this) {
			if (true == KnoxVpnService.isRetryConnectOnAppInit( KnoxVpnService.this ))
			{
				KnoxVpnService.setRetryConnectOnAppInit(KnoxVpnService.this, false );
				
				// continue connect operation after initialization of VIA app
				ViaApplication application = ViaApplication.getInstance();
				application.getViaData();
				
				// start VPN connection
				try {
					
					Log.i(LOG_PREFIX, "KnoxVpnService calling StartConnection after application is initialized");
					// The replay goes through the same binder method that clients call, so the
					// profile-existence and state checks run again, and its int result is dropped.
					KnoxVpnService.getBinder(KnoxVpnService.this).startConnection(KnoxVpnService.getKnoxProfileName(KnoxVpnService.this));
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			} 
			}
		}
	}
	
	/**
	 * Static accessors that take the service explicitly; the stub and AppInitializer reach the
	 * shared fields through them.
	 */
	static IKnoxVpnService.Stub getBinder( KnoxVpnService service )
	{
		return service.mBinder;
	}

	static String getKnoxProfileName( KnoxVpnService service )
	{
		return service.knoxProfileName;
	}

	static void setKnoxProfileName( KnoxVpnService service, String knoxProfileName )
	{
		service.knoxProfileName = knoxProfileName;
	}
	
	static boolean isRetryConnectOnAppInit( KnoxVpnService service )
	{
		return service.retryConnectOnAppInit;
	}

	static void setRetryConnectOnAppInit( KnoxVpnService service, boolean retryOnAppInit )
	{
		service.retryConnectOnAppInit = retryOnAppInit;
	}
	
	private void initApp(ViaApplication viaApplication) {
		Log.i(LOG_PREFIX, "KnoxVpnService App initialization...");
		if (null != viaApplication) {
			// initialize VIA application object
			viaApplication.initialize();
		} else {
			Log.e(LOG_PREFIX, "Can't initialize app. Null application object");
		}
	}

}
