/*
 * Bound service through which an external app, identified by one of three fixed identifier
 * strings, provisions the VPN client over a Messenger: it can download and apply a profile from a
 * gateway, clear the current profile, or install user and CA certificates. Requests arrive in
 * IncomingHandler and are chosen by Message.what. Replies go back through sendMsgBack to the
 * sender's replyTo Messenger, with a status code as what and a text under "viamsg". A download
 * chains the login task, an online check, the config download task and onConfigDownloaded. A clear
 * requested while connected is deferred: the service binds ViaVpnService, asks it to disconnect
 * and finishes the clear in onVpnDisconnected. Request data lives in static fields shared by all
 * these steps.
 */
package com.cyletra.via;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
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

import cert.AppErrorException;
import cert.CertificateStore;
import cert.PrivateKeyStore;

import com.cyletra.via.config.ConfigDownloadTask;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.vpn.ViaVpnService;
import com.cyletra.via.vpn.VpnState;

import java.io.File;
import java.util.Arrays;

public class ViaProfilerService extends Service implements
		ViaVpnService.VpnStateListener {

	static Message msgFromProfilerApp;
	/**
	 * Reply target for every sendMsgBack, taken from the replyTo of the latest accepted request;
	 * while it is null, replies are dropped.
	 */
	static Messenger receieverAppCallback;
	Messenger messenger;
	/**
	 * Request parameters are static so LoginOnControllerTaskEx, ViaConfigDownloadTaskEx and
	 * saveLoginData can read them after handleMessage has returned; each new request overwrites
	 * them.
	 */
	static String mProfilerGateway = "";
	static String mProfilerUsername = "";
	static String mProfilerPassword = "";
	static String mProfilerAuthProfile = "";
	static String mProfilerKnownidentifier = "";
	static byte[] mProfilerUserCertFile;
	static String mProfilerUserCertPass = "";
	static String mProfilerCertAlias = "";
	static byte[] mProfilerCaCertFile;
	static String mProfilerCaCertAlias = "";
	/**
	 * Set when a clear arrives while the VPN is neither DISCONNECTED nor SUSPENDED;
	 * onVpnDisconnected acts on it once and resets it.
	 */
	static boolean profileClearRequested = false;

	/**
	 * Status codes are sent back as Message.what: negative values are errors, and the three
	 * positive ones report success.
	 */
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER_CERT_INSTALL = -302;
	public static final int VIA_PROFILER_ERROR_CERT_INSTALL = -301;
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER = -993;
	public static final int VIA_PROFILER_ERROR_NO_NETWORK = -991;
	public static final int VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER = -992;
	public static final int VIA_PROFILER_ERROR_PROFILE_ALREADY_PRESENT = -101;
	public static final int VIA_PROFILER_ERROR_INCORRECT_CREDENTIALS = -103;
	public static final int VIA_PROFILER_ERROR_SERVER_UNREACHABLE = -102;
	public static final int VIA_PROFILER_ERROR_PROFILE_DOWNLOAD = -104;
	public static final int VIA_PROFILER_ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN = -105;
	public static final int VIA_PROFILER_ERROR_BAD_PARAMETER_CONFIG_DOWNLOAD = -106;
	public static final int VIA_PROFILER_ERROR_BAD_VPN_STATE = -994;
	public static final int VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE = 1;
	public static final int VIA_PROFILER_SUCCESS_CLEAR_PROFILE = 2;
	public static final int VIA_PROFILER_SUCCESS_CERT_PROVISIONING = 3;
	public static final int VIA_PROFILER_PROFILE_DOES_NOT_EXIST = -201;

	/**
	 * Only requests whose "viaknownidentifier" exactly matches one of these are processed.
	 */
	static String[] viaKnownIdentifiers = { "fiberlink-mdm", "mobileiron-mdm",
			"aruba-mdm" };

	/**
	 * Bound only for a deferred clear; once connected, it registers this service as the VPN state
	 * listener so that onVpnDisconnected gets called.
	 */
	final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			((ViaVpnService.LocalBinder) service).setVpnStateListener(ViaProfilerService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.wtf("ArubaVia", "VIA VPN service has been unexpectedly disconnected");
		}
		
	};
	
	/**
	 * Only onVpnDisconnected reacts to VPN state; the other callbacks do nothing.
	 */
	@Override
	public void onVpnWokeUp() {

	}

	@Override
	public void onVpnSuspended() {

	}

	@Override
	public void onVpnConnecting() {

	}

	@Override
	public void onVpnConnected() {

	}

	@Override
	public void onVpnRevoke() {

	}

	@Override
	public void onVpnDisconnecting() {

	}

	@Override
	public void onVpnDisconnected() {
		// Finishes a clear deferred in case 1: it does the same reset as the immediate path,
		// unbinds the VPN service bound there and reports success.
		if (profileClearRequested) {
			profileClearRequested = false;
			Log.e("ArubaVIA-ProfilerService","Profile clear was requested, clearing it now");
			ViaHelper.resetProfile(true, true);
			ViaApplication.getInstance().getViaData().pkcsLoaded = true;
			unbindService(mConnection);
			Log.e("ArubaVIA-ProfilerService","VIA profile has been cleared after disconnecting");
			sendMsgBack("VIA profile has been cleared",VIA_PROFILER_SUCCESS_CLEAR_PROFILE);

		}
		
	}

	@Override
	public void onVpnConnectionError() {

	}

	@Override
	public void onXauthSAMLRequest() {

	}

	@Override
	public void onMaxConnection(Message msg) {

	}

	@Override
	public void onXauthRequest(Message msg) {

	}

	/**
	 * Runs on the looper of the thread that created it in onBind. Each message needs the
	 * identifier in its data bundle, and what picks the action: 0 downloads, 1 clears, 2 installs
	 * certificates, and any other value is ignored with no reply.
	 */
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			msgFromProfilerApp = msg;
			mProfilerKnownidentifier = msg.getData().getString("viaknownidentifier");

			if ((mProfilerKnownidentifier != null) && 
					Arrays.asList(viaKnownIdentifiers).contains(mProfilerKnownidentifier)) { 
				// check if it is our known identifier

				final ViaApplication application = ViaApplication.getInstance();
				
				
				// If the app is not initialized yet, the cert store is forced to Unprotected
				// before initialize and any saved config is applied. A failure loading the config
				// is only logged, and the request still proceeds.
				if (!application.isInited()) {
					Log.i("ArubaVia","ViaProfilerService App initialization...");
					
					// force the cert store type to Unprotected
					ViaPreferences preferences = new ViaPreferences(application);
					preferences.setCertStoreType("Unprotected");
					
					application.initialize();
					
					if (ConfigStorage.hasConfig(application)) {
						try {
							Log.i("ArubaVia","Loading config file...");
							ViaConfig viaConfig = ConfigStorage.loadConfig(application);
							ViaHelper.applyConfig(viaConfig);
						} catch (Exception e) {
							Log.e("ArubaVia","Error loading config file",e);
						}
					}
					
					Log.i("ArubaVia","App has been initialized");
				}
				
				// Set before the switch so that every reply for this request, including those from
				// the async tasks, goes to this sender.
				receieverAppCallback = msg.replyTo;
				switch (msg.what) {
				case 0: // Download and configure the profile
					// Download is allowed only in DISCONNECTED or SUSPENDED; any other state
					// replies VIA_PROFILER_ERROR_BAD_VPN_STATE.
					if ((application.getViaData().vpnState == VpnState.DISCONNECTED)
							|| (application.getViaData().vpnState == VpnState.SUSPENDED)) {

						mProfilerGateway = msg.getData().getString("viaserver");
						mProfilerUsername = msg.getData().getString("viauser");
						mProfilerPassword = msg.getData().getString("viapass");
						mProfilerAuthProfile = msg.getData().getString("viaauthprofile");
						// check if profile already present
						if (application.getViaData().authConfig != null) {
							Log.e("ArubaVIA-ProfilerService","VIA Profile already present, profile has to be cleared from the app");
                            sendMsgBack("VIA Profile already present, profile has to be cleared from the app",VIA_PROFILER_ERROR_PROFILE_ALREADY_PRESENT);
						} else {
							// All four strings must be present; an empty string still passes this
							// check.
							if ((mProfilerGateway != null)
									&& (mProfilerUsername != null)
									&& (mProfilerPassword != null)
									&& (mProfilerAuthProfile != null)) {
								// check if internet is reachable
								boolean isOnline = EnvironmentProvider.isOnline(ViaProfilerService.this);
								if (isOnline) {
									// Runs asynchronously; the outcome arrives in
									// LoginOnControllerTaskEx.onResult or onError.
									new LoginOnControllerTaskEx().execute(
											mProfilerGateway, mProfilerUsername,
											mProfilerPassword, mProfilerAuthProfile);
								} else {
									Log.e("ArubaVIA-ProfilerService","Unable to reach VIA server at this time");
	                                sendMsgBack("Unable to reach VIA server at this time",VIA_PROFILER_ERROR_SERVER_UNREACHABLE);
								}

							} else {
								Log.e("ArubaVIA-ProfilerService","Bad parameter passed to VIA profiler service for config download");
								sendMsgBack("Bad parameter passed to profiler service",VIA_PROFILER_ERROR_BAD_PARAMETER_CONFIG_DOWNLOAD);
							}
						}

					} else {
						Log.e("ArubaVIA-ProfilerService","VPN Profiler operations can be done only in disconnected state");
                        sendMsgBack("Incorrect VPN state to perform VPN profiler operation",VIA_PROFILER_ERROR_BAD_VPN_STATE);
					}

					break;
				case 1: // Clear the profile
					// In DISCONNECTED or SUSPENDED the profile is cleared at once. In any other
					// state the clear waits for the VPN to disconnect.
					if ((application.getViaData().vpnState == VpnState.DISCONNECTED)
							|| (application.getViaData().vpnState == VpnState.SUSPENDED)) {
						if (application.getViaData().authConfig != null) {
							ViaHelper.resetProfile(true, true);
							application.getViaData().pkcsLoaded = true;
							Log.e("ArubaVIA-ProfilerService","VIA profile has been cleared");
							sendMsgBack("VIA profile has been cleared",VIA_PROFILER_SUCCESS_CLEAR_PROFILE);
						} else {
							Log.e("ArubaVIA-ProfilerService","VIA profile not present. Cannot use clear option right now.");
	                        sendMsgBack("VIA profile does not exists",VIA_PROFILER_PROFILE_DOES_NOT_EXIST);
						}
					} else {
						// disconnect and clear profile
						Log.e("ArubaVIA-ProfilerService", "**** VIA connected, trying to disconnect now");
						// The flag is set before binding and sending DISCONNECT_VPN, so the next
						// onVpnDisconnected, reached through the listener registered in
						// onServiceConnected, completes the clear.
						profileClearRequested = true;
						// Binds the VPN service now
						bindService(new Intent(ViaProfilerService.this, ViaVpnService.class), mConnection, Context.BIND_AUTO_CREATE);

						Intent intent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
						intent.setClass(ViaProfilerService.this.getBaseContext(),ViaVpnService.class);
						ViaProfilerService.this.startService(intent);


					}

					break;
				case 2: // install certificates

					// User and CA certificates are handled independently, so one request may
					// install either one, both or neither.
					mProfilerUserCertFile = msg.getData().getByteArray("viacertfile");
					mProfilerUserCertPass = msg.getData().getString("viacertpass");
					mProfilerCertAlias = msg.getData().getString("viacertalias");

					mProfilerCaCertAlias = msg.getData().getString("viacacertalias");
					mProfilerCaCertFile = msg.getData().getByteArray("viacacertfile");

					// The user certificate needs bytes, a password and an alias; a non-null
					// password makes CertInstallerFromFile import it as PKCS#12.
					if ((mProfilerUserCertFile != null) &&
							(mProfilerUserCertPass != null) &&
							(mProfilerCertAlias != null)) {

						new CertInstallerFromFile(mProfilerUserCertFile,mProfilerUserCertPass, mProfilerCertAlias)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
						// The alias is stored in slot 0 at once, before the background install has
						// finished or succeeded.
						ViaApplication.getInstance().getViaData().setCertificateAlias(0,mProfilerCertAlias);
					}
					else {
						Log.e("ArubaVIA-ProfilerService","User Certificate provisioning unsuccessful due to bad parameter");
						sendMsgBack("Certificate provisioning failed",VIA_PROFILER_ERROR_BAD_PARAMETER_CERT_INSTALL);
					}
					
					// The CA certificate goes in with a null password, which selects a plain
					// certificate install. A missing CA part is only logged, with no reply.
					if ((mProfilerCaCertFile != null) &&
							(mProfilerCaCertAlias != null)) {
						
						new CertInstallerFromFile(mProfilerCaCertFile,null, mProfilerCaCertAlias)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
						
					}
					else {
						Log.e("ArubaVIA-ProfilerService","CA Certificate provisioning failed due to bad parameter");
						
					}
					break;


				default:
					break;
				}
			} else {
				Log.e("ArubaVIA-ProfilerService","Unknown identifier error");
                sendMsgBack("Unknown identifier error",VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER);
			}
		}

		/**
		 * Strips the last extension: "user.p12" gives "user" and "ca.cert.pem" gives "ca.cert".
		 * For ".p12" dotIndex is 0, so the whole name is kept. A null file or an empty name gives
		 * null.
		 */
		private String getDefaultCertName(File certFile) {
			String name = null;
			if (certFile != null) {
				String fileName = certFile.getName();
				if (!TextUtils.isEmpty(fileName)) {
					int dotIndex = fileName.lastIndexOf(".");

					if (dotIndex > 0) {
						name = fileName.substring(0, dotIndex);
					} else {
						name = fileName;
					}
				}
			}

			return name;
		}

	}

	/**
	 * Config download step: an error shows a toast and replies
	 * VIA_PROFILER_ERROR_PROFILE_DOWNLOAD, and a result goes on to onConfigDownloaded.
	 */
	private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
		public ViaConfigDownloadTaskEx() {
			super(ViaProfilerService.this);
		}

		@Override
		protected void onError(Exception ex) {
			super.onError(ex);

			// Show toast msg
			Context context = getApplicationContext();
			Toast toast = Toast
					.makeText(
							context,
							"VIA Config Download failed, check connectivity",
							Toast.LENGTH_LONG);
			toast.show();

            sendMsgBack("VIA Config Download failed, check connectivity",VIA_PROFILER_ERROR_PROFILE_DOWNLOAD);
		}

		@Override
		protected void onResult(ViaConfig viaConfig) {
			super.onResult(viaConfig);
			ViaProfilerService.this.onConfigDownloaded(viaConfig);
		}
	}

	/**
	 * Last step of a download: it persists the credentials, resets the current profile, applies
	 * the downloaded config and reports VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE.
	 */
	private void onConfigDownloaded(ViaConfig viaConfig) {
		// When the config says not to store the password, it is nulled before saveLoginData, so
		// null is what gets persisted.
		if (!viaConfig.identity.storePassword) {
			mProfilerPassword = null;
		}

		saveLoginData();

		ViaHelper.resetProfile(false, false);
		ViaHelper.applyConfig(viaConfig);
		ViaApplication.getInstance().getViaData().pkcsLoaded = true;

        sendMsgBack("VIA Config Download Success",VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE);
	}

	/**
	 * Login step: every exception is reported to the caller as incorrect credentials, and success
	 * moves on to onLoggedOnController.
	 */
	private class LoginOnControllerTaskEx extends LoginOnControllerTask {
		public LoginOnControllerTaskEx() {
			super(ViaProfilerService.this);
		}

		@Override
		protected void onError(Exception ex) {
			super.onError(ex);

			// Show toast msg
			Context context = getApplicationContext();
			Toast toast = Toast.makeText(context,
					"VIA login failed due to incorrect credentials",
					Toast.LENGTH_LONG);
			toast.show();

            sendMsgBack("VIA login failed due to incorrect credentials",VIA_PROFILER_ERROR_INCORRECT_CREDENTIALS);
		}

		@Override
		protected void onResult(Void aVoid) {
			super.onResult(aVoid);
			ViaProfilerService.this.onLoggedOnController();
		}
	}

	/**
	 * Connectivity is checked again because it may have changed during login. Being offline here
	 * replies VIA_PROFILER_ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN.
	 */
	private void onLoggedOnController() {
		boolean isOnline = EnvironmentProvider.isOnline(ViaProfilerService.this);
		if (isOnline) {
			// The download uses the same gateway as the login.
			new ViaConfigDownloadTaskEx()
					.execute(mProfilerGateway);
		} else {
            sendMsgBack("VIA login success, but unable to reach VIA server for config download",VIA_PROFILER_ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN);
		}
	}

	/**
	 * Writes the request's credentials to preferences and mirrors them into the shared ViaData. It
	 * reads the static fields, so it must run before another request overwrites them.
	 */
	private void saveLoginData() {
		ViaPreferences preferences = new ViaPreferences(this);

		preferences.setLoginCredentials(mProfilerGateway, mProfilerUsername,
				mProfilerPassword, mProfilerAuthProfile);

		ViaData viaData = ViaApplication.getInstance().getViaData();

		viaData.primaryServer = mProfilerGateway;
		viaData.primaryUser = mProfilerUsername;
		viaData.domain = mProfilerPassword;
		viaData.realm = mProfilerAuthProfile;
	}

    /**
     * Sends status as what and msgStr under "viamsg" to the stored replyTo. Without a replyTo
     * nothing is sent, and a RemoteException is only logged.
     */
    private void sendMsgBack(String msgStr, int status)
    {
        try {
            if (receieverAppCallback!=null) {

                Message reply_msg = Message.obtain(null, status, 0, 0);

                Bundle data = new Bundle();
                data.putString("viamsg",msgStr);
                reply_msg.setData(data);
                receieverAppCallback.send(reply_msg);
            }
        } catch (RemoteException e1) {
            Log.e("","Send message back to profiler app failed");
        }
    }
	@Override
	public IBinder onBind(Intent intent) {
		// One Messenger and handler serve all bindings; they are created lazily on the first bind.
		synchronized (ViaProfilerService.class) {
			if (messenger == null) {
				messenger = new Messenger(new IncomingHandler());
			}
		}
		return messenger.getBinder();
	}

    /**
     * Installs one certificate from bytes on a pool thread: a non-null password selects a PKCS#12
     * import, and a null one selects a plain certificate install.
     */
    private class CertInstallerFromFile extends AsyncTask<Void, Void, Boolean> {
        private static final String LOG_PREFIX = "[VIA Profiler Service certificate installer]";

        private final String mPassword;
        private final String mAlias;
        private File mCertFile;

        private byte[] mCertFileBinary;

        private CertInstallerFromFile(File certFile, String password, String alias) {
            mCertFile = certFile;
            mPassword = password;
            mAlias = alias;
        }

        private CertInstallerFromFile(byte[] certFileBinary, String password, String alias) {
            mCertFile = null;
            mCertFileBinary = certFileBinary;
            mPassword = password;
            mAlias = alias;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            PrivateKeyStore pks = CertificateStore.getInstance().getPrivateKeyStorage();

            boolean certLoaded;

            try {

                if (mPassword != null) {
                    pks.importPkcs12Bytes(mCertFileBinary, mPassword, mAlias);
                } else {
                    pks.installCertificateBytes(mCertFileBinary, mPassword, mAlias);
                }
                certLoaded = true;
            } catch (AppErrorException e) {
                Log.w("ArubaVia", LOG_PREFIX + " Cannot install cert from file " + mCertFile, e);
                // The failure is reported straight from the background thread, so onPostExecute
                // sends nothing more for it.
                sendMsgBack("Cannot install cert from stream",VIA_PROFILER_ERROR_CERT_INSTALL);
                certLoaded = false;
            }
            return certLoaded;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                finish(mAlias);
            } else {
                finish();
            }
        }

        private void finish() {
            finish(null);
        }

        /**
         * Success is reported only when both an alias and a password are present, so a successful
         * CA install, which has a null password, sends no reply.
         */
        private void finish(String alias) {
            if (alias != null && mPassword != null) {
                Log.e("ArubaVIA-ProfilerService","Certificate provisioning successful");
                sendMsgBack("Certificate provisioning successful",VIA_PROFILER_SUCCESS_CERT_PROVISIONING);
            }
        }
    }


}
