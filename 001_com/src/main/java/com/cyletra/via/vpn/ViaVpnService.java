/*
 * Runs a VPN session as an Android VpnService whose IKE/IPsec engine sits in a native library
 * reached through the jni* methods, with shared connection data kept in the ConnectionState held
 * in mViaData. Start intents choose between downloading a profile and then connecting, connecting,
 * disconnecting, and answering an XAUTH prompt. connect() configures the engine on a worker
 * thread, after which onIkeResult and onInitInterfaceUp build the tun interface. Results are
 * posted to mHandler as MessageCodes, so most state changes and listener calls run on the
 * handler's thread. disconnect() shuts the engine down on another thread, and onDisconnected uses
 * needReconnect to choose between retrying, possibly on another controller, and stopping the
 * service. Heartbeat, UDP-drop and session-timeout timers run around a connection and are stopped
 * when it ends.
 */
package com.cyletra.via.vpn;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import app.dialog.model.Status;

import cert.AppErrorException;
import cert.CertificateStore;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.KNOXCertPermissionActivity;
import com.cyletra.via.Log;
import com.cyletra.via.LoginOnControllerTask;
import com.cyletra.via.NetworkCategory;
import com.cyletra.via.NetworkStateReceiver;
import com.cyletra.via.ViaAppConfiguration;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.ViaMGMTTypes;
import com.cyletra.via.ViaPreferences;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.config.ConfigDownloadTask;
import com.cyletra.via.config.ConfigUpdateTask;
import com.cyletra.via.config.FeatureFlags;
import com.cyletra.via.config.IkeAuthType;
import com.cyletra.via.config.IpsecTransformSet;
import com.cyletra.via.config.NamedIntValue;
import com.cyletra.via.config.PpkController;
import com.cyletra.via.config.ServerCredentials;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.StringTokenizer;

public class ViaVpnService extends VpnService implements NetworkStateReceiver.NetworkStateListener, Handler.Callback {
    /**
     * Native error code checked in handleMessage's ERROR case; only this code makes the listener
     * get onVpnConnectionError before the disconnect that every error gets.
     */
    private static final int enERR_CODE_CONFIG_CC_COMPLIANCE_FAILED = -301;
    /**
     * onIkeError compares the engine's error code with this value and routes a match to
     * MAX_CONNECTION instead of ERROR, which sets maxSessionsReached so that needReconnect refuses
     * to reconnect.
     */
    public static final int MAX_CONNECTION_ERROR = 44525;
    private static final String WAKE_LOCK_TAG = "TunnelClientApp:Lock";

    /**
     * When the intent carries the platform VpnService interface action, super.onBind returns the
     * system binder; for any other intent it returns null, and LocalBinder is handed out so
     * in-process clients can register a VpnStateListener.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder res = super.onBind(intent);
        return res != null ? res : mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mViaData must be set before any start command arrives, because nearly every path
        // dereferences it; when initializeApp finds no application object it returns early and
        // mViaData stays null.
        if(ViaApplication.getInstance().isInited()){
            mViaData = ViaApplication.getInstance().getViaData();
        }else{
            initializeApp();
        }

        // onCreate runs on the main thread, so this Handler uses the main looper and all
        // MessageCodes posted from worker or native threads are handled one at a time there.
        mHandler = new Handler(this);
        Log.i("TunnelClient", logStr("Created"));
    }

    /**
     * Each start command acquires the partial wake lock in mWakeLock, created on first use. It is
     * released later, in onDisconnected.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The lock is built once and reused; acquireWakeLock only acquires when it is not already
        // held, so repeated start commands hold it once and a single release frees it.
        if (mWakeLock == null) {
            PowerManager powerMgr = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
            mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
        acquireWakeLock(mWakeLock);
        if (intent != null) {
            final String action = intent.getAction();
            Log.i("TunnelClient", logStr(String.format("Start command : %s", action)));

            if ("com.cyletra.via.vpn.service.action.DOWNLOAD_PROFILE_AND_CONNECT_VPN".equals(action)) {
                Log.i("TunnelClient", logStr("DOWNLOAD_PROFILE_AND_CONNECT_VPN intent received"));
                // bDownloadingConfiguration is set only once the login task has actually started,
                // and is cleared at every end of the login/download chain, so a duplicate intent
                // during a download is dropped, not queued.
                if(!bDownloadingConfiguration){
                    handleDownloadProfileAndConnect();
                }else{
                    Log.e("TunnelClient",logStr("Profile download already in progress skipping DOWNLOAD_PROFILE_AND_CONNECT_VPN call"));
                }

            } else if ("com.cyletra.via.vpn.service.action.CONNECT_VPN".equals(action)) {
                handleConnect();
            } else if ("com.cyletra.via.vpn.service.action.DISCONNECT_VPN".equals(action)) {
                disconnect();
            } else if ("com.cyletra.via.vpn.service.action.IKE_XAUTH".equals(action)) {
                // Either extra may be null; ikeXauth uses the answer only if a prompt is pending
                // and the state is CONNECTING or CONNECTED.
                final String user = intent.getStringExtra("com.cyletra.via.intent.extra.IkeXauthCredUser");
                final String pswd = intent.getStringExtra("com.cyletra.via.intent.extra.IkeXauthCredPswd");
                ikeXauth(user, pswd);
            } else if ("com.cyletra.via.vpn.service.action.INIT_AND_CONNECT_VPN".equals(action)) {

                // This path connects only when online and the state data reports readiness; unlike
                // CONNECT_VPN it does not go through handleConnect, so it never takes the
                // GenericVpnContext path.
                VpnService.prepare(this);
                if (EnvironmentProvider.isOnline(this) && mViaData.isReadyToConnect()) {
                    connect();
                } else {
                    Log.i("TunnelClient",logStr("VPN state: "+mViaData.vpnState));
                }
            } else {
                Log.e("TunnelClient", logStr(String.format("Unknown action : %s", action)));
            }
        } else {
            Log.e("TunnelClient", logStr("Intent action is null"));
        }

        // START_NOT_STICKY means that after the process is killed the system does not recreate the
        // service unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * disconnect returns at once when already DISCONNECTING or DISCONNECTED, so destroying after a
     * normal disconnect does nothing more; otherwise the native shutdown runs on its own thread
     * after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();

        Log.i("TunnelClient", logStr("Destroyed"));
    }

    /**
     * The only way mListener gets set; each call replaces the previous listener, and passing null
     * silences callbacks because every listener call is null-checked.
     */
    public class LocalBinder extends Binder {
        public void setVpnStateListener(VpnStateListener stateListener) {
            mListener = stateListener;
        }
    }

    @Override
    public void onNetworkStateChanged() {

        if (!EnvironmentProvider.isOnline(this)) {

            return;
        }

        String currentLocalIP = EnvironmentProvider.getLocalIpAddress();
        if (currentLocalIP == null) {
            Log.w("TunnelClient", logStr("No connectivity , unable to get local IP address"));
            return;
        }

        Log.i("TunnelClient", logStr("Network connectivity exists : " + currentLocalIP));

        if (mViaData.networkCategory == NetworkCategory.TRUSTED) {
            if(mViaData.disconnectInTrustedNetwork){
                if (VpnState.SUSPENDED == mViaData.vpnState) {
                    disconnect();
                }
            }else{
                Log.i("TunnelClient", "Not disconnecting eventhough inside TRUSTED network");
            }
            return;
        }else if (mCheckNetworkOnSuspened) {
            // onInitInterfaceUp is synchronized and builds the tun interface, so it runs on a
            // separate thread rather than inside the network callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onInitInterfaceUp();
                }
            }).start();
        }else if (currentLocalIP.compareTo(mViaData.localIpAddress) != 0 || mViaData.vpnState == VpnState.SUSPENDED) {
            Log.i("TunnelClient", logStr("Calling wakeup Network Interface changed from :  " + mViaData.localIpAddress + " to " + currentLocalIP + " vpn state" + VpnState.SUSPENDED));
            wakeUp();
        }
    }

    @Override
    public void onNetworkCategoryChanged(NetworkCategory oldCategory, NetworkCategory newCategory) {

    }

    /**
     * VpnService.protect keeps the given socket out of the VPN, so the engine's own traffic to the
     * controller is not routed into the tunnel it carries; a failure is only logged. Being
     * synchronized, it waits for connect, disconnect and the other synchronized methods.
     */
    public synchronized void protect_socket(int socket_fd) {

        Log.i("TunnelClient", logStr(String.format("Protecting socket fd %d", socket_fd)));
        if (!protect(socket_fd)) {
            Log.e("TunnelClient", logStr("failded to protect socket fd"));
        }
    }

    /**
     * Clearing udpDropDetectionActive makes the pending UDP timeout task do nothing when it fires,
     * so the attempt is not torn down; fallbackRetries starts again from zero.
     */
    public synchronized void cancel_fallback() {

        Log.i("TunnelClient", "cancel fallback");
        mViaData.udpDropDetectionActive=false;    //Cancel UDP timeout task
        mViaData.fallbackRetries=0;        //reset all falback retries
    }

    /**
     * Looks for the interface named wlan0, ignoring case, and returns its hardware address; a
     * wlan0 without an address returns null. When no wlan0 exists or enumeration throws
     * SocketException, the result is the encoded characters of the fixed text at the end, 17 bytes
     * rather than six.
     */
    public synchronized byte[] get_mac_addr() {
        byte[] macRetVal = null;

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface intf : Collections.list(interfaces)) {
                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        if (mac == null) return macRetVal;
                        macRetVal = mac;

                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                        return macRetVal;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("TunnelClient", " Unable to fetch mac address");
        }
        return "02:00:00:00:00:00".getBytes();

    }

    // verifies a certificate on behalf of the plugin library
    public boolean verifyCerificate(byte[] certificate, boolean isTLS) {

        // Any exception from the store is logged and turns into false, so a parsing error looks
        // the same to the caller as a rejected certificate.
        Log.i("TunnelClient", logStr("Certificate verification"));
        boolean success = false;
        try {
            success = CertificateStore.getInstance().parseCertificateBytes(certificate, isTLS);
        } catch (Exception ex) {
            Log.e("TunnelClient", logStr("Certificate verification error"), ex);
        }

        return success;
    }

    //Get a certificate from the certificate store matching the encoded issuer
    public byte[] findCerificate(final String[] types, final byte[] issuerEncoded) {

        // Returns null both when no certificate matches the encoded issuer and when the store
        // throws; only the log tells the two apart.
        Log.i("TunnelClient", logStr("Search for certificate"));

        byte[] result = null;
        try {

            final CertificateStore store = CertificateStore.getInstance();
            result = store.findIssuerEncoded(issuerEncoded);
            if (result != null) {
                Log.i("TunnelClient", logStr("Certificate found"));
            } else {
                Log.w("TunnelClient", logStr("Certificate not found"));
            }

        } catch (Exception ex) {

            Log.e("TunnelClient", logStr("Search certificate error"), ex);
        }

        return result;
    }

    /**
     * Runs on mHandler's thread and always reports the message as handled. Every case except
     * MAX_CONNECTION clears maxSessionsReached, and only the ERROR, DISCONNECT and MAX_CONNECTION
     * cases call disconnect.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case MessageCodes.CONNECTED:
                    mViaData.maxSessionsReached = false;
                    onConnected();
                    break;
                case MessageCodes.DISCONNECTED:
                    // onDisconnected runs needReconnect before maxSessionsReached is cleared on
                    // the next line, so a session-limit disconnect is still seen as one and does
                    // not reconnect.
                    onDisconnected();
                    mViaData.maxSessionsReached = false;
                    break;
                case MessageCodes.ERROR:
                    // msg.obj is cast to Throwable for logging; every ERROR poster in this class
                    // passes an exception.
                    Log.e("TunnelClient", logStr("VPN error"), (Throwable) msg.obj);
                    mViaData.maxSessionsReached = false;
                    if (msg.obj instanceof ViaVpnServiceException) {
                        ViaVpnServiceException ex = (ViaVpnServiceException)msg.obj;
                        if(ex.getMessageCode() == enERR_CODE_CONFIG_CC_COMPLIANCE_FAILED){
                            if (mListener != null) {
                                mListener.onVpnConnectionError();
                            }
                        }
                    }
                    disconnect();
                    break;
                case MessageCodes.REVOKE:
                    revoke();
                    break;
                case MessageCodes.SUSPENDED:
                    onSuspended();
                    break;
                case MessageCodes.WOKEUP:
                    onWokeUp();
                    break;
                case MessageCodes.IKE_XAUTH_CRED_REQUEST: {

                    Log.d("TunnelClient", "IKE_XAUTH_CRED_REQUEST message : " + msg.obj);
                    // Setting xauthPending here lets the later IKE_XAUTH start intent with the
                    // user's answer pass the check in ikeXauth.
                    mViaData.xauthPending = true;
                    onXauthRequest(msg);
                }
                break;
                case MessageCodes.DISCONNECT:
                    disconnect();
                    break;

                case MessageCodes.MAX_CONNECTION:
                    // Set before disconnect so that needReconnect, called when DISCONNECTED is
                    // handled, sees the session limit and stops retrying.
                    mViaData.maxSessionsReached = true;
                    disconnect();
                    maxConnection(msg);
                    break;
                case MessageCodes.IKE_XAUTH_SAML_REQUEST:
                    mViaData.xauthPending = true;
                    onXauthSAMLRequest();
                    break;
                default:
                    Log.wtf("TunnelClient", logStr(String.format("Unknown message (%d)", msg.what)));
                    break;
            }
        } else {
            Log.wtf("TunnelClient", logStr("Message is null"));
        }
        return true;
    }

    /**
     * Three sources of XAUTH credentials, in order: an override username and password when both
     * are non-empty; saved credentials when saving is on, both values are present and the last
     * XAUTH did not fail; otherwise a prompt. mIkeXauthFailed keeps rejected saved credentials
     * from being resent. The first auth profile's type 3 selects the SAML prompt; any other type
     * clears stored IKE credentials and asks for a username and password.
     */
    public void onIkeXauthCredentialsRequest(final String data) {
        Log.i("TunnelClient", logStr(String.format("VPN IKE : Xauth credentials request : %s", data)));
        if(!ViaApplication.getInstance().getViaData().overrideUsername.isEmpty() && !ViaApplication.getInstance().getViaData().overridePassword.isEmpty()){
            setVpnCredentials(ViaApplication.getInstance().getViaData().overrideUsername,ViaApplication.getInstance().getViaData().overridePassword);
        }else{
            if ((mIkeXauthFailed == false) && (mViaData.profile.options.saveCredentials) && (mViaData.username != null) && (mViaData.password != null)) {

                String lUsername = mViaData.username;
                String lPassword = mViaData.password;
                setVpnCredentials(lUsername, lPassword);
            } else {
                if (mViaData.profile.authProfiles.get(0).type == 3) {
                    // The request text from the engine rides along as msg.obj and reaches the
                    // listener through onXauthRequest or is dropped for SAML.
                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.IKE_XAUTH_SAML_REQUEST, data));

                } else {
                    ViaPreferences prefs = new ViaPreferences(this);
                    prefs.clearIkeCredentials();
                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.IKE_XAUTH_CRED_REQUEST, data));
                }
            }
        }

    }

    /**
     * The flag is cleared again in setVpnCredentials, so only a failure after the most recent
     * credentials counts.
     */
    public void onIkeXauthFailed() {

        Log.w("TunnelClient", logStr("VPN IKE : Xauth failed"));
        mIkeXauthFailed = true;
    }

    /**
     * Stores the engine's result for onInitInterfaceUp, which takes it under the same monitor and
     * then sets it back to null; the appVersion field holds the last-logon text passed in here.
     */
    public synchronized void onIkeResult(final String address, final String[] dnsServers, final int mtu, final String appLastLogonTime) {
        Log.i("TunnelClient", logStr("VPN IKE : the result has been obtained"));
        mIkeResult = new IkeResult();
        mIkeResult.address = address;
        mIkeResult.dnsServers = dnsServers;
        mIkeResult.mtu = mtu;
        mIkeResult.appVersion = appLastLogonTime;

    }

    /**
     * The exception message shows the code in hexadecimal; both branches post to mHandler, so the
     * disconnect that follows runs on the handler thread.
     */
    public void onIkeError(final int errorCode) {
        final ViaVpnServiceException ex =
                new ViaVpnServiceException(String.format("VPN IKE : error code = %#x", errorCode));
        if(errorCode == MAX_CONNECTION_ERROR){
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.MAX_CONNECTION, ex));
        }else{
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, ex));
        }

    }

    /**
     * Used only when onCreate finds the application not yet initialized; it then reads the state
     * object that initialize prepared.
     */
    protected void initializeApp() {
        ViaApplication app = ViaApplication.getInstance();
        Log.i("TunnelClient", "Initializing App from via vpn service.");
        if (app == null) {
            Log.e("TunnelClient", "Can't initialize app. Null application object");
            return;
        }
        app.initialize();
        mViaData = ViaApplication.getInstance().getViaData();
    }

    /**
     * Turns the IKE result into a tun interface and starts packet handling, then reports CONNECTED
     * for a new session or WOKEUP after a suspension. Late callbacks after a disconnect has
     * started are ignored, and any failure is posted as ERROR.
     */
    public synchronized void onInitInterfaceUp() {
        if (mViaData.vpnState == VpnState.DISCONNECTING || mViaData.vpnState == VpnState.DISCONNECTED) {
            return;
        }

        // First call while suspended with no tun: mark the wait and ask for a network check by
        // broadcast, then return. The next network change sees mCheckNetworkOnSuspened and calls
        // back in, which passes this test and clears the flag.
        if (mViaData.vpnState == VpnState.SUSPENDED &&
                mInterface == null && !mCheckNetworkOnSuspened) {
            mCheckNetworkOnSuspened = true;
            Intent intnet = new Intent("com.cyletra.via.network.CHECK_NETWORK");
            sendBroadcast(intnet);
            return;
        }
        mCheckNetworkOnSuspened = false;

        Log.i("TunnelClient", logStr("VPN INIT : interface up"));

        try {

            // onIkeResult must have run since the last interface was built, because the result is
            // cleared below once used.
            if (mIkeResult == null) throw new ViaVpnServiceException("The IKE result was not obtained");

            Log.i("TunnelClient", logStr(String.format("Establishing tun interface for %s", mIkeResult.address)));

            // The new descriptor is created first; the old one in mInterface is then closed, with
            // its packet counters added to the totals, before the field is overwritten and the old
            // descriptor can no longer be reached.
            ParcelFileDescriptor tunIfIo = establishTunInterface(mIkeResult);
            if (tunIfIo == null) throw new ViaVpnServiceException("Establishing tun inteface error");
            //Get Tx/Rx statistics before closing tun
            closeTunInterface(true);
            mInterface = tunIfIo;

            // The native side derives the interface name from the descriptor; closeTunInterface
            // and the heartbeat thread read statistics by this name.
            mViaData.tunInterfaceName = jniGetInterfaceName(mInterface.getFd());

            mViaData.tunnelAddress = mIkeResult.address;
            Log.i("TunnelClient", logStr(String.format("Last Logon Time %s", mIkeResult.appVersion)));

            mViaData.lastLogonTime = ViaHelper.parseLastLogonTime(mIkeResult.appVersion);
            if(!mViaData.lastLogonTime.isEmpty()){
                Log.i("TunnelClient", logStr(String.format(" Last logon time ", mViaData.tunInterfaceName)));
            }else{
                Log.i("TunnelClient", logStr(String.format(" Last logon time is not supported by the server")));
            }
            // Clearing the result means a repeated interface-up call without a new onIkeResult
            // fails with ERROR instead of reusing stale addresses.
            mIkeResult = null;

            Log.i("TunnelClient", logStr(String.format("%s interface established", mViaData.tunInterfaceName)));

            Log.i("TunnelClient", logStr(String.format("Start %s handling", mViaData.tunInterfaceName)));
            // Hands the descriptor to the engine for packet handling; false is raised as an
            // exception, which the catch below posts as ERROR and which ends in disconnect.
            if (!jniVpnHandleTun(mInterface.getFd())) {

                throw new ViaVpnServiceException("VPN start tun handling error");
            }

            // Only CONNECTING and SUSPENDED post a message; in any other state the interface is
            // rebuilt silently.
            if (mViaData.vpnState == VpnState.CONNECTING) {
                mHandler.sendEmptyMessage(MessageCodes.CONNECTED);
            } else if (mViaData.vpnState == VpnState.SUSPENDED) {
                mHandler.sendEmptyMessage(MessageCodes.WOKEUP);
            }
        } catch (Exception ex) {

            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, ex));
        }
    }

    /**
     * The state is set to SUSPENDED right here, not on the handler, so onNetworkStateChanged and
     * onInitInterfaceUp see it at once; the SUSPENDED message then stops the heartbeat and informs
     * the listener. Repeated calls only log.
     */
    public synchronized void onIpsecSuspended() {
        Log.i("TunnelClient", logStr("VPN IPSEC : suspended"));
        if (mViaData.vpnState != VpnState.SUSPENDED) {
            closeTunInterface(true);
            mViaData.vpnState = VpnState.SUSPENDED;
            mHandler.sendEmptyMessage(MessageCodes.SUSPENDED);
        } else {
            Log.w("TunnelClient", logStr("VPN already suspended"));
        }
    }


    /**
     * Posting DISCONNECT moves the shutdown onto the handler thread instead of the calling thread.
     */
    public void onShutdownDisconnect() {
        Log.i("TunnelClient", logStr("VPN SHUTDOWN : disconnect"));
        mHandler.sendEmptyMessage(MessageCodes.DISCONNECT);
    }

    /**
     * The empty-string concatenation turns a null log into the text "null" instead of passing null
     * on.
     */
    public void onPluginDiagnosticLogCallback(final String log) {
        ApplicationManager.getInstance().addConnectionLog(Status.None, ""+log);
    }

    public void onPluginSendLocalIPCallback(final String localIP) {
        Log.i("TunnelClient", logStr("Local IP from plugin :"+localIP));
        mViaData.pluginLocalIp = localIP;
    }



    /**
     * Returns 0 when the private key was given to the native side (bUseMocanaSigning), else the
     * key size in bytes of the current controller's certificate alias; an AppErrorException also
     * yields 0.
     */
    public int custom_sign_len() {
        Log.i("TunnelClient", logStr("custom_sign_len called"));
        if(bUseMocanaSigning){
            return 0;
        }
        final String alias = mViaData.getCertAlias(mViaData.controllerIndex);
        final CertificateStore store = CertificateStore.getInstance();
        int keyByteLength = 0;
        try {
            keyByteLength = store.getKeySizeBytes(alias);
        } catch (AppErrorException e) {
            e.printStackTrace();
        }
        Log.i("TunnelClient", String.format("custom_sign_len returning len = %d",keyByteLength));
        return keyByteLength;
    }

    /**
     * Signs with the key held by the certificate store when the key could not be handed to the
     * native side. RSA uses NONEwithRSA, which pads and signs the given bytes without hashing
     * them. EC uses the certificate's algorithm for TLS, or an authAlgID of 9, 10 or 11 for
     * SHA-256, SHA-384 or SHA-512 with ECDSA. Returns null when native signing is in use, the key
     * is missing, the type is unsupported or signing throws.
     */
    public byte[] custom_sign(final byte[] data,int dataLen, int authAlgID,boolean is_tls) {
        if(bUseMocanaSigning){
            return null;
        }
        byte[] signedData;
        Log.i("TunnelClient", logStr("sign the data using user's private key"));
        Log.i("TunnelClient", String.format("data= %s,  datalen= %d, algID= %d, isTLS = %b",data.toString(),dataLen,authAlgID,is_tls));
        final String alias = mViaData.getCertAlias(mViaData.controllerIndex);
        final CertificateStore store;
        store = CertificateStore.getInstance();
        PrivateKey privateKey = null;
        try {
            privateKey = store.getPrivateKeyHandle(alias);
        } catch (AppErrorException e) {
            e.printStackTrace();
        }
        if (privateKey == null) {
            Log.i("TunnelClient", logStr("null private key"));
            return null;
        }
        String type = "";
        try {
            if (privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
                Log.i("TunnelClient", logStr("cert type is  RSA "));
                type = "NONEwithRSA";
                Signature signInstance = Signature.getInstance(type);
                signInstance.initSign(privateKey);
                signInstance.update(data);
                signedData = signInstance.sign();
                return signedData;
            } else if (privateKey.getAlgorithm().equalsIgnoreCase("EC")){
                Log.i("TunnelClient", logStr("Cert type is  ECDSA "));

                if(is_tls){
                    type =  store.getSigAlgName(alias);

                }else{
                    if(9 == authAlgID){
                        type = "SHA256withECDSA";
                    }else if(10 == authAlgID){
                        type = "SHA384withECDSA";
                    }else if(11 == authAlgID){
                        type = "SHA512withECDSA";
                    }else{
                        // type stays empty here, so Signature.getInstance below throws
                        // NoSuchAlgorithmException and the method returns null.
                        Log.i("TunnelClient", String.format(" Invalid auth algo id: %d",authAlgID));
                    }
                }

                Signature signInstance = Signature.getInstance(type);
                signInstance.initSign(privateKey);
                signInstance.update(data);
                byte[] cipherData = signInstance.sign();
                Log.i("TunnelClient",String.format("CipherText Len= %d",cipherData.length));
                // TLS gets the DER-encoded signature as produced; only the IKE path is converted
                // to fixed-width R followed by S.
                if((is_tls)){
                    return cipherData;
                }
                // convert the DER encoded signature into fixed size R|S
                int posR, posS;
                int keyByteLength;
                keyByteLength = store.getKeySizeBytes(alias);
                // Each half is as wide as the key; for a P-256 key keyByteLength is 32, so result
                // is 64 bytes.
                byte[] result = new byte[keyByteLength * 2];

                // This assumes DER SEQUENCE { INTEGER r, INTEGER s } with one-byte INTEGER lengths.
                // R starts after the SEQUENCE header, which is one byte longer when its length uses
                // the 0x81 form, and its length is the byte before. S starts after R plus the
                // two-byte INTEGER header.
                posR = (cipherData[1] == (byte) 0x81) ? 5 : 4;
                // Example: DER 30 45 02 21 00 <32 bytes r> 02 20 <32 bytes s>. Byte 1 is 0x45, so
                // posR is 4; byte 3 is 0x21 (33), so posS is 33+4+2 = 39, and byte 38 is 0x20
                // (32).
                posS = cipherData[posR - 1] + posR + 2;

                // shorter R or S values are left-padded with zeros
                int lenR = Math.min(cipherData[posR - 1], keyByteLength);
                // With the example above, lenR is min(33,32) = 32, so the copy starts at 4+33-32 =
                // 5, skipping the leading zero byte, into result[0..32); S copies from 39 into
                // result[32..64).
                int lenS = Math.min(cipherData[posS - 1], keyByteLength);
                System.arraycopy(cipherData, posR + cipherData[posR - 1] - lenR, result, keyByteLength - lenR, lenR);
                System.arraycopy(cipherData, posS + cipherData[posS - 1] - lenS, result, 2 * keyByteLength - lenS, lenS);
                return result;

            }
            else {
                Log.e("TunnelClient", "unsupported certificate type: " + privateKey.getAlgorithm());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.w("TunnelClient", " algorithm not found: ");
            e.printStackTrace();
        } catch (Exception ex) {
            Log.w("TunnelClient", " unable to sign data ");
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the VpnService interface from the IKE result and the profile: session name, MTU,
     * address, routes, DNS servers, search domains and allowed apps. It returns null when
     * establish does, which the caller raises as an error.
     */
    private ParcelFileDescriptor establishTunInterface(final IkeResult ikeRes) throws UnknownHostException {
        ParcelFileDescriptor result = null;

        VpnService.Builder builder = new VpnService.Builder();
        builder.setConfigureIntent(ViaHelper.getConfigureIntent(this));
        // The GenericVpnContext profile name, when present, labels the session instead of the
        // profile name.
        if(mViaData.knoxProfileName.isEmpty()){
            builder.setSession(mViaData.profile.name);
        }
        else {
            builder.setSession(mViaData.knoxProfileName);
        }

        // MTU rule: a configured 0 keeps the engine's value; a configured value above the engine's
        // is ignored; a lower one is used but not below mMinMTU. Example with an engine MTU of
        // 1400: configured 1300 gives 1300, 500 gives 576, and 1500 gives 1400.
        int calculatedMTU = ikeRes.mtu;
        int configuredMTU = mViaData.profile.mtu;
        if(configuredMTU != 0){
            if(configuredMTU < calculatedMTU){
                if(configuredMTU >= mMinMTU){
                    calculatedMTU = configuredMTU;
                } else {
                    calculatedMTU = mMinMTU; //use minimum MTU
                    Log.i("TunnelClient",
                            logStr(String.format("MTU configured in connection profile is " +
                                    "less then the minimum allowed MTU, setting MTU to Minimum MTU : (%d)",calculatedMTU)));
                }
            }
        }
        Log.i("TunnelClient", logStr(String.format("Setting VPN adapter's MTU to : (%d)" +
                " ,  MTU configured in profile is : (%d)",calculatedMTU,configuredMTU)));
        builder.setMtu(calculatedMTU);
        builder.addAddress(ikeRes.address, mViaData.profile.addressPrefixLength);

        // controllerIP is the resolved host, controllerADDR the profile's stored address for the
        // same controller; when they differ, a /32 route to the stored address is added.
        final String controllerIP = ViaHelper.resolveHostAddress(mViaData.profile.controllers.get(mViaData.controllerIndex).host);
        final String controllerADDR = mViaData.profile.controllers.get(mViaData.controllerIndex).address;

        // The split-tunnel code below treats -1 as a non-IPv4 controller, which its logs call IPv6
        // mode, and then adds the routes as given.
        final int controllerBits = ViaHelper.ipv4ToInt(controllerIP);

        // Add the controller route (used for split tunnel)


        if(!controllerIP.equals(controllerADDR) && mViaData.addRoutes){
            builder.addRoute(controllerADDR, 32);
        }
        // Set the default route or the split tunnel routes
        if (!mViaData.profile.options.splitTunnel) {
            // With addRoutes off no default route is added, even in full-tunnel mode.
            if (mViaData.addRoutes) {
                builder.addRoute("0.0.0.0", 0);
            }
        } else {
            // Split tunnel route
            if (mViaData.profile.splitTunnelRoutes != null) {
                if (mViaData.addRoutes) {
                    for (final NamedIntValue route : mViaData.profile.splitTunnelRoutes) {
                        if (controllerBits != -1) {
                            final int routeBits = ViaHelper.ipv4ToInt(ViaHelper.resolveHostAddress(route.address));
                            // Example: prefix 24 gives 0xFFFFFF00. The match below compares the
                            // masked controller address with the route address itself, so it only
                            // holds when the route is written as its network address.
                            final int networkMask = (0xffffffff << (32 - route.prefixLength));

                            if ((controllerBits & networkMask) == routeBits) {
                                // The controller is inside the route: add the sibling networks around it instead
                                for(int x=0; x<(32 - route.prefixLength); x++) {
                                    try{
                                        final int controllerRouteBit = 1 << x;

                                        builder.addRoute(ViaHelper.intToInetAddress((controllerBits ^ controllerRouteBit) & (0xffffffff << x)),
                                                32 - x);
                                    }catch (final UnknownHostException ex) {
                                        Log.w("TunnelClient", logStr("Error adding route on tun"), ex);
                                    }
                                }
                            } else {
                                try {
                                    // Each route failure is logged and the loop goes on, so one
                                    // bad entry does not stop the others or the interface.
                                    builder.addRoute(route.address, route.prefixLength);
                                    Log.i("TunnelClient",  "In IPv4 mode, split-tunnel Added route Address: "+route.address + " Prefix length: "+route.prefixLength);
                                } catch (Exception ex) {
                                    Log.i("TunnelClient",  "In IPv4 mode, failed to add split-tunnel for route Address: "+route.address + " Prefix length: "+route.prefixLength + " with exception "+ex.getMessage());
                                }
                            }
                        } else {
                            try {
                                builder.addRoute(route.address, route.prefixLength);
                                Log.i("TunnelClient",  "In IPv6 mode, split-tunnel Added route Address: "+route.address + " Prefix length: "+route.prefixLength);
                            } catch (Exception ex) {
                                Log.i("TunnelClient",  "In IPv6 mode, failed to add split-tunnel for route Address: "+route.address + " Prefix length: "+route.prefixLength + " with exception "+ex.getMessage());
                            }
                        }
                    }
                }
            }
        }

        //Set the DNS
        if (ikeRes.dnsServers != null) {
            // Null or empty DNS entries from the engine are skipped instead of failing the
            // builder.
            for (final String ip : ikeRes.dnsServers) {
                if (!TextUtils.isEmpty(ip)) {
                    builder.addDnsServer(ip);
                }
            }
        }

        // Add the DNS search list
        if (mViaData.profile.dnsSearchDomains != null) {
            for (final String dns : mViaData.profile.dnsSearchDomains) {
                if (!TextUtils.isEmpty(dns)) {
                    builder.addSearchDomain(dns);
                }
            }
        }

        // If any allowed app is set, only those apps use the VPN. An unknown package name is
        // skipped, and the apps after it are still added.
        ApplyAppWhiteList(builder);

        // establish returns null when the app is not prepared for VPN use or the permission was
        // revoked.
        result = builder.establish();

        return result;
    }

    /**
     * Reads the comma-separated package list under key vpn_whitelist_apps. StringTokenizer skips
     * empty tokens, but tokens are not trimmed, so a name with surrounding spaces is not found and
     * is skipped like any unknown package.
     */
    private void ApplyAppWhiteList( VpnService.Builder builder)
    {
        final String whitelist_apps = ViaAppConfiguration.getInstance().GetValueForKey("vpn_whitelist_apps");

        if ((whitelist_apps != null) && (!whitelist_apps.isEmpty()))
        {
            final StringTokenizer token = new StringTokenizer(whitelist_apps, ",");
            while (token.hasMoreTokens()) {
                final String whitelist_app = token.nextToken();
                try {
                    builder.addAllowedApplication(whitelist_app);

                    Log.i("TunnelClient", "Whitelisting app name: " + whitelist_app);
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Arms a five-second check after the engine starts: if cancel_fallback has not cleared
     * udpDropDetectionActive by then, the attempt is disconnected and fallbackRetries goes up by
     * one. mUDPTimeOutTask holds the latest task, which stopUDPDropDetection removes; the handler
     * runs it on the thread that created the service.
     */
    private void startUDPDropDetection() {
        Log.i("TunnelClient","Starting udp drop detection timer");
        mViaData.udpDropDetectionActive = true; //start udp timeout task
        mUDPTimeOutTask = new Runnable() {
            public void run() {
                if (mViaData.udpDropDetectionActive) {
                    Log.i("TunnelClient", "Stop connection attempt due to UDP drop");
                    disconnect();
                    mViaData.fallbackRetries++;
                }
                stopUDPDropDetection();
            }
        };
        mUDPTimeOutHandler.postDelayed(mUDPTimeOutTask, 5 * 1000);
    }

    /**
     * Changes the state to DISCONNECTING under the service monitor, so later calls return at once,
     * and unregisters the network listener first, so network events cannot trigger wakeUp during
     * shutdown. The native shutdown runs on its own thread; its finally block closes the tun
     * without counting statistics and posts DISCONNECTED even when shutdown fails or throws.
     */
    private synchronized void disconnect() {
        if (mViaData.vpnState == VpnState.DISCONNECTING || mViaData.vpnState == VpnState.DISCONNECTED) {
            Log.w("TunnelClient", logStr("VPN already disconnected/disconecting"));
            return;
        }

        Log.i("TunnelClient", logStr("VPN disconnecting..."));
        NetworkStateReceiver.unregisterListener(this);

        mViaData.vpnState = VpnState.DISCONNECTING;
        if (mListener != null) {
            mListener.onVpnDisconnecting();
        }
        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.DISCONNECTING, "VIA VPN Disconnecting");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!jniVpnShutdown()) throw new ViaVpnServiceException("VPN finalization error");
                } catch (Exception ex) {
                    Log.e("TunnelClient", logStr("VPN error"), ex);
                } finally {
                    closeTunInterface(false);
                    mHandler.sendEmptyMessage(MessageCodes.DISCONNECTED);
                }
            }
        }).start();
    }

    /**
     * With a listener, the listener decides what to do about the revocation; without one the
     * tunnel is torn down here.
     */
    private void revoke() {
        if (mListener != null) mListener.onVpnRevoke();
        else disconnect();
    }

    /**
     * Runs on the handler thread after disconnect's worker finishes. It resets the native
     * reference when the app is initialized, clears the connection data, notifies, releases the
     * wake lock and stops the heartbeat and session timers, then asks needReconnect whether to
     * retry.
     */
    private void onDisconnected() {
        Log.i("TunnelClient", logStr("VPN disconnected"));

        if (ViaApplication.getInstance().isInited() && (!jniResetReference())) {

            Log.e("TunnelClient", logStr("VIA VPN plugin bridge cannot be reset"));
        }

        mViaData.resetConnection();
        if (mListener != null) {
            mListener.onVpnDisconnected();
        }
        releaseWakeLock(mWakeLock);
        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.DISCONNECTED, "VIA VPN Disconnected");
        //Stop heartbeat thread
        stopHeartBeat();
        stopSessionTimeoutHandler();
        if (needReconnect()) {
            Log.i("TunnelClient", logStr("need to reconnect VPN"));
            // handleReconnect may sleep five seconds, so it runs on its own thread. When offline,
            // reconnectOnNetworkUp records that a retry is still owed, and the service stops.
            if (EnvironmentProvider.isOnline(ViaVpnService.this.getApplicationContext())) {

                Log.i("TunnelClient", logStr("Connected to Network, trying to reconnect..."));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handleReconnect();
                    }
                }).start();
            } else {
                AccessibilityUtils.sendAccessibilityAnnouncement("Not connected to Network, try reconnect on network up...",ViaVpnService.this.getApplicationContext());
                Log.i("TunnelClient", logStr("Not connected to Network, try reconnect on network up..."));
                mViaData.reconnectOnNetworkUp = true;
                stopSelf();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * Sends only when broadcastEnabled is set. setAction replaces the action passed to the
     * constructor, so receivers see com.cyletra.via.VIA_STATE, with the state as a Serializable
     * under vpn_state and the text under stateMSG.
     */
    private void broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE connection_state, String stateMsg){
        if(ViaApplication.getInstance().getViaData().broadcastEnabled) {
            Intent intent = new Intent("MyCustomIntent");
            Bundle thebundle = new Bundle();
            thebundle.putSerializable("vpn_state", connection_state);
            intent.putExtras(thebundle);
            intent.putExtra("stateMSG",stateMsg);//attach datta
            intent.setAction("com.cyletra.via.VIA_STATE");
            sendBroadcast(intent);
        }
    }

    /**
     * Order of checks: no profile or a manual disconnect means no. A profile that forbids
     * disconnecting always means yes. Otherwise a session limit or session timeout means no, a
     * reconnect count below the maximum means yes, and untried controllers mean yes. Example: max
     * 3, count 3, three controllers and one failed gives 1 < 2, so yes; two failed gives no and
     * resets the count to 0.
     */
    private boolean needReconnect() {
        if (mViaData.profile == null) {
            Log.i("TunnelClient", logStr("Reconnect is not required because connection profile is not present"));
            return false;
        }
        if (true == mViaData.disconnectedManually) { //disconnected manually
            Log.i("TunnelClient", logStr("Reconnect is not required because connection was disconnected manually"));
            return false;
        }
        if (!mViaData.profile.allowDisconnect) {
            Log.i("TunnelClient", logStr("Reconnect required because is not allowed to disconnect"));
        } else if (true == mViaData.maxSessionsReached) {
            Log.i("TunnelClient", logStr("Reconnect is not required because max session per user is completed"));
            return false;
        } else if (true == mViaData.sessionTimedOut) { //disconnected due to max session timeout
            Log.i("TunnelClient", logStr("Reconnect is not required because disconnected due to max session timeout"));

            return false;
        }
        else if (mViaData.reconnectCount < mViaData.profile.options.maxReconnectCount) {
            Log.i("TunnelClient", logStr(String.format("Reconnect is required because current reconnect count (%d) is less than max reconnect count (%d)", mViaData.reconnectCount, mViaData.profile.options.maxReconnectCount)));
        } else if (mViaData.failedControllers.size() < (mViaData.profile.controllerCount - 1)) {
            Log.i("TunnelClient", "Reconnect is required because there are more controller(s) available");
        } else {
            AccessibilityUtils.sendAccessibilityAnnouncement("Maximum reconnection attempts reached",ViaVpnService.this.getApplicationContext());
            Log.i("TunnelClient", logStr(String.format("Reconnect is not required because current reconnect count (%d) reached max reconnect count (%d)", mViaData.reconnectCount, mViaData.profile.options.maxReconnectCount)));
            mViaData.reconnectCount = 0;
            return false;
        }
        return true;
    }



    /**
     * Starts only from DISCONNECTED. It sets CONNECTING and registers for network events
     * synchronously, then configures and starts the engine on a worker thread. Any exception there
     * is posted as ERROR and ends in disconnect.
     */
    private synchronized void connect() {
        if (mViaData.vpnState != VpnState.DISCONNECTED) {
            Log.i("TunnelClient", logStr("connect failed invalid state, VIA  is " + mViaData.vpnState));
            return;
        }
        Log.i("TunnelClient", logStr("VPN connecting..."));
        mViaData.vpnState = VpnState.CONNECTING;
        if (mListener != null) mListener.onVpnConnecting();
        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.CONNECTING, "VIA VPN Connecting");

        NetworkStateReceiver.registerListener(this);
        if(ViaApplication.getInstance().isInited()) {
            // forceInitMocana is a one-shot request: the crypto library is re-initialized with the
            // profile's FIPS level and the flag is cleared.
            if(ViaApplication.getInstance().getViaData().forceInitMocana) {
                Log.i("TunnelClient", logStr(String.format("Forcing init mocana with fips mode = %d : ", (ViaApplication.getInstance().getViaData().profile.fipsLevel))));
                ViaApplication.getInstance().initMocana(ViaApplication.getInstance().getViaData().profile.fipsLevel);
                ViaApplication.getInstance().getViaData().forceInitMocana = false;
            }
            // jniSetReference must succeed before any other native configuration; onDisconnected
            // undoes it with jniResetReference.
            if (jniSetReference()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {


                        try {

                            // The engine's client logging is set to level 0 only when the profile
                            // turns logging off; otherwise it is left unchanged.
                            if ((mViaData.profile != null) && (mViaData.profile.options.clientLoggingEnabled == false)) {
                                int logLevel = 0;
                                Log.i("TunnelClient", logStr(String.format("VIA Client logging set to %d", logLevel)));
                                jniVpnConfigureClientLogging(logLevel);
                            }
                            final IkeAuthType ikeMainAuthType = mViaData.profile.ike.authType;
                            final String controller = mViaData.profile.controllers.get(mViaData.controllerIndex).host;
                            final boolean fragment = mViaData.profile.fragmentation;
                            final int ikeAuthProtocol = mViaData.profile.ike.authProtocol;
                            // A negative index means no authentication profile is selected for the
                            // current controller, which aborts the connection with ERROR.
                            final int authID = mViaData.getAuthProfileIndex(mViaData.controllerIndex);
                            if (authID < 0) {
                                throw new ViaVpnServiceException("VPN ike authentication profile not selected");
                            }
                            // Picks the source interface toward the controller before the engine
                            // is configured.
                            setBestInterfaceIP();

                            final String cmb_auth_id = mViaData.profile.authProfiles.get(authID).id;
                            boolean confRes = false;

                            // The IKE authentication type selects one of three configure calls; an
                            // unknown type aborts with ERROR.
                            if (IkeAuthType.PRE_SHARED == ikeMainAuthType) {
                                final String psk_my_id = mViaData.profile.ike.pskMyId;
                                final String psk_secret = mViaData.profile.ike.pskSecret;
                                final boolean psk_is_string = mViaData.profile.ike.pskIsString;


                                confRes = jniVpnConfigurePsk(controller, fragment, ikeAuthProtocol, cmb_auth_id,
                                        psk_my_id, psk_secret, psk_is_string);
                            } else if (IkeAuthType.EAP_MSCHAPv2 == ikeMainAuthType) {

                                confRes = jniVpnConfigureMschap(controller, fragment, ikeAuthProtocol, cmb_auth_id);

                                if (confRes) // if mschap configuration, set the credentials
                                {

                                    // Override credentials apply only when both the username and
                                    // the password are non-empty; otherwise the saved pair in
                                    // mViaData is sent.
                                    if(!ViaApplication.getInstance().getViaData().overrideUsername.isEmpty() && !ViaApplication.getInstance().getViaData().overridePassword.isEmpty()){
                                        if (!jniVpnSetCredentials(ViaApplication.getInstance().getViaData().overrideUsername, ViaApplication.getInstance().getViaData().overridePassword))
                                            throw new ViaVpnServiceException("VPN setting credentials error");
                                    }else  {

                                        if (!jniVpnSetCredentials(mViaData.username, mViaData.password))
                                            throw new ViaVpnServiceException("VPN setting credentials error");
                                    }

                                }
                            } else if (ikeMainAuthType.isCertificate()) {
                                final CertificateStore store 		= CertificateStore.getInstance();
                                // A non-empty global certificate alias overrides the alias stored
                                // for the current controller.
                                final String alias 					= (!ViaApplication.getInstance().getViaData().certAlias.isEmpty()) ?
                                        ViaApplication.getInstance().getViaData().certAlias :
                                        mViaData.getCertAlias(mViaData.controllerIndex);


                                final int certificateType      		= ikeMainAuthType.getCertificateType();
                                byte [] encodedCert = null;
                                try{
                                    // When reading the certificate throws IllegalStateException,
                                    // encodedCert stays null and is passed on to the engine as
                                    // null.
                                    encodedCert 						= store.getEncodedCertificate(alias);
                                }catch(IllegalStateException ex){
                                    Log.e("TunnelClient","Failed to get encoded certificate. Exception caught - "+ex.getMessage());
                                    ex.printStackTrace();
                                }
                                final byte [][] ca_chain 			= store.getCaChain(alias);
                                final String privateKeyAlgorithm	= store.getPrivateKeyAlgorithm(alias);
                                final int authAlgo           		= store.getAuthAlgorithm(alias);
                                byte[] encodedPK 					= null;

                                // try to enroll with private key via VIA Application
                                try{
                                    // If the private key can be exported, the engine gets it and
                                    // signs by itself. Otherwise the key is passed as null,
                                    // bUseMocanaSigning is false, and the engine must request
                                    // signatures through custom_sign_len and custom_sign.
                                    encodedPK = store.getEncodedPrivateKey(alias);

                                    confRes = jniVpnConfigureCert (controller, fragment, ikeAuthProtocol, cmb_auth_id, certificateType, encodedCert,
                                            encodedPK, privateKeyAlgorithm, authAlgo,
                                            ca_chain);

                                    // indicate that we are using Mocana Signing Library
                                    bUseMocanaSigning = true;
                                }
                                catch(Exception ex)
                                {
                                    // perhaps we are not allowed to use Private Key
                                    // use OS facilities for the encryption with private key
                                    Log.w("TunnelClient", logStr("Could not get private key from cert, try using OS API for signing"), ex);

                                    encodedPK			= null;

                                    confRes = jniVpnConfigureCert (controller, fragment, ikeAuthProtocol, cmb_auth_id, certificateType, encodedCert,
                                            encodedPK,
                                            privateKeyAlgorithm, authAlgo,
                                            ca_chain);

                                    // indicate that we are not using Mocana Signing Library
                                    bUseMocanaSigning = false;
                                }

                            } else {
                                throw new ViaVpnServiceException(String
                                        .format("Unknown authentication type %s", ikeMainAuthType));
                            }

                            // Every auth branch leaves confRes false when its configure call
                            // fails, which aborts here.
                            if (!confRes) throw new ViaVpnServiceException("VPN configure error");

                            final String localId = mViaData.profile.ike.localId;
                            final int peersConfig = mViaData.profile.ike.peersConfig;
                            final String peerId = mViaData.profile.ike.peerId;
                            final String peerIdEncoding = mViaData.profile.ike.peerIdEncoding;

                            final int identityType = mViaData.profile.ike.identityType;

                            //set transform proposals
                            final int transformProposalCount = mViaData.profile.ipsec.transformCount;

                            // Both arrays are sized by transformCount and filled from the
                            // transforms list, so the list must have at least that many entries or
                            // the lookup throws and the attempt ends in ERROR.
                            String[] encAlgoList = new String[transformProposalCount];
                            String[] authAlgoList = new String[transformProposalCount];

                            final int P1LifetimeInSec = mViaData.profile.ipsec.lifetime;
                            final int DHGroup = mViaData.profile.ipsec.dhGroup;

                            for (int i = 0; i < transformProposalCount; i++) {
                                final IpsecTransformSet nextProp = mViaData.profile.ipsec.transforms.get(i);
                                encAlgoList[i] = nextProp.encryption;
                                authAlgoList[i] = nextProp.hash;
                            }

                            final int ikeConfigureStatus = jniVpnIkeConfigure(localId, peersConfig, peerId, peerIdEncoding,
                                    identityType,
                                    encAlgoList, authAlgoList,
                                    P1LifetimeInSec, DHGroup, mViaData.profile.fipsLevel);

                            // The engine returns 0 on success; any other status is logged and
                            // carried in the exception.
                            if (ikeConfigureStatus != 0) {
                                Log.e("TunnelClient", logStr(String.format("VPN IKE configure error ID: %d", ikeConfigureStatus)));
                                throw new ViaVpnServiceException("VPN IKE configure error", ikeConfigureStatus);
                            }

                            // The ToS value goes to the engine only when it is positive.
                            if(mViaData.profile.tos>0){

                                jniSetToS(mViaData.profile.tos);
                            }

                            // A ccMode of 0 in the profile turns the engine's CC setting to level
                            // 1; other ccMode values leave it untouched.
                            if (mViaData.profile.ccMode == 0) {
                                int cc_lvl = 1;
                                Log.i("TunnelClient", logStr(String.format("VIA CC logging set to %d", cc_lvl)));
                                jniVpnConfigureCC(cc_lvl);
                            }

                            // The PPK entry is matched by exact equality with the current
                            // controller's host; the first match wins, and none leaves PPK unset.
                            if ((mViaData.ppkConfig != null) && (mViaData.ppkConfig.ppkControllers != null)) {

                                PpkController appController = null;
                                for (final PpkController ppkCtrl : mViaData.ppkConfig.ppkControllers) {
                                    if (ppkCtrl.controller.equals(mViaData.profile.controllers.get(mViaData.controllerIndex).host)) {
                                        appController = ppkCtrl;
                                        break;
                                    }
                                }

                                if (appController != null) {
                                    jniVpnConfigurePPK_ID(appController.ppkId);
                                    jniVpnConfigurePPK_Value(appController.ppkValue);
                                }
                            }

                            //check OCSP
                            if (mViaData.profile.ocspProfile == null) {

                                // A missing OCSP profile is replaced by default FeatureFlags
                                // stored back into the profile, so later connections reuse it.
                                mViaData.profile.ocspProfile = new FeatureFlags();
                                Log.i("TunnelClient", logStr("allocated ocsp profile"));
                            }

                            //OCSP debug follows the FIPS level
                            if(mViaData.profile.fipsLevel ==0 ) {
                                // debugEnabled is overwritten on every connect: off when the FIPS
                                // level is 0, on for any other level.
                                mViaData.profile.ocspProfile.debugEnabled = false;
                            } else {
                                mViaData.profile.ocspProfile.debugEnabled = true;
                            }

                            jniVpnConfigureOCSP(mViaData.profile.ocspProfile.logEnabled, mViaData.profile.ocspProfile.debugEnabled, mViaData.profile.ocspProfile.traceEnabled);

                            if(mViaData.profile.rdnCount>0){
                                for(int index=0;index<mViaData.profile.rdnCount;index++){
                                    final ServerCredentials server_cred = mViaData.profile.rdnServers.get(index);
                                    // Each null field of a server entry is passed as a null array;
                                    // the rest are encoded with the platform default charset.
                                    jniVpnConfigureRDN(server_cred.ip!=null?server_cred.ip.getBytes():null,
                                            server_cred.username!=null?server_cred.username.getBytes():null,
                                            server_cred.password!=null?server_cred.password.getBytes():null,
                                            server_cred.realm!=null?server_cred.realm.getBytes():null);
                                }
                            }

                            // Drop networks go to the engine only when the feature is enabled and
                            // at least one network is configured.
                            if(mViaData.profile.dropNetworksEnabled && (mViaData.profile.dropNetworkCount>0)){
                                jniVpnSetDropNetworks(mViaData.profile.dropNetworks);
                            }

                            // Both inits must succeed, engine first and then IKE; only then is UDP
                            // drop detection armed.
                            if (!jniVpnInit()) throw new ViaVpnServiceException("VPN initialization error");
                            if (!jniVpnIkeInit()) throw new ViaVpnServiceException("VPN IKE initialization error");

                            startUDPDropDetection();
                        } catch (AppErrorException ex) {
                            // A locked device keeps the stored certificate choice. Otherwise the
                            // current controller's alias and the saved IKE certificates are
                            // cleared, so the next attempt needs a new choice; both paths post the
                            // same ERROR.
                            KeyguardManager myKM = (KeyguardManager) ViaApplication.getInstance().getApplicationContext().getSystemService(KEYGUARD_SERVICE);

                            if (myKM.inKeyguardRestrictedInputMode()) {

                                Log.e("TunnelClient", logStr("device was locked while trying to connect"));
                            } else {
                                mViaData.setCertAlias(mViaData.controllerIndex, "");

                                final ViaPreferences prefs = new ViaPreferences(ViaApplication.getInstance().getApplicationContext());
                                prefs.clearIkeCertificates();
                            }
                            mHandler.sendMessage(Message.obtain(mHandler,
                                    MessageCodes.ERROR,
                                    new ViaVpnServiceException("Error while trying to get certificate from store")));
                            Log.e("TunnelClient",logStr(ex.getMessage()));

                        } catch (Exception ex) {
                            // Exceptions that are not ViaVpnServiceException are wrapped, keeping
                            // only the message, so handleMessage's code check sees a
                            // ViaVpnServiceException.
                            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR,
                                    ex instanceof ViaVpnServiceException ? ex : new ViaVpnServiceException(ex.getMessage())));
                        }
                    }



                }).start();


            } else {
                // Both failure paths call disconnect, which moves the CONNECTING state set above
                // on to DISCONNECTED through the usual shutdown sequence.
                Log.e("TunnelClient", logStr("VIA App was not initialized properly"));
                disconnect();
            }
        }else{
            Log.e("TunnelClient", logStr("VIA VPN plugin library connot be loaded"));
            disconnect();
        }



    }//connect

    /**
     * A non-empty knoxProfileName takes the GenericVpnContext path on a worker thread; other
     * profiles prepare with this service and connect on the calling thread.
     */
    private void handleConnect() {
        Log.i("TunnelClient", logStr("**** handle connect called "));
        if (!mViaData.knoxProfileName.isEmpty()) {
            Log.i("TunnelClient", logStr("using KNOX vpn service to connect "));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mViaData.profile.ike.authType.isCertificate()) {
                            final String alias = mViaData.certAlias;
                            // throws when the app may not access the certificate yet
                            CertificateStore.getInstance().getPrivateKeyHandle(alias);
                            // Reaching this line means the private key handle was available; an
                            // AppErrorException from that probe skips the connect and opens
                            // KNOXCertPermissionActivity instead.
                            Log.i("TunnelClient", logStr("Permission to access cert is available proceed to connect "));
                        }
                        final GenericVpnContext vpnContext = new GenericVpnContext(ViaVpnService.this);
                        vpnContext.setGenericVpnParams(mViaData.knoxProfileName, true);
                        // Preparing with the GenericVpnContext set up with the profile name
                        // instead of this service sends the connection through that context.
                        VpnService.prepare(vpnContext);
                        connect();
                    } catch (AppErrorException ex) {
                        ex.printStackTrace();
                        Log.i("TunnelClient", logStr("Permission to access cert is not available, try to get the permision then initiate connection"));
                        final Intent intent = new Intent();
                        intent.setClass(ViaVpnService.this, KNOXCertPermissionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }).start();
        } else {
            VpnService.prepare(this);
            connect();
        }
    }

    /**
     * Runs on its own thread from onDisconnected. Each call adds one to reconnectCount; once it
     * exceeds the maximum, the controller is marked failed, the next controller is chosen and the
     * count starts again. Example with a maximum of 2: the third call makes the count 3, which
     * triggers the failover.
     */
    private void handleReconnect() {
        if (needReconnect()) {
            if(++mViaData.reconnectCount > mViaData.profile.options.maxReconnectCount){
                AccessibilityUtils.sendAccessibilityAnnouncement("Maximum reconnection attempts reached",ViaVpnService.this.getApplicationContext());
                mViaData.failedControllers.add(mViaData.controllerIndex);
                moveToNextController();
                mViaData.reconnectCount=0;
            }
            // Wait before retrying once every controller has failed
            if (mViaData.failedControllers.size() >= mViaData.profile.controllerCount) {
                // When every controller has failed, it waits five seconds and asks needReconnect
                // again; a no then stops the service without a new attempt.
                AccessibilityUtils.sendAccessibilityAnnouncement("None of the controllers are reachable",
                        ViaVpnService.this.getApplicationContext());
                Log.i("TunnelClient", logStr("Non of the controller are reachable, now wait before retry.."));
                try {
                    Thread.sleep(5000);
                    if (! needReconnect()) {
                        Log.i("TunnelClient", logStr("Reconnect attempts finished stop the service"));
                        ViaVpnService.this.stopSelf();
                        return;
                    }
                } catch (InterruptedException e) {
                    Log.e("TunnelClient", logStr("Error in thread sleep"), e);
                }
            }

            Log.i("TunnelClient", logStr("Try to reconnect..."));

            // The argument true is passed to ApplicationManager to start a new connection; the
            // service then requests its own stop below.
            ApplicationManager.getInstance().startVPNConnection(true);

        }
        Log.i("TunnelClient", logStr("Reconnect attempts finished stop the service"));
        ViaVpnService.this.stopSelf();
    }

    /**
     * A random order picks any controller that is neither current nor failed, when one exists;
     * otherwise, and in a sequential order, the index wraps round with modulo and does not skip
     * failed controllers.
     */
    private void moveToNextController(){
        // The scan ensures the random loop below has some index it can settle on; without one the
        // sequential rule is used instead.
        int nextControllerIndex;
        boolean eligibleExists = false;
        for (int i = 0; i < mViaData.profile.controllerCount; i++) {
            if (i != mViaData.controllerIndex && !mViaData.failedControllers.contains(i)) {
                eligibleExists = true;
            }
        }
        if(mViaData.profile.randomControllerOrder && eligibleExists){
            final Random rand = new Random();
            final int maxController = mViaData.profile.controllerCount;
            nextControllerIndex = rand.nextInt(maxController);
            while ((mViaData.controllerIndex == nextControllerIndex) || mViaData.failedControllers.contains(nextControllerIndex)) {
                nextControllerIndex = rand.nextInt(maxController);
            }

        } else {
            // Example: three controllers, current index 2 gives (2+1)%3 = 0.
            nextControllerIndex = (mViaData.controllerIndex+1)%mViaData.profile.controllerCount;
        }

        Log.i("TunnelClient",logStr(String.format("Setting controller at index %d for reconnect",
                nextControllerIndex)));

        // The choice is kept in the state data and in preferences; the announcement reads the host
        // from UIApplicationStateInfo's profile, not from mViaData.
        mViaData.setControllerIndex(nextControllerIndex);
        AccessibilityUtils.sendAccessibilityAnnouncement("Failing over to controller "
                + UIApplicationStateInfo.getVPNConnectionProfile().controllers.get(nextControllerIndex).host,getApplicationContext());
        new ViaPreferences(this).setController(nextControllerIndex);
    }

    /**
     * Only an answer to a pending prompt is used. Answers are ignored outside CONNECTING or
     * CONNECTED. The credentials are saved only when saving is allowed and the UI supplied them.
     * Otherwise the stored password is cleared.
     */
    private synchronized void ikeXauth(final String user, final String pswd) {
        // The prompt is answered only once: xauthPending is cleared before the state check, so a
        // late answer outside CONNECTING or CONNECTED is lost.
        if (mViaData.xauthPending) {
            mViaData.xauthPending = false;
            if (mViaData.vpnState == VpnState.CONNECTING || mViaData.vpnState == VpnState.CONNECTED) {
                // This tests the username and password already in mViaData, before they are
                // replaced with user and pswd.
                if (mViaData.profile.options.saveCredentials && (mViaData.username != null) && (mViaData.password != null)) {
                    final ViaPreferences prefs = new ViaPreferences(this);
                    mViaData.username = user;
                    mViaData.password = pswd;
                    prefs.setIkeCredentials(user, pswd);
                } else {
                    mViaData.password = null;
                }
                // Both branches send the answer to the engine, whether or not it was saved.
                setVpnCredentials(user, pswd);
            }
        }
    }

    /**
     * Clears the failure flag before sending, so that a new onIkeXauthFailed refers to these
     * credentials. The native call runs on its own thread, and a false result or an exception is
     * posted as ERROR.
     */
    private void setVpnCredentials(final String user, final String pswd) {
        mIkeXauthFailed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!jniVpnSetCredentials(user, pswd)) {
                        throw new ViaVpnServiceException("VPN setting credentials error");
                    }
                } catch (Exception ex) {
                    mHandler.sendMessage(Message.obtain(mHandler,
                            MessageCodes.ERROR, ex));
                }
            }
        }).start();
    }


    /**
     * Guards mInterface with its own lock rather than the service monitor, so the disconnect
     * worker, which does not hold that monitor, can close the tun. With stats, fields 2 and 10 of
     * the interface statistics are added to rxPackets and txPackets, so totals carry over when the
     * tun is rebuilt; unreadable values count as 0.
     */
    private void closeTunInterface(boolean stats) {
        synchronized (mInterfaceSyncObject) {
            if (mInterface != null) {
                if(stats){
                    String[] counters = EnvironmentProvider.getNetStatistics(mViaData.tunInterfaceName);
                    if (counters != null) {
                        mViaData.rxPackets += ViaHelper.parseInt(counters[2], 0);
                        mViaData.txPackets += ViaHelper.parseInt(counters[10], 0);
                    }
                }
                try {
                    mInterface.close();
                }
                catch (Exception ex)
                {
                    Log.e("TunnelClient", logStr("Error closing tun interface"), ex);
                }
                finally
                {
                    // The finally block clears both fields even when close throws, so a second
                    // call finds mInterface null and does nothing.
                    Log.i("TunnelClient", logStr(String.format("%s interface closed", mViaData.tunInterfaceName)));
                    mInterface = null;
                    mViaData.tunInterfaceName = null;
                }
            }
        }
    }

    private static String logStr(final String str) {
        return "[VIA VPN service] " + str;
    }

    /**
     * Proceeds even when not suspended, because onNetworkStateChanged also calls it after a local
     * IP change while connected. The engine's wake-up runs on a worker thread, and the later
     * interface-up callback posts WOKEUP.
     */
    private synchronized void wakeUp() {
        Log.i("TunnelClient", logStr("VPN waking up"));
        if (mViaData.vpnState != VpnState.SUSPENDED) Log.w("TunnelClient", logStr("VPN was not suspended"));
        new Thread(new Runnable() {
            @Override
            public void run() {

                setBestInterfaceIP();

                try {
                    if (!jniVpnWakeUp()) throw new ViaVpnServiceException("VPN waking up error");
                } catch (Exception ex) {

                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, ex));
                }
            }
        }).start();
    }

    /**
     * Resolves the controller host, which may wait on DNS, and tells the engine which local
     * address to use toward it. A non-empty interfaceIp in the state data wins over the address
     * the system would choose. An empty result sends nothing, and a resolution failure is only
     * logged.
     */
    private void setBestInterfaceIP() {
        try {
            final InetAddress addr = InetAddress.getByName( mViaData.profile.controllers.get(mViaData.controllerIndex).host );
            final String destIP = addr.getHostAddress();
            String ifaceIP = "";
            if(!ViaApplication.getInstance().getViaData().interfaceIp.isEmpty()) {
               ifaceIP = ViaApplication.getInstance().getViaData().interfaceIp;
            }else {
                ifaceIP = ViaHelper.getSourceAddress(addr);
            }

            if (!ifaceIP.isEmpty()) {
                Log.i("TunnelClient", logStr(String.format("Setting interface IP to %s and destination ip to %s", ifaceIP, destIP)));
                jniVpnSetBestInterfaceIP(ifaceIP, destIP);
            }
        }
        catch (UnknownHostException ex) {
            Log.e("TunnelClient", logStr("Error in getting source address"));
        }
    }

    /**
     * Needs all four login fields. The flag is set only when online and the task is started, so an
     * offline or incomplete request can be retried by a later intent. The chain goes login, then
     * onLoggedOnController, then config download, then onConfigDownloaded, which calls
     * handleConnect.
     */
    private synchronized void handleDownloadProfileAndConnect() {

        ConnectionState viaData = ViaApplication.getInstance().getViaData();
        if ((viaData.loginServer != null) && (viaData.loginUsername != null) && (viaData.loginPassword != null) && (viaData.loginDomain != null)) {
            // Make sure we are Online

            if (EnvironmentProvider.isOnline(ViaVpnService.this)) {
                Log.i("TunnelClient", logStr("Starting logon controller task"));
                bDownloadingConfiguration = true;
                LoginOnControllerTaskEx getLoginDataTask = new LoginOnControllerTaskEx(1);
                getLoginDataTask.execute(viaData.loginServer, viaData.loginUsername, viaData.loginPassword,viaData.loginDomain);
            } else {
                Log.e("TunnelClient", logStr("Unable to reach VIA server at this time"));
            }

        } else {
            Log.e("TunnelClient", logStr("Bad parameter passed to VIA for config download"));
        }
    }

    /**
     * Each callback calls the base class first; an error clears bDownloadingConfiguration, which
     * ends the chain.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {
        public LoginOnControllerTaskEx(int authType)
        {
            super(ViaVpnService.this);
            this.m_authType = authType;
        }
        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            Log.e("TunnelClient", logStr("**** VIA login failed due to invalid credentials"));
            bDownloadingConfiguration = false;

        }

        @Override
        protected void onResult(Void result) {
            Log.i("TunnelClient", logStr("Login Controller task onResult"));
            super.onResult(result);
            onLoggedOnController();



        }


    }


    /**
     * configUpdateRunning is true from construction until the task reports a result or an error;
     * onConnected starts one with the controller's address.
     */
    private class ViaConfigUpdateTaskEx extends ConfigUpdateTask {
        ConnectionState viaGlobalData;
        public ViaConfigUpdateTaskEx(final Context context)
        {
            super(context);
            viaGlobalData = ViaApplication.getInstance().getViaData();
            viaGlobalData.configUpdateRunning = true;
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);

            viaGlobalData.configUpdateRunning = false;
        }

        @Override
        protected void onResult(Boolean result) {
            super.onResult(result);
            viaGlobalData.configUpdateRunning = false;
        }
    }


    /**
     * Connectivity is checked again before downloading; when offline, the flag is cleared so a
     * later intent can start the whole chain again.
     */
    private void onLoggedOnController() {

        if (EnvironmentProvider.isOnline(this)) {
            Log.i("TunnelClient", logStr("**** Starting Config download task"));

            ViaConfigDownloadTaskEx configDownloadTask = new ViaConfigDownloadTaskEx();
            configDownloadTask.setAuthType(1);
            configDownloadTask.execute(ViaApplication.getInstance().getViaData().loginServer);
        }else {
            Log.e("TunnelClient", logStr("**** VIA login success, but unable to reach VIA server for config download"));
            bDownloadingConfiguration = false;
        }
    }

    /**
     * An error clears bDownloadingConfiguration; a result goes on to onConfigDownloaded, which
     * clears it itself.
     */
    private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
        public ViaConfigDownloadTaskEx()
        {
            super(ViaVpnService.this);
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);
            Log.e("TunnelClient", logStr("**** VIA Config Download failed, check connectivity"));
            bDownloadingConfiguration = false;

        }

        @Override
        protected void onResult(ViaConfig config) {
            super.onResult(config);
            onConfigDownloaded(config);


        }


    }

    /**
     * Persists the four login fields; onConfigDownloaded calls it after it may have set
     * loginPassword to null.
     */
    private void saveLoginData()
    {
        ConnectionState viaData      		= ViaApplication.getInstance().getViaData();
        final ViaPreferences prefs    		= new ViaPreferences(ViaVpnService.this);

        prefs.setLoginCredentials(viaData.loginServer,
                viaData.loginUsername,
                viaData.loginPassword,
                viaData.loginDomain);
    }

    /**
     * Order matters: the password is dropped if saving is off, the login is saved, the old
     * configuration is reset and the new one applied, and the certificate alias is copied to every
     * controller and persisted. The download flag is cleared, and the crypto library is
     * initialized before handleConnect when the FIPS level is non-zero.
     */
    private void onConfigDownloaded(ViaConfig viaConfig)
    {
        Log.i("TunnelClient", logStr("**** VIA Configuration Downloaded "));

        if(!viaConfig.options.saveCredentials){
            //clear saved credentials
            ViaApplication.getInstance().getViaData().loginPassword=null;
        }
        saveLoginData();

        ViaHelper.resetConfiguration(false, false);
        ViaHelper.applyConfig(viaConfig);

        Log.i("TunnelClient", "setting cert alias to: "+ViaApplication.getInstance().getViaData().certAlias);
        Log.i("TunnelClient", "setting cert alias for all the controllers in profile to: "+ViaApplication.getInstance().getViaData().certAlias);
        ViaApplication.getInstance().getViaData().setCertAliasForAllControllers(ViaApplication.getInstance().getViaData().certAlias);
        final ViaPreferences prefs = new ViaPreferences(ViaApplication.getInstance().getApplicationContext());
        prefs.setIkeCertificates(ViaApplication.getInstance().getViaData().ikeCertificates);
        bDownloadingConfiguration = false;
        int temp_fipsLevel = viaConfig.fipsLevel;
        /* Incase mocana library was not initialized before config download we need to initialize with right FIPS level */
        if(temp_fipsLevel != 0) {
            Log.i("TunnelClient",String.format("Initializing crypto library on config download with FIPS = %d.",temp_fipsLevel));
            ViaApplication.getInstance().initMocana(viaConfig.fipsLevel);
        }
        handleConnect();
    }



    /**
     * The engine's result, kept between onIkeResult and onInitInterfaceUp; mtu starts at -1, and
     * appVersion holds the last-logon text.
     */
    private class IkeResult {
        public String address;
        public String[] dnsServers;
        public int mtu = -1;
        public String appVersion;
    }

    /**
     * Values used for Message.what between the engine callbacks and handleMessage; ERROR is the
     * only negative code.
     */
    private final class MessageCodes {
        public static final int REVOKE = 0;
        public static final int CONNECTED = 1;
        public static final int DISCONNECTED = 2;
        public static final int SUSPENDED = 3;
        public static final int WOKEUP = 4;
        public static final int IKE_XAUTH_CRED_REQUEST = 5;
        public static final int DISCONNECT = 6;
        public static final int IKE_XAUTH_SAML_REQUEST = 7;
        public static final int MAX_CONNECTION = 8;
        public static final int ERROR = -1;
    }

    /**
     * Most callbacks run on mHandler's thread; onVpnConnecting and onVpnDisconnecting run on
     * whatever thread calls connect or disconnect, which includes a worker thread on the
     * GenericVpnContext path.
     */
    public interface VpnStateListener {
        void onVpnDisconnecting();
        void onVpnConnecting();
        void onVpnConnected();
        void onVpnDisconnected();
        void onVpnSuspended();
        void onVpnWokeUp();
        void onVpnRevoke();
        void onVpnConnectionError();
        void onXauthRequest(Message msg);
        void onXauthSAMLRequest();
        void onMaxConnection(Message msg);
    }


    /**
     * The system calls onRevoke when VPN permission is taken away; marking the disconnect as
     * manual makes needReconnect refuse to reconnect afterwards.
     */
    @Override
    public void onRevoke() 	{

        Log.i("TunnelClient", logStr("VPN revoke"));

        mViaData.disconnectedManually = true; //disconnecting manually
        mHandler.sendEmptyMessage(MessageCodes.REVOKE);
    }

    /**
     * Records the local IP that onNetworkStateChanged later compares against, resets reconnect
     * bookkeeping and failed controllers, starts the heartbeat and the session timer, and starts a
     * configuration update against the controller's stored address.
     */
    private void onConnected() {

        Log.i("TunnelClient", logStr("VPN connected"));

        String localIp =  EnvironmentProvider.getLocalIpAddress();
        mViaData.localIpAddress = localIp.toString();
        Log.i("TunnelClient", "Interface IP:"+mViaData.localIpAddress);

        mViaData.vpnState = VpnState.CONNECTED;
        mViaData.connectedTime = SystemClock.elapsedRealtime();
        mViaData.xauthPending = false;
        mViaData.disconnectedManually = false;
        mViaData.reconnectOnNetworkUp=false;
        mViaData.sessionTimedOut = false;
        //reset the reconnect counter.
        mViaData.reconnectCount = 0;
        mViaData.failedControllers.clear();
        if (mListener != null) mListener.onVpnConnected();

        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.CONNECTED, "VIA VPN Connected");

        //Start the HetBeat thread
        Log.i("TunnelClient", "Starting heartbeat thread after connection...");
        startHeartBeat();
        startSessionTimeoutHandler();;

        final String controllerIP = mViaData.profile.controllers.get(mViaData.controllerIndex).address;
        new ViaConfigUpdateTaskEx(this).execute(controllerIP);
    }

    /**
     * The SUSPENDED state was already set in onIpsecSuspended; only the heartbeat stops here, and
     * the session timeout keeps running.
     */
    private void onSuspended() 	{

        stopHeartBeat();
        Log.i("TunnelClient", logStr("VPN suspended"));
        if (mListener != null) mListener.onVpnSuspended();
    }

    /**
     * The local IP is refreshed so the next network change is compared with the new address rather
     * than the one from before the suspension.
     */
    private void onWokeUp() {

        Log.i("TunnelClient", logStr("VPN woken up"));

        mViaData.vpnState = VpnState.CONNECTED;
        //Start the HetBeat thread
        Log.i("TunnelClient", "Starting heartbeat thread after resuming session...");
        startHeartBeat();

        String localIp =  EnvironmentProvider.getLocalIpAddress();
        mViaData.localIpAddress = localIp.toString();
        Log.i("TunnelClient", "Interface IP:"+mViaData.localIpAddress);

        if (mListener != null) mListener.onVpnWokeUp();
    }

    private void onXauthRequest(final Message msg) {

        if (mListener != null) mListener.onXauthRequest(msg);
    }

    private void onXauthSAMLRequest() {

        if (mListener != null) mListener.onXauthSAMLRequest();
    }

    private void maxConnection(final Message msg) {
        if (mListener != null) mListener.onMaxConnection(msg);
    }

    /**
     * xauthPending is set before IkeXauthDialog opens, so its answer passes the check in ikeXauth.
     */
    private void startIkeXauthDialog(final String msg) {

        mViaData.xauthPending = true;
        final Intent intent = new Intent(this, IkeXauthDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.cyletra.via.intent.extra.IkeXauthDlgMsg", msg);
        startActivity(intent);
    }

    /**
     * Keeps one heartbeat thread. Every 10 seconds it adds the tun's current receive counter to
     * the stored total; if the sum has not moved since the last round, a heartbeat goes to the
     * controller's stored address and txPackets goes up by one. Example: 120 then 120 sends one;
     * 120 then 130 does not.
     */
    private void startHeartBeat(){
        if(mHeartBeatThread != null){
            Log.w("TunnelClient", "Heartbeat thread is already running...");
            return;
        }
        mHeartBeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String controllerADDR = mViaData.profile.controllers.get(mViaData.controllerIndex).address;
                try {
                    // The loop ends when stopHeartBeat clears the field or interrupts the thread;
                    // an interrupt during sleep ends it through the catch.
                    while (mHeartBeatThread != null && !Thread.currentThread().isInterrupted()) {
                        int rxCount = mViaData.rxPackets;
                        final String[] counters = EnvironmentProvider.getNetStatistics(mViaData.tunInterfaceName);
                        if (counters != null) {
                            rxCount += ViaHelper.parseInt(counters[2], 0);
                        }
                        if(mPacketRecvCountPrev==rxCount) {
                            Log.i("TunnelClient",String.format("prev/curr packet receive count (%d) is same, Sending Heartbeat msg to %s",mPacketRecvCountPrev, controllerADDR));
                            jniVpnSendHeartBeatMsg(controllerADDR);
                            mViaData.txPackets++;
                        }
                        mPacketRecvCountPrev = rxCount;

                        Thread.sleep(HEART_BEAT_FREQ);
                    }
                    Log.i("TunnelClient", "Heartbeat thread ends...");
                } catch (InterruptedException e) {
                    Log.i("TunnelClient", "Heartbeat thread interrupted during sleep " + e.getMessage());
                }
            }
        });
        mHeartBeatThread.start();

    }


    /**
     * Arms a one-shot timer that marks sessionTimedOut, so needReconnect does not reconnect, and
     * disconnects. The profile value is in minutes; example: 480 becomes 28,800,000 ms. With 0 or
     * less the task is built but never posted.
     */
    private void startSessionTimeoutHandler(){
        Log.i("TunnelClient", logStr("starting max session timer , maxsession timeout is: "+
                mViaData.profile.maxSessionTimeout));

        mSessionTimeOutTask = new Runnable() {
            @Override
            public void run() {

                Log.i("TunnelClient",
                        logStr("Disconnecting session due to maxsession timeout : " +
                                mViaData.profile.maxSessionTimeout));
                mViaData.sessionTimedOut = true;
                ApplicationManager.getInstance().addConnectionLog(Status.Error, "Maximum session timeout reached, disconnecting");
                disconnect();

            }
        };
        //check if maxsession timeout is configured
        if(mViaData.profile.maxSessionTimeout > 0){
            mSessionTimeoutHandler.postDelayed(mSessionTimeOutTask, mViaData.profile.maxSessionTimeout * 60L * 1000L);// convert to milisec
        }

    }

    /**
     * Removes only the task currently held in mUDPTimeOutTask.
     */
    private void stopUDPDropDetection() {
        Log.i("TunnelClient", logStr("Stopping UDP timeout handler"));
        mUDPTimeOutHandler.removeCallbacks(mUDPTimeOutTask);
    }

    private void stopSessionTimeoutHandler(){
        Log.i("TunnelClient", logStr("Stopping session timeout handler"));
        mSessionTimeoutHandler.removeCallbacks(mSessionTimeOutTask);
    }

    /**
     * Resetting mPacketRecvCountPrev makes the next heartbeat thread compare against 0 in its
     * first round.
     */
    private void stopHeartBeat(){
        if (mHeartBeatThread != null) {
            mHeartBeatThread.interrupt();
            mHeartBeatThread = null;
        }
        mPacketRecvCountPrev = 0;
    }

    /**
     * Acquires without a timeout, so the lock stays held until releaseWakeLock runs, which happens
     * in onDisconnected.
     */
    void acquireWakeLock(PowerManager.WakeLock lock) {
        if (lock != null && (! lock.isHeld())) lock.acquire();
    }

    void releaseWakeLock(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) lock.release();
    }

    private PowerManager.WakeLock mWakeLock = null;

    private VpnStateListener mListener;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in onCreate; every MessageCodes message is posted here and handled in handleMessage.
     */
    private Handler mHandler;
    /**
     * Written by onIkeResult and read, then cleared, by onInitInterfaceUp, both under the service
     * monitor.
     */
    private IkeResult mIkeResult;
    private boolean mIkeXauthFailed 			= false;
    /**
     * The current tun descriptor; it is replaced in onInitInterfaceUp and closed and cleared only
     * inside closeTunInterface's lock.
     */
    private ParcelFileDescriptor mInterface;
    private final Object mInterfaceSyncObject 	= new Object();
    private ConnectionState mViaData;
    /**
     * True while onInitInterfaceUp waits for the network check it broadcast while suspended.
     */
    private boolean mCheckNetworkOnSuspened 	= false;
    private Thread mHeartBeatThread				= null;
    private final int HEART_BEAT_FREQ 			= (10 * 1000); // 10 sec
    /**
     * Heartbeat's last receive count; it is owned by the heartbeat thread and reset when the
     * heartbeat stops.
     */
    private int mPacketRecvCountPrev			= 0;
    /**
     * Lower bound for an MTU configured in the profile; an engine value is not clamped by it.
     */
    private int mMinMTU = 576;

    /**
     * Both handlers are created with the service and use the looper of the thread that constructs
     * it, so their tasks run there.
     */
    private final Handler mUDPTimeOutHandler = new Handler();
    private Runnable mUDPTimeOutTask = null;

    private final Handler mSessionTimeoutHandler = new Handler();
    private Runnable mSessionTimeOutTask = null;
    //check if need to use mocana signing
    private boolean bUseMocanaSigning			= false;

    /**
     * Set only when the login task starts, and cleared on each error and on a finished download.
     */
    private boolean bDownloadingConfiguration = false;

    //JNI bridge method
    private native int jniVpnConfigureRDN(byte[] rdnip, byte[] rdnuname, byte[] rdnpswd, byte[] rdnrealm);
    private native int jniVpnConfigureOCSP(boolean ocspLoggingEnabled,boolean ocspDebugEnabled,boolean ocspTraceEnabled);
    /**
     * Called in onDisconnected to undo jniSetReference, and only when the application is
     * initialized.
     */
    private native boolean jniResetReference();
    /**
     * Must succeed before any other configure call; connect aborts with disconnect when it returns
     * false.
     */
    private native boolean jniSetReference();
    private native boolean jniVpnHandleTun(int tunFd);
    private native boolean jniVpnInit();
    private native boolean jniVpnSuspend();
    private native boolean jniVpnWakeUp();
    private native boolean jniVpnShutdown();
    private native boolean jniVpnSetCredentials(String user, String pswd);
    private native boolean jniVpnSetBestInterfaceIP(String interfaceIP, String destIP);
    /**
     * pemPrivateKey is null when the key cannot be exported from the store, and signing then goes
     * through custom_sign_len and custom_sign.
     */
    private native boolean jniVpnConfigureCert(String controller,
                                               boolean fragment,
                                               int ikeAuthProtocol,
                                               String cmb_auth_id,
                                               int  certificateType,
                                               byte[] cert,
                                               byte[] pemPrivateKey,
                                               String privatekey_algo,
                                               int authAlgoID,
                                               byte[][] ca_chain);
    private native boolean jniVpnConfigurePsk(String controller,
                                              boolean fragment,
                                              int ikeAuthProtocol,
                                              String cmb_auth_id,
                                              String psk_my_id,
                                              String psk_secret,
                                              boolean psk_is_string);
    private native boolean jniVpnConfigureMschap(String controller,
                                                 boolean fragment,
                                                 int ikeAuthProtocol,
                                                 String cmb_auth_id);
    private native boolean jniVpnConfigureClientLogging(int enableClientLogging);
    private native String jniGetInterfaceName(int tunFd);
    private native boolean jniVpnIkeInit();
    /**
     * Returns 0 on success; connect raises any other value as a ViaVpnServiceException that
     * carries the code.
     */
    private native int jniVpnIkeConfigure(String ikeLocalId,
                                          int peer_s_config,
                                          String ikePeerId,
                                          String ike_peer_id_encoding,
                                          int identity_type,
                                          String[] ipsecTransformEnc,
                                          String[] ipsecTransformHash,
                                          int ipsecTransformLifetime,
                                          int ipsecTransformDHgroup,
                                          int fipsLevel);

    private native boolean jniVpnConfigureCC(int enableCC);
    private native boolean jniVpnSendHeartBeatMsg(String controller);

    private native boolean jniVpnConfigurePPK_ID(String ppkid);

    private native boolean jniVpnConfigurePPK_Value(String ppkvalue);

    private native boolean jniSetToS(int iTos);

    private native boolean jniVpnSetDropNetworks(String dropNetworks);
}
