/*
 * Bound service that lets another app drive VPN profile setup through Messenger messages. Each
 * message must carry an identifier from a fixed list and a request code in what: 0 logs in and
 * then downloads a config, 1 clears the profile, and 2 installs a user and a CA certificate. The
 * handler initializes the application on first use and then starts background tasks. Login chains
 * through LoginOnControllerTaskEx, onLoggedOnController, ViaConfigDownloadTaskEx and
 * onConfigDownloaded. Request values and the reply Messenger sit in static fields shared by all
 * these steps, so every result is sent by sendMsgBack to the replyTo of the latest message.
 */
package com.cytalia.via;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytalia.via.config.ConfigDownloadTask;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.vpn.ViaVpnService;
import com.cytalia.via.vpn.VpnState;

import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;
import app.vpn.core.ViaKeyStore;

import java.io.File;
import java.util.Arrays;

/**
 * Of the VPN state callbacks, only onVpnDisconnected does anything; it completes a profile clear
 * that had to wait for the tunnel to go down.
 */
public class ViaProfilerService extends Service implements
		ViaVpnService.VpnStateListener {
	/**
	 * Status codes go back to the caller as Message.what; negative values are errors, and 1 to 3
	 * mark success for download, clear and certificate provisioning.
	 */
	public static final int VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER = -992;
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER = -993;
	public static final int VIA_PROFILER_ERROR_BAD_VPN_STATE = -994;
	public static final int VIA_PROFILER_ERROR_PROFILE_ALREADY_PRESENT = -101;
	public static final int VIA_PROFILER_ERROR_SERVER_UNREACHABLE = -102;
	public static final int VIA_PROFILER_ERROR_INCORRECT_CREDENTIALS = -103;
	public static final int VIA_PROFILER_ERROR_PROFILE_DOWNLOAD = -104;
	public static final int VIA_PROFILER_ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN = -105;
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER_CONFIG_DOWNLOAD = -106;
	public static final int VIA_PROFILER_ERROR_NO_NETWORK = -991;
	public static final int VIA_PROFILER_PROFILE_DOES_NOT_EXIST = -201;
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER_CERT_INSTALL = -302;
	public static final int VIA_PROFILER_ERROR_CERT_INSTALL = -301;
	public static final int VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE = 1;
	public static final int VIA_PROFILER_SUCCESS_CLEAR_PROFILE = 2;
	public static final int VIA_PROFILER_SUCCESS_CERT_PROVISIONING = 3;
	
	
    /**
     * Created lazily in onBind, and shared by every client that binds to this instance.
     */
    Messenger messenger;
    /**
     * Request values are static and overwritten by each incoming message, so later task callbacks
     * read whatever the newest message left there.
     */
    static String mProfilerKnownidentifier = "";
    static String mProfilerGateway = "";
    static String mProfilerUsername = "";
    static String mProfilerPassword = "";
    static String mProfilerAuthProfile = "";
    static String mProfilerUserCertPass = "";
    static String mProfilerCertAlias = "";
    static String mProfilerCaCertAlias = "";
    /**
     * Raw certificate bytes taken from the "viacertfile" and "viacacertfile" bundle keys; null
     * when the key is absent.
     */
    static byte mProfilerUserCertFile[];
    static byte mProfilerCaCertFile[];
    /**
     * Accepted values for "viaknownidentifier", matched exactly and case-sensitively; any other
     * value, or a missing key, gets VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER.
     */
    static String viaKnownIdentifiers[] = {"fiberlink-mdm","mobileiron-mdm", "aruba-mdm"};
    /**
     * Set when a clear has to wait for the VPN to disconnect; onVpnDisconnected resets it before
     * clearing, so a later disconnect does not clear again.
     */
    static boolean profileClearRequested = false;
    
    static Message msgFromProfilerApp;
    /**
     * Taken from the replyTo of the latest message; while it is null, sendMsgBack drops every
     * reply without notice.
     */
    static Messenger receieverAppCallback;

    
    // Registers this service as a VPN state listener once bound to the VPN service
    final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ViaVpnService.LocalBinder) binder).setVpnStateListener(ViaProfilerService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection is only logged, and the state listener is not registered again.
            Log.wtf("ExampleVia",
                    "VIA VPN service has been unexpectedly disconnected");
        }
    };

    
    @Override
    public void onVpnConnecting() {


    }

    @Override
    public void onVpnConnected() {
    	
    }

    @Override
    public void onVpnConnectionError() {


    }

    @Override
    public void onVpnDisconnecting() {

    }

    @Override
    public void onVpnDisconnected() {
        // A clear runs here only when request 1 found the VPN up and deferred it. The binding made
        // for that request is then released, and the success reply is sent from this point, not
        // from the handler.
        if (profileClearRequested) {
        	profileClearRequested = false;
        	Log.e("ExampleVIA-ProfilerService", "Profile clear was requested, clearing it now");
        	ViaHelper.clearProfile(true, true);
			ViaData viaData = ViaApplication.getInstance().getViaData();
			viaData.profilesChanged = true;
        	unbindService(mConnection);
        	Log.e("ExampleVIA-ProfilerService", "VIA profile has been cleared after disconnecting");
        	sendMsgBack("VIA profile has been cleared", VIA_PROFILER_SUCCESS_CLEAR_PROFILE);
        }
    }

    @Override
    public void onVpnSuspended() {

    }

    @Override
    public void onVpnWokeUp() {
    }

    @Override
    public void onVpnRevoke() {

    }


    @Override
    public void onMaxConnection(Message msg) {

    }

    @Override
    public void onXauthSAMLRequest() {
    }
    @Override
    public void onXauthRequest(Message msg) {
       
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The class lock makes concurrent binds create a single Messenger, whose binder is
        // returned to every client.
        synchronized(ViaProfilerService.class) {
            if(messenger == null ) {
                messenger = new Messenger(new IncomingHandler());
            }
        }

        return messenger.getBinder();
    }

    
    @SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {

        /**
         * Strips the last extension from the file name; for example "user.p12" gives "user", while
         * ".p12" stays as it is because its dot is at index 0. Returns null for a null file or an
         * empty name.
         */
        private String getDefaultCertName(File certFile)
        {
            if (certFile != null) {
                String fileName = certFile.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    final int dot = fileName.lastIndexOf(".");
                    if (dot > 0) {
                        fileName = fileName.substring(0, dot);
                    }
                    return fileName;
                }
            }
            return null;
        }
        
        @Override
        public void handleMessage(Message msg) {

            // The reply target is saved before any check, so that even the identifier error below
            // can be answered.
            msgFromProfilerApp = msg;
            receieverAppCallback = msg.replyTo;
            mProfilerKnownidentifier = msg.getData().getString("viaknownidentifier");
            if ((mProfilerKnownidentifier == null)
            	|| (!Arrays.asList(viaKnownIdentifiers).contains(mProfilerKnownidentifier))) {
	            Log.e("ExampleVIA-ProfilerService", "Unknown identifier error");
	            sendMsgBack("Unknown identifier error", VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER);
	            return;
            }
            
    		ViaApplication app = ViaApplication.getInstance();
    		// First use from a cold start: the cert store type is written to preferences before
    		// initialize() runs.
    		if (!app.isInited()) {
                Log.i("ExampleVia", "ViaProfilerService App initialization...");

                ViaPreferences prefs = new ViaPreferences(app);
                prefs.setCertStoreType("Unprotected");

                app.initialize();

                // Load initial config from local file if present
                if (ConfigStorage.existsConfigFile(app)) {
                    // A config file that fails to load is only logged; request handling goes on.
                    try {
                        Log.i("ExampleVia", "Loading config file...");

                        ViaHelper.applyConfig(ConfigStorage.readConfig(app));
                    }
                    catch (Exception ex) {
                        Log.e("ExampleVia", "Error loading config file", ex);
                    }
                }
                Log.i("ExampleVia", "App has been initialized");

    		}

            ViaData viaData = app.getViaData();

            // A what value other than 0, 1 or 2 matches no case and gets no reply.
            switch (msg.what)
            {
                case 0: //login

                	// Login is allowed only while the VPN is DISCONNECTED or SUSPENDED.
                	if ((viaData.vpnState != VpnState.DISCONNECTED)
                		&& (viaData.vpnState != VpnState.SUSPENDED)){
                		Log.e("ExampleVIA-ProfilerService", "VPN Profiler operations can be done only in disconnected state");
                		sendMsgBack("Incorrect VPN state to perform VPN profiler operation", VIA_PROFILER_ERROR_BAD_VPN_STATE);
                		break;
                	}
                	// The login fields are stored before the profile-present check, so they are
                	// overwritten even when the request is then rejected.
                	mProfilerGateway = msg.getData().getString("viaserver");
                	mProfilerUsername = msg.getData().getString("viauser");
                	mProfilerPassword = msg.getData().getString("viapass");
                	mProfilerAuthProfile = msg.getData().getString("viaauthprofile");
                	// An existing config has to be removed with request 1 before a new login.
                	if (app.getViaData().viaConfig != null) {
                		Log.e("ExampleVIA-ProfilerService", "VIA Profile already present, profile has to be cleared from the app");
                		sendMsgBack("VIA Profile already present, profile has to be cleared from the app", VIA_PROFILER_ERROR_PROFILE_ALREADY_PRESENT);
                		break;
                	}
                	
                	// Only missing keys, which give null, are rejected; empty strings pass.
                	if ((mProfilerGateway == null)
                		|| (mProfilerUsername == null)
                		|| (mProfilerPassword == null)
                		|| (mProfilerAuthProfile == null)){
        	            Log.e("ExampleVIA-ProfilerService", "Bad parameter passed to VIA profiler service for config download");
        	            sendMsgBack("Bad parameter passed to profiler service", VIA_PROFILER_ERROR_BAD_PARAMETER_CONFIG_DOWNLOAD);
        	            break;
                	}
                	
                    // The reply for a started login comes later from the task callbacks, not from
                    // here.
                    if (EnvironmentProvider.isOnline(ViaProfilerService.this)) {
                        new LoginOnControllerTaskEx().execute(mProfilerGateway, mProfilerUsername, mProfilerPassword,
                                mProfilerAuthProfile);                        
                    } else {	
                		Log.e("ExampleVIA-ProfilerService", "Unable to reach VIA server at this time");
                        sendMsgBack("Unable to reach VIA server at this time", VIA_PROFILER_ERROR_SERVER_UNREACHABLE);
                    }
                    break;
                case 1: //clear profile
                	
                	// While the VPN is up, the clear is deferred: the flag is set, the binding
                	// registers this service as the state listener, and a disconnect is requested.
                	// No reply is sent until onVpnDisconnected.
                	if ((viaData.vpnState != VpnState.DISCONNECTED)
                			&& (viaData.vpnState != VpnState.SUSPENDED)) {
                		
                         Log.e("ExampleVIA-ProfilerService", "**** VIA connected, trying to disconnect now");
                	     profileClearRequested = true;

                	        // mConnection's onServiceConnected hands this service to the VPN
                	        // binder as its state listener.
                	        bindService(new Intent(ViaProfilerService.this, ViaVpnService.class),
                	        	                    mConnection, BIND_AUTO_CREATE);

                	    
                        // Ask the VPN service to disconnect; the profile is cleared in onVpnDisconnected
                         Intent intent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
                         intent.setClass(getBaseContext(), ViaVpnService.class);
                         startService(intent);
                	} else {

                		//See if profile has been ever downloaded, otherwise, return error back
                		if (viaData.viaConfig != null) {
                        	// With the VPN already down, the profile is cleared at once, but only
                        	// when a config exists; otherwise VIA_PROFILER_PROFILE_DOES_NOT_EXIST
                        	// is returned.
                        	ViaHelper.clearProfile(true, true);
                			ViaData viaDataCert = ViaApplication.getInstance().getViaData();
                			viaDataCert.profilesChanged = true;
                			Log.e("ExampleVIA-ProfilerService", "VIA profile has been cleared");
                			sendMsgBack("VIA profile has been cleared", VIA_PROFILER_SUCCESS_CLEAR_PROFILE);
                		} else {
                			Log.e("ExampleVIA-ProfilerService", "VIA profile not present. Cannot use clear option right now.");
                			sendMsgBack("VIA profile does not exists", VIA_PROFILER_PROFILE_DOES_NOT_EXIST);
                		}
                	}
                    break;
                case 2: // provision certificates and ca certificate
                	mProfilerUserCertFile = msg.getData().getByteArray("viacertfile");
                	mProfilerUserCertPass = msg.getData().getString("viacertpass");
                	mProfilerCertAlias = msg.getData().getString("viacertalias");
                	mProfilerCaCertAlias = msg.getData().getString("viacacertalias");
                	mProfilerCaCertFile = msg.getData().getByteArray("viacacertfile");
                	// The user certificate needs bytes, a password and an alias. The CA
                	// certificate is checked on its own, so either one can install while the other
                	// is rejected. Both tasks run on THREAD_POOL_EXECUTOR, so their results can
                	// arrive in either order.
                	if ((mProfilerUserCertFile == null) ||
                		(mProfilerUserCertPass == null) ||
                		(mProfilerCertAlias == null) 
                		)
                    {
                		Log.e("ExampleVIA-ProfilerService", "User Certificate provisioning unsuccessful due to bad parameter");
                		sendMsgBack("Certificate provisioning failed", VIA_PROFILER_ERROR_BAD_PARAMETER_CERT_INSTALL);
                    } else {
                    	(new CertInstallerFromFile(mProfilerUserCertFile, mProfilerUserCertPass, mProfilerCertAlias)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                	
                	// Missing CA parameters are only logged; the caller gets no reply for them.
                	if ((mProfilerCaCertFile == null) ||
                            (mProfilerCaCertAlias == null)
                            )
                        {
                            	Log.e("ExampleVIA-ProfilerService", "CA Certificate provisioning failed due to bad parameter");
                        } else {
                        	(new CertInstallerFromFile(mProfilerCaCertFile, null, mProfilerCaCertAlias)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }                	
                    break;

            }
        }
    }

    
	/**
	 * Installs one certificate from bytes off the main thread. A non-null password marks a PKCS#12
	 * bundle: its success is reported, and its alias becomes the IKE certificate alias. A
	 * password-less CA install succeeds without a reply, while a failure of either kind reports
	 * VIA_PROFILER_ERROR_CERT_INSTALL.
	 */
	private class CertInstallerFromFile extends AsyncTask<Void, Void, Boolean> {
		private static final String LOG_PREFIX = "[VIA Profiler Service certificate installer]";
		private final String mPassword;
		private File mCertFile;
		private byte[] mCertFileBinary;
		private final String mAlias;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		private CertInstallerFromFile(final File certFile, final String password, final String alias) {
			mCertFile = certFile;
			mPassword = password;
			mAlias = alias;
		}
		/**
		 * Used by the handler; mCertFile stays null, so the failure log prints null for the file.
		 */
		private CertInstallerFromFile(final byte[] certFileBinary, final String password, final String alias) {
			mCertFile = null;
			mCertFileBinary = certFileBinary;
			mPassword = password;
			mAlias = alias;
		}

		@Override
		protected void onPostExecute(final Boolean installSuccess) {
			if (installSuccess) {
				finish(mAlias);
			} else {
				finish();
			}
		}

		private void finish() {
			finish(null);
		}
		
		/**
		 * The alias is stored at index 0 only for a successful password-bearing install while a
		 * config exists; finish() passes null, so failures and CA installs change nothing.
		 */
		private void finish(final String alias) {
			if (alias != null && mPassword != null && ViaApplication.getInstance().getViaData().viaConfig != null) {
				ViaApplication.getInstance().getViaData().setIkeCertificateAlias(0, alias);
			}
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			final ViaKeyStore keyHelper = CertificateStore.getInstance().getKeyHelper();
			try {
				// With a password the data is a PKCS#12 bundle, otherwise a plain certificate
				if (mPassword != null) {
					keyHelper.importPkcs12Bytes(mCertFileBinary, mPassword, mAlias);
				} else {
					keyHelper.installCertificateBytes(mCertFileBinary, mPassword, mAlias);
				}
				// Success is reported only for the PKCS#12 path; CA installs are silent on
				// success.
				if (mPassword != null) {
					Log.e("ExampleVIA-ProfilerService", "Certificate provisioning successful");
					sendMsgBack("Certificate provisioning successful", VIA_PROFILER_SUCCESS_CERT_PROVISIONING);
				}
				return true;
			} catch (final CertInstallException e) {
				Log.w("ExampleVia", LOG_PREFIX + " Cannot install cert from file " + mCertFile, e);
				sendMsgBack("Cannot install cert from stream", VIA_PROFILER_ERROR_CERT_INSTALL);
				return false;
			}
		}
	}
    
    
    /**
     * Any login failure, whatever the exception, is shown as a toast and reported as incorrect
     * credentials. Success goes on to config download; the super call runs first in both
     * callbacks.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {
        public LoginOnControllerTaskEx() {
            super(ViaProfilerService.this);
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
            Toast.makeText(getApplicationContext(), "VIA login failed due to incorrect credentials", Toast.LENGTH_LONG).show();
            sendMsgBack("VIA login failed due to incorrect credentials", VIA_PROFILER_ERROR_INCORRECT_CREDENTIALS);
        }

        @Override
        protected void onResult(Void result) {
            super.onResult(result);

            onLoggedOnController();
        }
    }
    
    /**
     * A download failure shows a toast and replies VIA_PROFILER_ERROR_PROFILE_DOWNLOAD; a
     * downloaded config is passed to onConfigDownloaded.
     */
    private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {

        public ViaConfigDownloadTaskEx() {
            super(ViaProfilerService.this);
        }
        @Override
        protected void onError(Exception error) {
            super.onError(error);
            Toast.makeText(getApplicationContext(), "VIA Config Download failed, check connectivity", Toast.LENGTH_LONG).show();
            sendMsgBack("VIA Config Download failed, check connectivity", VIA_PROFILER_ERROR_PROFILE_DOWNLOAD);
        }
        @Override
        protected void onResult(ViaConfig result) {
            super.onResult(result);

            onConfigDownloaded(result);
        }
    }
    
    
    private void onConfigDownloaded(ViaConfig viaConfig) {
        // The password is dropped before saveLoginData when the config disallows saving it, so
        // neither preferences nor ViaData keep it. After saving, the old profile is cleared, the
        // new config applied and marked changed, crypto initialized with the config's fipsMode,
        // and success (1) sent.
        if (!viaConfig.vpnOptions.savePasswords) {
            mProfilerPassword = null;
        }
        saveLoginData();
		ViaHelper.clearProfile(false, false);
		ViaHelper.applyConfig(viaConfig);
		ViaData viaData = ViaApplication.getInstance().getViaData();
		viaData.profilesChanged = true;
		ViaApplication.getInstance().initMocana(viaConfig.fipsMode);
		sendMsgBack("VIA Config Download Success", VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE);
    }    

    private void onLoggedOnController() {
            // Connectivity is checked again, because the login succeeded but the device may have
            // gone offline since; in that case the caller gets -105 and no config is fetched.
            if (EnvironmentProvider.isOnline(this)) {
                new ViaConfigDownloadTaskEx().execute(mProfilerGateway);
            } else {
                sendMsgBack("VIA login success, but unable to reach VIA server for config download", VIA_PROFILER_ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN);
            }
            
    }
    

    private void saveLoginData() {
		// Login values are written both to preferences and to the in-memory ViaData; a null
		// password is stored as null in both.
		ViaPreferences prefs = new ViaPreferences(this);
		prefs.setLoginSettings(mProfilerGateway, mProfilerUsername, 
				mProfilerPassword, mProfilerAuthProfile);

		ViaData viaData = ViaApplication.getInstance().getViaData();
		viaData.loginServer = mProfilerGateway;
		viaData.loginUsername = mProfilerUsername;
		viaData.loginPassword = mProfilerPassword;
		viaData.loginAuthProfile = mProfilerAuthProfile;
    }
    
    //This method will send the response messages back to the caller
    private void sendMsgBack (String message, int statusCode)
    {
        // The reply has what equal to the status code, arg1 and arg2 at zero, and the text under
        // "viamsg". This method is also called from doInBackground threads. A RemoteException,
        // such as when the caller's process has gone, is only logged.
        try {
            if (receieverAppCallback != null) {
                Message msgToProfilerApp = Message.obtain(null, statusCode, 0, 0);

                Bundle bundle = new Bundle();
                bundle.putString("viamsg", message);
                msgToProfilerApp.setData(bundle);
                receieverAppCallback.send(msgToProfilerApp);
            }
        }
        catch (RemoteException e) {
            Log.e("", "Send message back to profiler app failed");
        }

    }
    

}
