/*
 * Runs the VPN session as an Android VpnService: it drives a native IKE/IPsec library through the
 * jni methods, builds the tun interface from the IKE result, and reports state changes to
 * registered listeners and, when enabled, by broadcast. Start commands and native callbacks become
 * Message codes posted to mHandler, whose handleMessage runs connect, disconnect, suspend, wake-up
 * and error handling on the main thread, while slow work such as native configuration, shutdown,
 * wake-up and reconnect runs on short-lived threads. Session state lives in the shared ViaData
 * object, guarded by the service monitor and mInterfaceSyncObject. A session goes connect,
 * onIkeResult, onInitInterfaceUp, CONNECTED; a network change can suspend it through
 * onIpsecSuspended and resume it through wakeUp and a second onInitInterfaceUp, and disconnect
 * always ends in onDisconnected, which decides between reconnecting and stopping the service.
 */
package com.cytalia.via.vpn;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.TextUtils;
import android.util.Log;

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.KNOXCertPermissionActivity;
import com.cytalia.via.LoginOnControllerTask;
import com.cytalia.via.NetworkCategory;
import com.cytalia.via.NetworkStateReceiver;
import com.cytalia.via.ViaAppConfiguration;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.ViaMGMTTypes;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.utils.TextFormatUtils;
import com.cytalia.via.config.ConfigDownloadTask;
import com.cytalia.via.config.ConfigUpdateTask;
import com.cytalia.via.config.FeatureFlags;
import com.cytalia.via.config.IkeAuthenticationType;
import com.cytalia.via.config.IpsecTransformSet;
import com.cytalia.via.config.PpkController;
import com.cytalia.via.config.SplitTunnelRoute;
import com.cytalia.via.config.VpnAuthCredentials;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext;
import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;
import model.Status;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;

/**
 * Interacts with VIA VPN plugin library through JNI.
 * Handles all VPN activities, such as connect, disconnect, and suspend/wake up.
 */

public class ViaVpnService extends VpnService
        implements NetworkStateReceiver.NetworkStateListener, Handler.Callback {

    /**
     * IKE error id that onIkeError routes to MAX_CONNECTION instead of ERROR; handleMessage then
     * sets maxSessionsReached so needReconnect can refuse to reconnect.
     */
    public static final int MAX_CONNECTION_ERROR = 0x0000ADED;
    /**
     * Message code of a ViaVpnServiceException on which the ERROR case of handleMessage calls
     * onVpnConnectionError before disconnecting.
     */
    private static final int enERR_CODE_CONFIG_CC_COMPLIANCE_FAILED = -301;
    /**
     * Tag of the partial wake lock created once in onStartCommand.
     */
    private static final String WAKE_LOCK_TAG = "TunnelClient:Lock";
    /**
     * How long a wakeUp may run: mWakeUpTimeoutTask is posted with this delay and removed by
     * finishWakeUp or onDisconnected.
     */
    private static final long WAKE_UP_TIMEOUT_MS = 30000L;
    /**
     * waitForStableInterfaceIP sleeps this long between checks; with INTERFACE_STABLE_MS it needs
     * at least six polls of an unchanged IP, and INTERFACE_SETTLE_MAX_MS caps the wait at about
     * twenty-four polls.
     */
    private static final long INTERFACE_SETTLE_POLL_MS = 250L;
    /**
     * An IP must stay unchanged this long before migration goes ahead, and
     * isAnotherNetworkComingUp must also return false.
     */
    private static final long INTERFACE_STABLE_MS = 1500L;
    /**
     * Upper bound on settling; once reached, the latest observed IP is used whatever the state of
     * other networks.
     */
    private static final long INTERFACE_SETTLE_MAX_MS = 6000L;
    /**
     * Created on the first start command and acquired on each one; released by onDisconnected and
     * onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Created in onCreate with this service as Callback, so Messages go to handleMessage and
     * posted Runnables run on the same main thread, one at a time.
     */
    private Handler mHandler;
    /**
     * Shared session state from ViaApplication, set in onCreate either directly or after
     * initializeApp.
     */
    private ViaData mViaData;
    /**
     * Set by onIkeResult and consumed, then cleared, by onInitInterfaceUp; null means no fresh
     * result is waiting.
     */
    private IkeResult mIkeResult;
    // The UI (ApplicationManager), the management and the profiler services each register here;
    // mListener, null until one has, hands every state change on to all of them.
    private final java.util.Set<VpnStateListener> mListeners = new java.util.concurrent.CopyOnWriteArraySet<>();
    private VpnStateListener mListener;
    /**
     * Dynamic proxy that implements VpnStateListener by calling the same method with the same
     * arguments on each registered listener in turn.
     */
    private final VpnStateListener mAllListeners = (VpnStateListener) java.lang.reflect.Proxy.newProxyInstance(
            VpnStateListener.class.getClassLoader(), new Class<?>[] {VpnStateListener.class}, (proxy, method, args) -> {
                for (VpnStateListener listener : mListeners) {
                    try {
                        method.invoke(listener, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // An exception from one listener is unwrapped and rethrown, so listeners
                        // after it in the set miss that event.
                        throw e.getCause();
                    }
                }
                // Every VpnStateListener method returns void, so null is a valid result.
                return null;
            });
    /**
     * Handed out by onBind when the VpnService base class has no binder for the intent.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by onIkeXauthFailed and cleared by setVpnCredentials; while set,
     * onIkeXauthCredentialsRequest no longer replays stored credentials and asks the user instead.
     */
    private boolean mIkeXauthFailed = false;
    /**
     * The current tun descriptor; replaced in onInitInterfaceUp and closed and nulled in
     * closeTunInterface.
     */
    private ParcelFileDescriptor mInterface;
    /**
     * Lock held by closeTunInterface while it reads counters and closes mInterface.
     */
    private final Object mInterfaceSyncObject = new Object();
    /**
     * Set by onInitInterfaceUp when a suspended session has no tun yet; the next
     * onNetworkStateChanged then retries onInitInterfaceUp instead of checking for migration.
     */
    private boolean mCheckNetworkOnSuspened = false;
    /**
     * True from the start of a wakeUp until finishWakeUp or onDisconnected; a second wakeUp
     * meanwhile is queued or dropped.
     */
    private volatile boolean mWakeUpInProgress = false;
    /**
     * At most one queued migration target; a later change overwrites it, so finishWakeUp migrates
     * only to the newest IP.
     */
    private volatile String mPendingWakeUpIP = null;
    /**
     * Tells the wake-up thread whether the native side started a migration, which then finishes
     * through onInitInterfaceUp and onWokeUp, or whether it must release the guard itself.
     */
    private volatile boolean mNativeMigrationStarted = false;
    /**
     * Lets only one thread at a time run waitForStableInterfaceIP; others return at once and the
     * running loop picks up newer IPs through its own polling.
     */
    private volatile boolean mInterfaceSettleInProgress = false;
    /**
     * Ends the session through an ERROR message if the wake-up guard is still set when it runs;
     * the queued IP is dropped first so no further migration starts from it.
     */
    private final Runnable mWakeUpTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!mWakeUpInProgress)
                return;
            Log.w("TunnelClient", logStr("MOBIKE migration did not complete within " + WAKE_UP_TIMEOUT_MS + "ms, aborting session"));
            mPendingWakeUpIP = null;
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, new ViaVpnServiceException("MOBIKE migration timed out")));
        }
    };
    /**
     * Starts the heartbeat loop, one pass every HEART_BEAT_FREQ ms; a second call while a thread
     * exists only logs. onConnected and onWokeUp start it, onSuspended and onDisconnected stop it.
     */
    private void startHeartBeat() {
        if (mHeartBeatThread != null) {
            Log.w("TunnelClient","Heartbeat thread is already running...");
            return;
        }
        mHeartBeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The target is the controller's internalIp, read once when the thread starts; a
                // controller change later is not seen by a running loop.
                String primaryController = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).internalIp;
                try {
                    // stopHeartBeat both nulls the field and interrupts, so the loop ends either
                    // at this check or through InterruptedException out of sleep.
                    while ((mHeartBeatThread != null) && !Thread.currentThread().isInterrupted()) {
                        // Counts packets received over the whole session: packetsIn holds what
                        // closeTunInterface accumulated from earlier tun interfaces, and the live
                        // interface's count is added. Example: 300 from a closed interface plus 45
                        // now gives 345.
                        int migratedCount = mViaData.packetsIn;
                        String[] netStats= EnvironmentProvider.getNetStatistics(mViaData.connectionId);
                        if(netStats != null) {
                            int currentCount = ViaHelper.parseInt(netStats[2],0);// receive count
                            migratedCount += currentCount; // including the migrated packet count from prev interfaces
                        }

                        //if we the same number of packet received then send heartbeat msg, if we have received then we are good.
                        if (mPacketRecvCountPrev == migratedCount) {
                            Log.i("TunnelClient", String.format("prev/curr packet receive count (%d) is same, Sending Heartbeat msg to %s",mPacketRecvCountPrev,primaryController));
                            // No packet arrived during the last interval, so a heartbeat goes out.
                            // Example: 345 then 345 again triggers one, 345 then 350 does not; a
                            // first pass with nothing received also sends one, since the previous
                            // count starts at zero.
                            jniVpnSendHeartBeatMsg(primaryController);
                            // Heartbeats are counted in the session's outgoing packet total.
                            mViaData.packetsOut++;
                        }
                        mPacketRecvCountPrev = migratedCount;
                        Thread.sleep(HEART_BEAT_FREQ); // sleep for HEART_BEAT_FREQ ms
                    }
                    Log.i("TunnelClient","Heartbeat thread ends...");
                } catch (InterruptedException e) {
                    Log.i("TunnelClient","Heartbeat thread interrupted during sleep "+e.getMessage());
                }
            }
        });
        mHeartBeatThread.start();
    }
    
    /**
     * Resetting the previous count to zero means the next loop compares its first reading against
     * zero.
     */
    private void stopHeartBeat() {
        if (mHeartBeatThread != null) {
            mHeartBeatThread.interrupt();
            mHeartBeatThread = null;
        }
        mPacketRecvCountPrev = 0;
    }
    
    private Thread mHeartBeatThread = null;
    private final int HEART_BEAT_FREQ = 10000;
    private int mPacketRecvCountPrev =0;
    
    // Minimum MTU used for the VPN adapter
    private int mMinMTU = 576;

    /**
     * Both handlers are made while the service object is constructed on the main thread, so timers
     * posted from worker threads still fire on the main looper.
     */
    private final Handler mUDPTimeOutHandler = new Handler();
    private Runnable mUDPTimeOutTask = null;

    private final Handler mSessionTimeoutHandler = new Handler();
    private Runnable mSessionTimeOutTask = null;

    /**
     * True when the private key bytes were handed to jniVpnConfigureCert; custom_sign and
     * custom_sign_len then return null and 0. False means signing goes through those methods with
     * the platform key.
     */
    private boolean bUseMocanaSigning = false;
    /**
     * Set while the login and config download chain runs so onStartCommand skips a second
     * DOWNLOAD_PROFILE_AND_CONNECT_VPN; cleared on a login or download error, when offline after
     * login, or when the config arrives.
     */
    private boolean bDownloadingConfiguration = false;
    /**
     * Parses application white list and adds it to vpn builder
     */

    private void ApplyAppWhiteList(Builder aBuilder) {
        // Comma-separated package names. Once any allowed app is added, only listed apps use the
        // VPN. An unknown package is skipped; the names after it are still added.
        String filterOutApps = ViaAppConfiguration.getInstance().GetValueForKey("vpn_whitelist_apps");
        // StringTokenizer skips empty tokens, so ",a,,b" yields a and b; spaces are not trimmed
        // and stay part of the package name, which then fails the lookup and is skipped.
        if (filterOutApps != null && !filterOutApps.isEmpty()) {
            StringTokenizer permitedAppList = new StringTokenizer(filterOutApps, ",");
            while (permitedAppList.hasMoreTokens()) {
                String packageName = permitedAppList.nextToken();
                try {
                    aBuilder.addAllowedApplication(packageName);
                    Log.i("TunnelClient","Whitelisting app name: " + packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds a protected socket descriptor to the non-VPN network that owns
     * the current interface IP.
     */
    private void bindSocketToInterfaceNetwork(int fd) {
        // Called from protect_socket after protect: it binds the socket to the first non-VPN
        // network whose link addresses include interfaceIP, the address chosen by
        // setBestInterfaceIP or set by wakeUp.
        final String localIp = mViaData.interfaceIP;
        // "unknown" is what wakeUp stores when it had no IP to migrate to.
        if (localIp == null || localIp.isEmpty() || "unknown".equals(localIp)) {
            return; // nothing to bind to; default routing (protect()) still applies
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // Skip VPN networks.
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    continue;
                }
                LinkProperties lp = cm.getLinkProperties(net);
                // networkOwnsAddress compares address text as produced by getHostAddress, so
                // localIp must be in that same form to match.
                if (lp == null || !networkOwnsAddress(lp, localIp)) {
                    continue;
                }
                // fromFd() duplicates the descriptor; closing it leaves the caller's fd open.
                try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd)) {
                    net.bindSocket(pfd.getFileDescriptor());
                }
                Log.i("TunnelClient", logStr(String.format(
                        "Bound socket fd %d to %s (%s)",
                        fd, lp.getInterfaceName(), localIp)));
                // Binding stops at the first matching network.
                return;
            }
            Log.w("TunnelClient", logStr(
                    "No network owns interface IP " + localIp + ", socket fd "
                    + fd + " not bound"));
        } catch (Exception e) {
            Log.w("TunnelClient", logStr(
                    "Unable to bind socket fd " + fd + " to its network"), e);
        }
    }

    private void broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE state , String message) {
        if(ViaApplication.getInstance().getViaData().broadcastVpnState) {
            // Sent only when broadcastVpnState is set. The setAction call below replaces the
            // constructor action, so receivers match com.cytalia.via.VIA_STATE.
            Intent intent = new Intent("MyCustomIntent");
            //put whatever data you want to send, if any
            Bundle bundle = new Bundle();
            // Receivers read the enum from the vpn_state extra and the text from stateMSG.
            bundle.putSerializable("vpn_state",state);
            intent.putExtras(bundle);
            intent.putExtra("stateMSG", message);
            //send broadcast
            intent.setAction("com.cytalia.via.VIA_STATE");
            sendBroadcast(intent);
        }
    }

    /**
     * Runs on a worker thread from onNetworkStateChanged. The address toward the controller
     * replaces the enumerated one when found; a changed IP, or a session still suspended, starts
     * settling and then a wake-up.
     */
    private void checkUnderlyingInterfaceChange(String currentIp) {
        final String underlyingIP = getUnderlyingInterfaceIP();
        if (null != underlyingIP) {
            currentIp = underlyingIP;
        }
        // is there any change in the current interface IP...
        if ((currentIp.compareTo(mViaData.interfaceIP) != 0) ||
                (mViaData.vpnState == VpnState.SUSPENDED)) {
            // The flag is tested and set under the service monitor, so only one settling loop
            // runs; a concurrent caller returns and leaves the change to that loop.
            synchronized (this) {
                if (mInterfaceSettleInProgress) {
                    return;
                }
                mInterfaceSettleInProgress = true;
            }
            try {
                // May sleep up to INTERFACE_SETTLE_MAX_MS; the finally clears the flag even if the
                // wait throws.
                currentIp = waitForStableInterfaceIP(currentIp);
            } finally {
                mInterfaceSettleInProgress = false;
            }
            // Checked again after the wait because disconnect may have run during it.
            if (mViaData.vpnState == VpnState.DISCONNECTING || mViaData.vpnState == VpnState.DISCONNECTED) {
                //if user intentionally/unintentionally disconnected the VPN , then do not initiate wakeup
                Log.i("TunnelClient", logStr("VPN is " + mViaData.vpnState + ", skipping migration to " + currentIp));
                return;
            }
            // The test is repeated with the settled IP: if it moved back to the old address while
            // the session stayed connected, no wake-up happens.
            if ((currentIp.compareTo(mViaData.interfaceIP) != 0) ||
                    (mViaData.vpnState == VpnState.SUSPENDED)) {
                Log.i("TunnelClient", logStr("Calling wakeup Network Interface changed from :  "
                        + mViaData.interfaceIP + " to " + currentIp + " vpn state " +  mViaData.vpnState));
                wakeUp(currentIp);
            }
        }
    }

    /**
     * Closes tun interface.
     */
    private void closeTunInterface(boolean adjustCounters) {
        // onIpsecSuspended and onInitInterfaceUp pass true to add the closing interface's packet
        // counts to the session totals; disconnect passes false. Nothing happens when no interface
        // is open.
        synchronized (mInterfaceSyncObject) {
            if (mInterface != null) {
                if (adjustCounters) {
                    // Statistics are read before closing because connectionId, which names the
                    // interface, is cleared afterwards.
                    String[] netStats= EnvironmentProvider.getNetStatistics(mViaData.connectionId);
                    if(netStats != null) {
                        //Accumulate transfers for future interfaces use the receive pkt count for the heart beat logic
                        mViaData.packetsIn += ViaHelper.parseInt(netStats[2], 0); // accumulate in packets
                        mViaData.packetsOut += ViaHelper.parseInt(netStats[10], 0); // accumulate out packets
                    }
                }
                try {
                    mInterface.close();
                } catch (Exception e) {
                    Log.e("TunnelClient", logStr("Error closing tun interface"), e);
                } finally {
                    Log.i("TunnelClient", logStr(String.format("%s interface closed", mViaData.connectionId)));
                    // Cleared in finally so a failed close still leaves no stale descriptor or
                    // interface name.
                    mInterface = null;
                    mViaData.connectionId = null;
                }
            }
        }
    }

    /**
     * Connects VPN.
     */
    synchronized private void connect() {
        // Runs only from DISCONNECTED, so a repeated connect request during a session only logs.
        if (mViaData.vpnState != VpnState.DISCONNECTED) {
            Log.i("TunnelClient", logStr("connect failed invalid state, VIA  is " + mViaData.vpnState));
            return;
        }
        Log.i("TunnelClient", logStr("VPN connecting..."));
        // State and notice come first; the failure paths below call disconnect, which does nothing
        // unless the state is other than DISCONNECTED or DISCONNECTING.
        mViaData.vpnState = VpnState.CONNECTING;

        if (mListener != null) {
            mListener.onVpnConnecting();
        }

        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.CONNECTING , "VIA VPN Connecting");

        // Registered here and unregistered in disconnect, so network changes reach
        // onNetworkStateChanged only during a session.
        NetworkStateReceiver.registerListener(this);

        if (ViaApplication.getInstance().isInited() != true) {
            Log.e("TunnelClient", logStr("VIA VPN plugin library connot be loaded"));
            disconnect();
            return;
        }

        if (ViaApplication.getInstance().getViaData().forceInitMocana) {
            Log.i("TunnelClient", logStr(String.format("Forcing init mocana with fips mode = %d : ",
                    ViaApplication.getInstance().getViaData().viaConfig.fipsMode)));
            ViaApplication.getInstance().initMocana(ViaApplication.getInstance().getViaData().viaConfig.fipsMode);
            // The forced init is one-shot: the flag is cleared after use.
            ViaApplication.getInstance().getViaData().forceInitMocana = false;
        }

        // Must succeed before any native configuration; onDisconnected undoes it with
        // jniResetReference.
        if (jniSetReference() != true) {
            Log.e("TunnelClient", logStr("VIA App was not initialized properly"));
            disconnect();
            return;
        }

        // Native configuration runs on its own thread, partly because setBestInterfaceIP does a
        // blocking DNS lookup. Every failure reaches handleMessage as an ERROR message, which
        // disconnects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mViaData.viaConfig != null) {
                        if (!mViaData.viaConfig.vpnOptions.clientLogging) {
                            Log.i("TunnelClient", logStr(String.format("VIA Client logging set to %d", 0)));
                            jniVpnConfigureClientLogging(0);
                        }
                    }
                    // The controller comes from selectedProfile and the auth profile from
                    // getProfileIndex; a negative index aborts the attempt.
                    final IkeAuthenticationType authType = mViaData.viaConfig.ikeSettings.authType;
                    final String controller = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname;
                    final boolean isCC = mViaData.viaConfig.ccLogEnable != 0;
                    final int dhgroup = mViaData.viaConfig.ikeSettings.priority;
                    int iked = mViaData.getProfileIndex(mViaData.selectedProfile);
                    if (iked < 0) {
                        throw new ViaVpnServiceException("VPN ike authentication profile not selected");
                    }

                    // Set before the auth setup so the native side and interfaceIP already hold
                    // the source address when IKE starts.
                    setBestInterfaceIP();

                    String domain = mViaData.viaConfig.authProfiles.get(iked).name;
                    boolean configResult = false;

                    // Exactly one branch configures authentication; PSK and certificate return the
                    // native result directly, MSCHAPv2 also throws if the credentials call fails.
                    if (IkeAuthenticationType.PRE_SHARED == authType) {
                        final String pskIdentity = mViaData.viaConfig.ikeSettings.pskEncrypted;
                        final String pskSecret = mViaData.viaConfig.ikeSettings.akPskEncrypted;
                        final boolean suppress = mViaData.viaConfig.ikeSettings.pskIsHex;
                        configResult = ViaVpnService.this.jniVpnConfigurePsk(controller, isCC, dhgroup, domain, pskIdentity, pskSecret, suppress);
                    } else if (IkeAuthenticationType.EAP_MSCHAPv2 == authType) {
                        configResult = ViaVpnService.this.jniVpnConfigureMschap(controller, isCC, dhgroup, domain);
                        if (configResult == true) {
                            //If portal has already sent the new credentials set them via JNI
                            if (!ViaApplication.getInstance().getViaData().presetUsername.isEmpty() && !ViaApplication.getInstance().getViaData().presetPassword.isEmpty()) {
                                // Credentials pushed by the portal, both non-empty, take priority
                                // over those stored for IKE.
                                if (ViaVpnService.this.jniVpnSetCredentials(ViaApplication.getInstance().getViaData().presetUsername, ViaApplication.getInstance().getViaData().presetPassword) != true) {
                                    throw new ViaVpnServiceException("VPN setting credentials error");
                                }
                            } else {
                                if (ViaVpnService.this.jniVpnSetCredentials(mViaData.ikeUsername, mViaData.ikePassword) != true) {
                                    throw new ViaVpnServiceException("VPN setting credentials error");
                                }
                            }
                        }
                    } else if (authType.isCertificateBased()) {
                        String alias;
                        final CertificateStore store = CertificateStore.getInstance();
                        byte[] cert;
                        byte[] key;
                        byte[][] ca;
                        // A preset alias applies to every controller; otherwise the alias stored
                        // for the selected controller is used.
                        if (!ViaApplication.getInstance().getViaData().presetCertAlias.isEmpty()) {
                            alias = ViaApplication.getInstance().getViaData().presetCertAlias;
                        } else {
                            alias = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
                        }
                        int group = authType.getAuthGroup();
                        try {
                            // An IllegalStateException from the store leaves cert null, and
                            // configuration continues without certificate bytes.
                            cert = store.getCertificateEncoded(alias);
                        } catch (IllegalStateException se) {
                            //Catch java.lang.IllegalStateException and return null.
                            Log.e("TunnelClient", "Failed to get encoded certificate. Exception caught - " + se.getMessage());
                            se.printStackTrace();
                            cert = null;
                        }

                        ca = store.getCaChain(alias);
                        //get cert username from subject alt Name
                        String subjectAltUpn = store.getSubjectAltNameUpn(alias);
                        String certUsername = null;
                        // The user name is the subject alternative name UPN when present, else the
                        // subject common name.
                        if (subjectAltUpn != null && !subjectAltUpn.isEmpty()) {
                            certUsername = subjectAltUpn;
                        } else {
                            //get subject common name
                            certUsername = store.getCommonName(alias);
                        }
                        Log.i("TunnelClient", "Cert username: " + TextFormatUtils.maskString(certUsername,null));
                        int keyStrength = store.getKeyStrength(alias);
                        // If the key can be exported its bytes go to the native side and
                        // bUseMocanaSigning is set; if reading it throws, a null key is passed and
                        // signing later goes through custom_sign with the platform key.
                        try {
                            //get private key
                            key = store.getPrivateKeyEncoded(alias);
                            //call native method
                            configResult = ViaVpnService.this.jniVpnConfigureCert(controller, isCC, dhgroup, domain, group, cert, key, certUsername,keyStrength,ca);
                            bUseMocanaSigning = true;
                        } catch (Exception e) {
                            Log.w("TunnelClient",logStr("Could not get private key from cert, try using OS API for signing"),e);
                            //use callback:
                            configResult = ViaVpnService.this.jniVpnConfigureCert(controller, isCC, dhgroup, domain, group, cert, null, certUsername,keyStrength,ca);
                            bUseMocanaSigning = false;
                        }
                    } else {
                        throw new ViaVpnServiceException(String.format("Unknown authentication type %s", authType));
                    }

                    // configResult must be true whichever branch ran; otherwise the attempt ends
                    // with an ERROR.
                    if (configResult != true) {
                        throw new ViaVpnServiceException("VPN configure error");
                    }


                    final String localIdVal = mViaData.viaConfig.ikeSettings.encryption;
                    final int localIdType = mViaData.viaConfig.ikeSettings.keyLength;
                    final String remoteIdVal = mViaData.viaConfig.ikeSettings.hashAlgorithm;
                    final String remoteIdType = mViaData.viaConfig.ikeSettings.dhGroup;
                    final int lifetime = mViaData.viaConfig.ikeSettings.lifetime;
                    final int algNum = mViaData.viaConfig.ipsecParams.numberTransforms;
                    // Example: numberTransforms 2 fills encAlgs and authAlgs with the encryption
                    // and hash of transform sets 0 and 1, in that order.
                    final String[] encAlgs = new String[algNum];
                    final String[] authAlgs = new String[algNum];
                    final int seconds = mViaData.viaConfig.ipsecParams.lifeTime;
                    final int kbytes = mViaData.viaConfig.ipsecParams.groupType;
                    // Reads the first numberTransforms entries, so transformSets must hold at least
                    // that many.
                    for (int i = 0; i < algNum; ++i) {
                        IpsecTransformSet transformSet = mViaData.viaConfig.ipsecParams.transformSets.get(i);
                        encAlgs[i] = transformSet.encryption;
                        authAlgs[i] = transformSet.hash;
                    }

                    // A non-zero result is an IKE error id; it travels in the exception so
                    // handleMessage can test it against the compliance code.
                    final int ikeResult = ViaVpnService.this.jniVpnIkeConfigure(localIdVal, localIdType, remoteIdVal, remoteIdType, lifetime,
                            encAlgs, authAlgs, seconds, kbytes,mViaData.viaConfig.fipsMode);
                    if (ikeResult != 0) {
                        Log.e("TunnelClient", logStr(String.format("VPN IKE configure error ID: %d", ikeResult)));
                        throw new ViaVpnServiceException("VPN IKE configure error", ikeResult);
                    }

                    // ToS is sent only when positive; zero or less leaves the native default.
                    if (mViaData.viaConfig.tos > 0) {
                        ViaVpnService.this.jniSetToS(mViaData.viaConfig.tos);
                    }

                    if (mViaData.viaConfig.ccLogEnable == 0) {
                        Log.i("TunnelClient", logStr(String.format("VIA CC logging set to %d", 1)));
                        ViaVpnService.this.jniVpnConfigureCC(1);
                    }

                    //PPK configuration
                    if (mViaData.config != null) {
                        // The PPK entry is chosen by matching controllerName to the selected
                        // controller's hostname; with no match, nothing is sent.
                        if (mViaData.config.controllers != null) {
                            PpkController ppkConfiguration = null;
                            String curController = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname;
                            for (PpkController ppkControllerList : mViaData.config.controllers) {
                                if ((ppkControllerList.controllerName.equals(curController))) {
                                    ppkConfiguration = ppkControllerList;
                                    break;
                                }
                            }

                            if (ppkConfiguration != null) {
                                ViaVpnService.this.jniVpnConfigurePPK_ID(ppkConfiguration.ppkId);
                                ViaVpnService.this.jniVpnConfigurePPK_Value(ppkConfiguration.ppkValue);
                            }
                        }
                    }

                    // featureFlags may be absent from the profile; a default object is created so
                    // the flags below can be read.
                    if (mViaData.viaConfig.featureFlags == null) {
                        mViaData.viaConfig.featureFlags = new FeatureFlags();
                        Log.i("TunnelClient", logStr("allocated ocsp profile"));
                    }
                    // enableTunnelAll follows the FIPS mode (fipsMode) only; any value in the profile is
                    // overwritten here.
                    if (mViaData.viaConfig.fipsMode == 0) {
                        mViaData.viaConfig.featureFlags.enableTunnelAll = false;
                    } else {
                        mViaData.viaConfig.featureFlags.enableTunnelAll = true;
                    }
                    //Set feature flags
                    ViaVpnService.this.jniVpnConfigureOCSP(mViaData.viaConfig.featureFlags.enableSplitTunnel, mViaData.viaConfig.featureFlags.enableTunnelAll, mViaData.viaConfig.featureFlags.enableKeepAlive);


                    // rdns must hold at least rdnCount entries. Null fields reach the native
                    // side as null arrays.
                    if (mViaData.viaConfig.rdnCount > 0) {
                        // Each RDN entry goes out in its own native call, its fields as UTF-8
                        // bytes.
                        for (int i = 0; i < mViaData.viaConfig.rdnCount; i++) {
                            VpnAuthCredentials rdnProposal = mViaData.viaConfig.rdns.get(i);
                            byte[] rdn_username = null;
                            byte[] rdn_pauth = null;
                            byte[] rdn_cpath = null;
                            byte[] rdn_spath = null;
                            if (rdnProposal.commonName != null) {
                                rdn_username = rdnProposal.commonName.getBytes(StandardCharsets.UTF_8);
                            }
                            if (rdnProposal.organization != null) {
                                rdn_pauth = rdnProposal.organization.getBytes(StandardCharsets.UTF_8);
                            }
                            if (rdnProposal.organizationalUnit != null) {
                                rdn_cpath = rdnProposal.organizationalUnit.getBytes(StandardCharsets.UTF_8);
                            }
                            if (rdnProposal.country != null) {
                                rdn_spath = rdnProposal.country.getBytes(StandardCharsets.UTF_8);
                            }

                            ViaVpnService.this.jniVpnConfigureRDN(rdn_username, rdn_pauth, rdn_cpath, rdn_spath);
                        }
                    }

                    // Network Access Restrictions
                    if (mViaData.viaConfig.dstTrafficBlockEnabled) {
                        // Both the enable flag and a positive selector count are needed before the
                        // drop list is handed over.
                        if (0 < mViaData.viaConfig.dstTrafficBlockSelectorCount) {
                            ViaVpnService.this.jniVpnSetDropNetworks(mViaData.viaConfig.dstTrafficBlock);
                        }
                    }

                    // jniVpnInit must succeed before jniVpnIkeInit runs; either failure throws and
                    // becomes an ERROR message.
                    if (ViaVpnService.this.jniVpnInit() != true) {
                        throw new ViaVpnServiceException("VPN initialization error");
                    }
                    if (ViaVpnService.this.jniVpnIkeInit() != true) {
                        throw new ViaVpnServiceException("VPN IKE initialization error");
                    }

                    // The five-second UDP drop timer starts only after IKE init returned;
                    // cancel_fallback keeps it from disconnecting.
                    startUDPDropDetection();
                }
                catch (CertInstallException cie) {
                    // On a locked device the stored alias and certificates are kept; otherwise
                    // both are cleared. Either way an ERROR message ends the attempt.
                    if (((KeyguardManager)ViaApplication.getInstance().getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                        Log.e("TunnelClient", logStr("device was locked while trying to connect"));
                    } else {
                        mViaData.setIkeCertificateAlias(mViaData.selectedProfile, "");
                        ViaPreferences preferences = new ViaPreferences(ViaApplication.getInstance().getApplicationContext());
                        preferences.clearIkeCertificates();
                    }
                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, new ViaVpnServiceException("Error while trying to get certificate from store")));
                    Log.e("TunnelClient", logStr(cie.getMessage()));
                    return;
                } catch (Exception e) {
                    // A ViaVpnServiceException is passed on unchanged so its message code
                    // survives; any other exception is wrapped with its message only.
                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR,
                            e instanceof ViaVpnServiceException ? e : new ViaVpnServiceException(e.getMessage())));
                }
            }
        }).start();
    }

    /**
     * Disconnects VPN.
     */
    synchronized private void disconnect() {
        // A second call while DISCONNECTING or after DISCONNECTED only logs. Callers include
        // handleMessage, onDestroy, the session and UDP timers and onNetworkStateChanged.
        if ((mViaData.vpnState == VpnState.DISCONNECTING) || (mViaData.vpnState == VpnState.DISCONNECTED)) {
            Log.w("TunnelClient", logStr("VPN already disconnected/disconecting"));
            return;
        }
        Log.i("TunnelClient", logStr("VPN disconnecting..."));
        // Unregistering first keeps network changes from starting a wake-up while the session
        // winds down.
        NetworkStateReceiver.unregisterListener(this);
        mViaData.vpnState = VpnState.DISCONNECTING;

        if (mListener != null) {
            mListener.onVpnDisconnecting();
        }
        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.DISCONNECTING , "VIA VPN Disconnecting");
        // jniVpnShutdown runs on a worker; the finally always closes the tun and posts
        // DISCONNECTED, so onDisconnected follows even when shutdown fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ViaVpnService.this.jniVpnShutdown() != true) {
                        throw new ViaVpnServiceException("VPN finalization error");
                    }
                } catch (Exception e) {
                    Log.e("TunnelClient", logStr("VPN error"), e);
                } finally {
                    // Closed without adding this interface's packet counts to the session totals.
                    closeTunInterface(false);
                    mHandler.sendEmptyMessage(MessageCodes.DISCONNECTED);
                }
            }
        }).start();
    }

    /**
     * Initialises the tun interface
     */
    private ParcelFileDescriptor establishTunInterface(IkeResult ikeResult) throws UnknownHostException {
        {
            // Builds the tun from the IKE result and the profile: session name, MTU, address,
            // routes, DNS servers, search domains and the app allow list. establish returns the
            // descriptor, or null when the app lacks VPN consent.
            Builder builder = new Builder();

        builder.setConfigureIntent(ViaHelper.createConfigureIntent(ViaVpnService.this));

            // A non-empty knoxProfileName marks a KNOX session and becomes the session name.
            if (mViaData.knoxProfileName.isEmpty()) {
                builder.setSession(mViaData.viaConfig.name);
            } else {
                builder.setSession(mViaData.knoxProfileName);
            }

            // The profile MTU can only lower the IKE MTU and is floored at mMinMTU. Example with
            // IKE 1400: profile 1300 gives 1300, 500 gives 576, 0 or 1500 keep 1400.
            int mtu = ikeResult.mtu;
            int configured_mtu = mViaData.viaConfig.mtu;
            if(configured_mtu != 0 && configured_mtu < mtu) {
                if(configured_mtu < mMinMTU) {
                    mtu = mMinMTU;
                    Log.i("TunnelClient", logStr(String.format("MTU configured in connection profile is less then the minimum allowed MTU, setting MTU to Minimum MTU : (%d)", mMinMTU)));
                } else {
                    mtu = configured_mtu;
                }
            }
            Log.i("TunnelClient", logStr(String.format("Setting VPN adapter's MTU to : (%d) ,  MTU configured in profile is : (%d)", mtu ,configured_mtu)));

            builder.setMtu(mtu);
            // The address comes from IKE, the prefix length from the profile.
            builder.addAddress(ikeResult.address, mViaData.viaConfig.clientPrefixLength);

            // cc is the controller's resolved address and ccHost its internalIp; when they differ,
            // internalIp gets a /32 route into the tunnel, and the heartbeat is sent there.
            final String cc = ViaHelper.resolveHostAddress(mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname);
            final String ccHost = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).internalIp;
            // The controller address as an int, used below to test which split route contains it.
            final int ccValue = ViaHelper.addressToInt(cc);
            if (!cc.equals(ccHost)) {
                if (mViaData.routingEnabled) {
                    builder.addRoute(ccHost, 32);
                }
            }

            // Without routingEnabled no route is added at all, in split or full mode.
            if (mViaData.viaConfig.vpnOptions.splitTunneling) {
                if (mViaData.routingEnabled) {
                    if (null != mViaData.viaConfig.splitTunnels) {
                        for (SplitTunnelRoute route : mViaData.viaConfig.splitTunnels) {
                            // A controller value of -1 skips the containment test and each route
                            // is added as given.
                            if (ccValue != -1){
                                final int intAddress = ViaHelper.addressToInt(ViaHelper.resolveHostAddress(route.address));
                                // Mask for the route's prefix. Example: prefix 24 gives -1 << 8,
                                // which is 255.255.255.0.
                                final int intMask = -1 << (32 - route.prefixLength);
                                // True when the controller lies inside this subnet, so routing the
                                // whole subnet would also route the controller's own address into
                                // the tunnel.
                                if ((ccValue & intMask) == intAddress) {
                                    /* NOTE:
                                     * The controller is inside this subnet: cover the
                                     *  subnet with routes that leave out the controller address.
                                     * */
                                    for (int i = 0; i < (32 - route.prefixLength); ++i) {
                                        try {
                                            builder.addRoute(ViaHelper.intToAddress((ccValue ^ (1 << i)) & -1 << i), 32 - i);
                                        } catch (UnknownHostException e) {
                                            Log.w("TunnelClient", logStr("Error adding route on tun"), e);
                                        }
                                    }
                                    // The subnet's own route is not added; the carved routes stand
                                    // in for it.
                                    continue;
                                }
                    			try {
                                	// A failing route is logged and skipped, so one bad entry does
                                	// not stop the others.
                                	builder.addRoute(route.address, route.prefixLength);
                                	Log.i("TunnelClient", "In IPv4 mode, split-tunnel Added route Address: " + route.address + " Prefix length: " + route.prefixLength);
                                } catch (Exception e) {
                                	Log.i("TunnelClient", "In IPv4 mode, failed to add split-tunnel for route Address: " + route.address + " Prefix length: " + route.prefixLength + " with exception " + e.getMessage());
                                }
                            }  else { // IPv6 route
                            	try {
                                	builder.addRoute(route.address, route.prefixLength);
                                	Log.i("TunnelClient", "In IPv6 mode, split-tunnel Added route Address: " + route.address + " Prefix length: " + route.prefixLength);
                                } catch (Exception e) {
                                	Log.i("TunnelClient", "In IPv6 mode, failed to add split-tunnel for route Address: " + route.address + " Prefix length: " + route.prefixLength + " with exception " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } else {
                if (mViaData.routingEnabled) {
                    // Full tunnel: the default IPv4 route sends all IPv4 traffic into the tun.
                    builder.addRoute("0.0.0.0", 0);
                }
            }

	    String[] dnsServers = ikeResult.dnsServers;
	    if (dnsServers != null) {
		int dnsServersCount = dnsServers.length;
		for (int i = 0; i < dnsServersCount; i++) {
		    String server = dnsServers[i];
                    if (!TextUtils.isEmpty(server)) {
			builder.addDnsServer(server);
                   }
                }
	    }

	    // Search domains come from dnsSuffixList; empty entries, like empty DNS servers above, are
	    // skipped.
	    List<String> searchDomains = mViaData.viaConfig.dnsSuffixList;
            if (null != searchDomains) {
                for (String searchDomain: searchDomains) {
                    if (!TextUtils.isEmpty(searchDomain)) {
                        builder.addSearchDomain(searchDomain);
                    }
                }
            }

            //Apply App whitelist
            ApplyAppWhiteList(builder);

            return builder.establish();
        }
    }

    /**
     * Prepares VPN and connects.
     */
    private void handleConnect() {

        Log.i("TunnelClient", logStr("**** handle connect called "));
        // A non-empty knoxProfileName selects the KNOX path. On a worker thread, it checks that
        // the certificate key and chain are reachable before connecting. A missing key or chain
        // opens the permission activity instead.
        if (!mViaData.knoxProfileName.isEmpty()) {
            Log.i("TunnelClient", logStr("using KNOX vpn service to connect "));
                // The checks run off the main thread because KeyChain.getCertificateChain blocks
                // and may not be called there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mViaData.viaConfig.ikeSettings.authType.isCertificateBased()) {
                                final CertificateStore store = CertificateStore.getInstance();
                                final String alias = mViaData.presetCertAlias;
                                PrivateKey key;
                                //check do you have access to the private key
                                key = store.getPrivateKeyHandle(alias);
                                // A null key or chain is turned into a NullPointerException so it
                                // takes the same permission-activity path as the thrown failures.
                                if (key == null) {
                                    throw new NullPointerException("Cert private key not found");
                                }
                                X509Certificate[] cert = KeyChain.getCertificateChain(new GenericVpnContext(ViaVpnService.this), alias);
                                if (null == cert) {
                                    throw new NullPointerException("Cert not found in Keychain");
                                }
                                Log.i("TunnelClient", logStr("Permission to access cert is available proceed to connect "));
                            }
                            GenericVpnContext kcontext = new GenericVpnContext(ViaVpnService.this);
                            kcontext.setGenericVpnParams(mViaData.knoxProfileName, true);
                            // prepare and connect run on this worker thread with the profile
                            // context; connect then starts its own configuration thread.
                            VpnService.prepare(kcontext);
                            connect();
                        } catch (CertInstallException cie) {
                            // Four failure types open KNOXCertPermissionActivity in a new task;
                            // any other exception is only logged and no connection is attempted.
                            cie.printStackTrace();
                            Log.i("TunnelClient", logStr("Permission to access cert is not available, try to get the permision then initiate connection"));
                            Intent intent = new Intent();
                            intent.setClass(ViaVpnService.this, KNOXCertPermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (KeyChainException e) {
                            e.printStackTrace();
                            Log.i("TunnelClient", logStr("Permission to access cert is not available, try to get the permision then initiate connection"));
                            Intent intent = new Intent();
                            intent.setClass(ViaVpnService.this, KNOXCertPermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.i("TunnelClient", logStr("Permission to access cert is not available, try to get the permision then initiate connection"));
                            Intent intent = new Intent();
                            intent.setClass(ViaVpnService.this, KNOXCertPermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            Log.i("TunnelClient", logStr("Permission to access cert is not available, try to get the permision then initiate connection"));
                            Intent intent = new Intent();
                            intent.setClass(ViaVpnService.this, KNOXCertPermissionActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("TunnelClient",logStr("Permission to access cert is not available, try to get the permission then initiate connection"),e);
                        }
                    }
                }).start();
        } else {
            // This path connects on the caller's thread right after prepare; without VPN consent,
            // establish later returns null and the session ends with an ERROR.
            VpnService.prepare(this);
            connect();
        }
    }

    /**
     * Dowload profile and connect VPN.
     */
    synchronized private void handleDownloadProfileAndConnect() {
        // Starts the chain LoginOnControllerTaskEx, onLoggedOnController, ViaConfigDownloadTaskEx,
        // onConfigDownloaded, handleConnect. All four login fields must be non-null, else nothing
        // starts and bDownloadingConfiguration stays false.
        ViaData sessionData = ViaApplication.getInstance().getViaData();

        if (sessionData.loginServer == null || sessionData.loginUsername == null ||
                sessionData.loginPassword == null || sessionData.loginAuthProfile == null) {
            Log.e("TunnelClient", logStr("Bad parameter passed to VIA for config download"));
            return;
        }

        if (EnvironmentProvider.isOnline(this)) {
            Log.i("TunnelClient", logStr("Starting logon controller task"));
            bDownloadingConfiguration = true;
            LoginOnControllerTask task = new LoginOnControllerTaskEx(1);
            task.execute(sessionData.loginServer, sessionData.loginUsername, sessionData.loginPassword, sessionData.loginAuthProfile);
        } else {
            Log.e("TunnelClient", logStr("Unable to reach VIA server at this time"));
        }
    }

    // This function is called in separate thread
    private void handleReconnect() {
        // Runs on a worker thread from onDisconnected, since it may sleep. Each call counts one
        // retry; past maxReconnectAttempts the current controller is marked failed, the next one
        // chosen and the count restarted. Example with max 3: the fourth call fails over.
        if (needReconnect()) {
            if (++mViaData.retryCount > mViaData.viaConfig.vpnOptions.maxReconnectAttempts) {
                AccessibilityUtils.sendAccessibilityAnnouncement("Maximum reconnection attempts reached",this.getApplicationContext());
                mViaData.failedControllers.add(mViaData.selectedProfile);
                moveToNextController();
                mViaData.retryCount = 0;
            }
            /* If all controllers have failed, wait before retrying */
            if (mViaData.failedControllers.size() >= mViaData.viaConfig.controllerCount) {
                // With every controller failed it waits five seconds, then rechecks needReconnect
                // and stops the service if that says no; failedControllers is cleared only by
                // onConnected.
                AccessibilityUtils.sendAccessibilityAnnouncement("None of the controllers are reachable",this.getApplicationContext());
                Log.i("TunnelClient", logStr("Non of the controller are reachable, now wait before retry.."));
                try {
                    Thread.sleep(5000);
                    if (!needReconnect()) {
                        Log.i("TunnelClient", logStr("Reconnect attempts finished stop the service"));
                        stopSelf();
                        return;
                    }
                } catch (InterruptedException e) {
                    // if thread is interrupted then this caught
                    Log.e("TunnelClient", logStr("Error in thread sleep"), e);
                }
            }
            Log.i("TunnelClient", logStr("Try to reconnect..."));
            // the connect prompts are screens: they run on the main thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ApplicationManager.getInstance().startVPNConnection(true);
                }
            });
            return;
        }
        Log.i("TunnelClient", logStr("Reconnect attempts finished stop the service"));
        stopSelf();
    }
    /**
     * Checks for reconnect flag.
     *
     * @return true if reconnect required.
     */
    private boolean needReconnect() {

        // The checks run in a fixed order and the first match decides; a profile that forbids user
        // disconnect reconnects even after max sessions or a session timeout, because that check
        // comes before them.
        if (null == mViaData.viaConfig) {
            Log.i("TunnelClient", logStr("Reconnect is not required because connection profile is not present"));
            return false;
        }

        if (true == mViaData.manualDisconnect) {
            Log.i("TunnelClient", logStr("Reconnect is not required because connection was disconnected manually"));
            return false;
        }

	    // Check if auto-reconnect is enabled, then check if reached the maximum number of reconnect tries

		if (! mViaData.viaConfig.allowUserDisconnect) {
			Log.i("TunnelClient", logStr("Reconnect required because is not allowed to disconnect"));
			return true;   // auto-reconnect always enabled
		}

        if (true == mViaData.maxSessionsReached) {
            Log.i("TunnelClient", logStr("Reconnect is not required because max session per user is completed"));
            return false;
        }

        if (true == mViaData.sessionTimedOut) {
            Log.i("TunnelClient", logStr("Reconnect is not required because disconnected due to max session timeout"));
            return false;
        }


        // Example with maxReconnectAttempts 3: retryCount 0 to 2 reconnects here; at 3 the
        // controller check below decides.
        if (mViaData.retryCount < mViaData.viaConfig.vpnOptions.maxReconnectAttempts) {
            Log.i("TunnelClient", logStr(String.format("Reconnect is required because current reconnect count (%d) is less than max reconnect count (%d)",
                    mViaData.retryCount, mViaData.viaConfig.vpnOptions.maxReconnectAttempts)));
            return true;
        }

        // True when at least one controller besides the current one has not failed. Example:
        // controllerCount 3 with one failed gives 1 < 2, so it reconnects.
        if (mViaData.failedControllers.size() < (mViaData.viaConfig.controllerCount-1)) {
            Log.i("TunnelClient", "Reconnect is required because there are more controller(s) available");
            return true;
        }

        AccessibilityUtils.sendAccessibilityAnnouncement("Maximum reconnection attempts reached",this.getApplicationContext());
        Log.i("TunnelClient", logStr(String.format("Reconnect is not required because current reconnect count (%d) reached max reconnect count (%d)",
                mViaData.retryCount, mViaData.viaConfig.vpnOptions.maxReconnectAttempts)));

        // Resetting the count gives a later session a full set of retries.
        mViaData.retryCount = 0;

        return false;
    }

    /**
     * Moves to controller
     */
    private void moveToNextController() {
        // Round robin by default: index 2 with controllerCount 3 gives 0.
        int nextController = (mViaData.selectedProfile + 1) % mViaData.viaConfig.controllerCount;
        // With DPD on, a random index is drawn that is neither the current controller nor a failed
        // one, when such an index exists; otherwise round robin is kept.
        boolean eligibleExists = false;
        // Scans for any index that is neither the current controller nor in failedControllers.
        for (int i = 0; i < mViaData.viaConfig.controllerCount; i++) {
            if (i != mViaData.selectedProfile && !mViaData.failedControllers.contains(i)) {
                eligibleExists = true;
            }
        }
        // The random draw needs controllersLoadBalance as well as an eligible index; that index
        // also guarantees the loop below ends.
        if (mViaData.viaConfig.controllersLoadBalance && eligibleExists) {
            Random random = new Random();
            nextController = random.nextInt(mViaData.viaConfig.controllerCount);

            // Keep looking for next controller
            while (nextController == mViaData.selectedProfile || mViaData.failedControllers.contains(nextController)) {
                nextController = random.nextInt(mViaData.viaConfig.controllerCount);
            }
        }

        Log.i("TunnelClient", logStr(String.format("Setting controller at index %d for reconnect", nextController)));
        // The choice is stored in ViaData and in preferences; the announcement reads the hostname
        // from the UI's profile.
        mViaData.setSelectedProfile(nextController);
        AccessibilityUtils.sendAccessibilityAnnouncement("Failing over to controller " + (UIApplicationStateInfo.getVPNConnectionProfile().controllers.get(nextController)).hostname, this.getApplicationContext());
        ViaPreferences preferences = new ViaPreferences(this);
        preferences.setController(nextController);
    }

    /**
     * Starts IKE Xauth.
     *
     * @param user the username
     * @param pass the password
     */
    synchronized private void ikeXauth(String user, String pass) {
        // Consumes xauthPending, so only the first IKE_XAUTH start command after a request is used
        // and later ones return at once.
        if (mViaData.xauthPending) {
            mViaData.xauthPending = false;
        } else {
            return;
        }
        // Outside CONNECTING or CONNECTED the supplied credentials are dropped.
        if ((mViaData.vpnState == VpnState.CONNECTING) ||
                (mViaData.vpnState == VpnState.CONNECTED)) {
            // Credentials are saved only when saving is on and the UI supplied them. Otherwise the
            // password is dropped.
            if (mViaData.viaConfig.vpnOptions.savePasswords &&
                    (null != mViaData.ikeUsername) && (null != mViaData.ikePassword)) {
                ViaPreferences preferences = new ViaPreferences(this);
                mViaData.ikeUsername = user;
                mViaData.ikePassword = pass;
                preferences.setIkeCredentials(user,pass);
            } else {
                mViaData.ikePassword = null;
            }
            // The given credentials are sent whether or not they were saved.
            setVpnCredentials(user,pass);
        }
    }

    /**
     * True when some non-VPN network offers internet, is not yet validated and does not hold
     * currentIp; waitForStableInterfaceIP then keeps waiting, up to its maximum. Errors give
     * false.
     */
    private boolean isAnotherNetworkComingUp(String currentIp) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    continue;
                }
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp == null || networkOwnsAddress(lp, currentIp)) {
                    continue;
                }
                Log.i("TunnelClient", logStr("Waiting for "
                        + lp.getInterfaceName() + " to validate before migrating"));
                return true;
            }
        } catch (Exception e) {
            Log.w("TunnelClient", logStr("Unable to inspect networks"), e);
        }
        return false;
    }

    /**
     * Compares address text from getHostAddress; no parsing or normalising is done, so equal
     * addresses in other text forms do not match.
     */
    private static boolean networkOwnsAddress(LinkProperties lp, String ip) {
        for (LinkAddress address : lp.getLinkAddresses()) {
            if (ip.equals(address.getAddress().getHostAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Log string utility function.
     *
     * @param logString the string to be logged
     * @return the logged string
     */
    private static String logStr(String logString) {
        return "[VIA VPN service] " + logString;
    }

    /**
     * Notifies listener about maxconnection
     */
    private void maxConnection(Message msg) {
        // Only the listener is told here; handleMessage has already started disconnect.
        if (mListener != null) {
            mListener.onMaxConnection(msg);
        }
    }

    /**
     * Applies the downloaded configuration and starts connecting.
     */
    private void onConfigDownloaded(ViaConfig config) {
        // The login password is dropped before saveLoginData when the new profile does not save
        // passwords, so it is not persisted.
        Log.i("TunnelClient", logStr("**** VIA Configuration Downloaded "));
        if ( false == config.vpnOptions.savePasswords ) {
            ViaApplication.getInstance().getViaData().loginPassword = null;
        }
        saveLoginData();
        // The old profile is cleared before the downloaded one is applied.
        ViaHelper.clearProfile(false, false);
        ViaHelper.applyConfig(config);
        Log.i("TunnelClient", "setting cert alias to: " + ViaApplication.getInstance().getViaData().presetCertAlias);
        Log.i("TunnelClient", "setting cert alias for all the controllers in profile to: " + ViaApplication.getInstance().getViaData().presetCertAlias);
        // Set all the controller to same certificate alias
        ViaApplication.getInstance().getViaData().setIkeCertificateAliasForAll(ViaApplication.getInstance().getViaData().presetCertAlias);
        ViaPreferences preferences = new ViaPreferences(ViaApplication.getInstance().getApplicationContext());
        // Every controller now carries presetCertAlias, and the aliases are persisted.
        preferences.setIkeCertificates(ViaApplication.getInstance().getViaData().ikeCertificateAliases);
        bDownloadingConfiguration = false;

        int fips_mode = config.fipsMode;
        // Crypto init is redone only for a non-zero FIPS mode.
        if (fips_mode != 0) {
            Log.i("TunnelClient", String.format("Initializing crypto library on config download with FIPS = %d.", fips_mode));
            ViaApplication.getInstance().initMocana(config.fipsMode);
        }
        handleConnect();
    }

    /**
     * Updates flags and notifies listener when VPN is connected.
     */
    private void onConnected() {
        // Runs on mHandler for CONNECTED. Clearing retryCount and failedControllers gives the next
        // drop a fresh set of retries and controllers; manualDisconnect false lets needReconnect
        // act on it.
        Log.i("TunnelClient", logStr("VPN connected"));
        Log.i("TunnelClient", "Interface IP:" + mViaData.interfaceIP);
        mViaData.vpnState = VpnState.CONNECTED;
        mViaData.startTime = SystemClock.elapsedRealtime();
        mViaData.xauthPending = false;
        mViaData.manualDisconnect = false; // reconnect automatically on disconnect
        mViaData.reconnectOnNetworkUp = false;
        mViaData.sessionTimedOut = false;
        mViaData.retryCount = 0;
        mViaData.failedControllers.clear();

        if (mListener != null) {
            mListener.onVpnConnected();
        }

        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.CONNECTED , "VIA VPN Connected");

        Log.i("TunnelClient", "Starting heartbeat thread after connection...");
        // Heartbeat, session timer and config update start only once the state is CONNECTED.
        startHeartBeat();

        startSessionTimeoutHandler();

        //Start config update task for the connected controller
        ConfigUpdateTask controllerUpdateTask = new ViaConfigUpdateTaskEx(this);
        // The update task gets the controller's internalIp; ViaConfigUpdateTaskEx keeps
        // configUpdateInProgress set until it finishes.
        controllerUpdateTask.execute(mViaData.viaConfig.controllers.get(mViaData.selectedProfile).internalIp);
    }

    /**
     * Updates flags and notifies listener when VPN is disconnecetd.
     */
    private void onDisconnected() {
        // Runs on mHandler after disconnect's worker posts DISCONNECTED. The reconnect decision
        // comes last, after the timers stop, and reads maxSessionsReached before handleMessage
        // clears it.
        Log.i("TunnelClient", logStr("VPN disconnected"));

        // Reset VIA VPN plugin
        if (ViaApplication.getInstance().isInited()) {
            if (jniResetReference() != true) {
                Log.e("TunnelClient", logStr("VIA VPN plugin bridge cannot be reset"));
            }
        }
        mViaData.resetConnectionState();
        // Guard, queued IP and timeout are cleared so a later session starts with no pending
        // migration.
        mWakeUpInProgress = false;
        mPendingWakeUpIP = null;
        mHandler.removeCallbacks(mWakeUpTimeoutTask);

        if (mListener != null) {
            mListener.onVpnDisconnected();
        }
        // Released on every disconnect; the next start command acquires it again.
        releaseWakeLock(mWakeLock);

        broadcastVPNStateIntent(ViaMGMTTypes.VIA_MGMT_CONN_STATE.DISCONNECTED , "VIA VPN Disconnected");

        stopHeartBeat();
        //stop the session handler
        stopSessionTimeoutHandler();

        if (needReconnect()) {
            Log.i("TunnelClient", logStr("need to reconnect VPN"));
                // Online, handleReconnect runs on its own thread; offline, the service stops with
                // reconnectOnNetworkUp set.
                if (EnvironmentProvider.isOnline(getApplicationContext())) {
                    Log.i("TunnelClient", logStr("Connected to Network, trying to reconnect..."));
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            handleReconnect();
                        }
                    }).start();
                } else {
                    AccessibilityUtils.sendAccessibilityAnnouncement("Not connected to Network, try reconnect on network up...",this.getApplicationContext());
                    Log.i("TunnelClient", logStr("Not connected to Network, try reconnect on network up..."));
                    mViaData.reconnectOnNetworkUp = true;
                    stopSelf();
                }
        } else {
            stopSelf();
        }
    }

    /**
     * Second step of the download chain: config download with auth type 1, using the login server
     * as URL.
     */
    private void onLoggedOnController() {
        if (EnvironmentProvider.isOnline(this)) {
            Log.i("TunnelClient", logStr("**** Starting Config download task"));
            String url = ViaApplication.getInstance().getViaData().loginServer;
            ViaConfigDownloadTaskEx task = new ViaConfigDownloadTaskEx();
            task.setAuthType(1);
            task.execute(url);
        }
        else {
            Log.e("TunnelClient", logStr("**** VIA login success, but unable to reach VIA server for config download"));
            bDownloadingConfiguration = false;
        }
    }

    /**
     * Notifies listener about suspend event.
     */
    private void onSuspended() {
        // The heartbeat stops while suspended; onWokeUp starts it again.
        stopHeartBeat();
        // Do not update mViaData.vpnState. It will be updated on IPSEC_SUSPENDED message processing.
        Log.i("TunnelClient", logStr("VPN suspended"));
        if (mListener != null) {
            mListener.onVpnSuspended();
        }
    }

    /**
     * Updates flags and notifies listener when VPN is woke up.
     */
    private void onWokeUp() {
        Log.i("TunnelClient", logStr("VPN woken up"));
        // State returns to CONNECTED before listeners hear of it; finishWakeUp runs last,
        // releasing the guard and possibly starting a queued migration.
        mViaData.vpnState = VpnState.CONNECTED;

        Log.i("TunnelClient", "Starting heartbeat thread after resuming session...");
        startHeartBeat();

        //print the new interface IP after resuming
        Log.i("TunnelClient", "Interface IP:" + mViaData.interfaceIP);

        if (mListener != null) {
            mListener.onVpnWokeUp();
        }
        finishWakeUp();
    }

    /**
     * Notifies listener about Xauth request.
     */
    private void onXauthRequest(Message msg) {
        // Without a listener the service opens IkeXauthDialog itself with the request text.
        if (mListener != null) {
            mListener.onXauthRequest(msg);
        } else {
            startIkeXauthDialog((String) msg.obj);
        }
    }

    /**
     * Notifies listener about SAML Xauth request.
     */
    private void onXauthSAMLRequest() {
        // With no listener to handle SAML, the session is ended.
        if (mListener != null) {
            mListener.onXauthSAMLRequest();
        } else {
            disconnect();
        }
    }  

    /**
     * Revoke the VPN.
     */
    private void revoke() {
        // A listener decides what to do on revoke; with none the session is disconnected.
        if (mListener != null) {
            mListener.onVpnRevoke();
        } else {
            disconnect();
        }
    }

    private void saveLoginData() {
        // Persists the four login fields, loginPassword as onConfigDownloaded left it.
        ViaData sessionData = ViaApplication.getInstance().getViaData();
        ViaPreferences preferences = new ViaPreferences(this);
        preferences.setLoginSettings(sessionData.loginServer, sessionData.loginUsername, sessionData.loginPassword, sessionData.loginAuthProfile);
    }

    /**
     * Sets the best interface ip address.
     */
    private void setBestInterfaceIP() {
        // Resolves the controller hostname, a blocking DNS lookup, and is called on worker threads
        // from connect and wakeUp. A preset interface IP wins over the helper's pick; an empty
        // result leaves the native side and interfaceIP unchanged, and an unknown host only logs.
        try {
            String ccHost = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname;
            final InetAddress waitingAddress = InetAddress.getByName( ccHost );
            String destinationAddress = waitingAddress.getHostAddress();
            String bestInterfaceAddress = null;
            if (false == ViaApplication.getInstance().getViaData().presetInterfaceIp.isEmpty()) {
                bestInterfaceAddress = ViaApplication.getInstance().getViaData().presetInterfaceIp;
            } else {
                bestInterfaceAddress = ViaHelper.getLocalInterfaceAddress(waitingAddress, this);
            }
            if (false == bestInterfaceAddress.isEmpty()) {
                Log.i("TunnelClient", logStr(String.format("Setting interface IP to %s and destination ip to %s", bestInterfaceAddress, destinationAddress)));
                jniVpnSetBestInterfaceIP(bestInterfaceAddress, destinationAddress);
                mViaData.interfaceIP = bestInterfaceAddress;
            }
        } catch (UnknownHostException e) {
            Log.e("TunnelClient", logStr("Error in getting source address"));
        }
    }

    /**
     * Sets the vpn credentials
     *
     * @param user the username
     * @param pass the password
     */
    private void setVpnCredentials(final String user, final String pass) {
        // Clears mIkeXauthFailed so stored credentials may be replayed for the next request; the
        // native call runs on a worker and a failure becomes an ERROR message.
        mIkeXauthFailed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ViaVpnService.this.jniVpnSetCredentials(user, pass) != true) {
                        throw new ViaVpnServiceException("VPN setting credentials error");
                    }
                } catch (Exception e) {
                    mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR, e));
                }
            }
        }).start();
    }

    /**
     * Starts IKE Xauth dialog
     *
     * @param info the xauth request info
     */
    private void startIkeXauthDialog(String info) {
        // xauthPending lets the answering IKE_XAUTH start command through ikeXauth.
        mViaData.xauthPending = true;
        Intent intent = new Intent(this, IkeXauthDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.cytalia.via.intent.extra.IkeXauthDlgMsg", info);
        startActivity(intent);
    }

    /*
     * Starts the max session timeout timer
     *
     */
    private void startSessionTimeoutHandler() {
        // When the timer fires, sessionTimedOut keeps needReconnect from reconnecting unless the
        // profile forbids user disconnect.
        Log.i("TunnelClient", logStr("starting max session timer , maxsession timeout is: " + mViaData.viaConfig.maxSessionTimeoutMinutes));
        mSessionTimeOutTask = new Runnable() {
            @Override
            public void run() {
                Log.i("TunnelClient", logStr("Disconnecting session due to maxsession timeout : " + mViaData.viaConfig.maxSessionTimeoutMinutes));
                mViaData.sessionTimedOut = true;
                ApplicationManager.getInstance().addConnectionLog(Status.Error, "Maximum session timeout reached, disconnecting");
                disconnect();
            }
        };
        //mViaData.viaConfig.maxSessionTimeoutMinutes will be in minutes...
        long timeoutMs = mViaData.viaConfig.maxSessionTimeoutMinutes * 60000L;
        // The long literal makes the product long, so large minute counts cannot overflow int.
        // Example: 90 minutes gives 5,400,000 ms; zero or less posts nothing.
        if(timeoutMs > 0) {//0 means disabled
            mSessionTimeoutHandler.postDelayed(mSessionTimeOutTask, timeoutMs);
        }
    }

    /**
     * Starts UDP drop detection when connection is initiated with a given controller
     */
    private void startUDPDropDetection() {
        // Any earlier timer is removed first, so one is pending at most. If cancel_fallback has
        // not cleared udpDropDetectionActive within five seconds, the attempt is disconnected and
        // udpDropCount grows by one.
        Log.i("TunnelClient", "Starting udp drop detection timer");
        mUDPTimeOutHandler.removeCallbacks(mUDPTimeOutTask);
        mViaData.udpDropDetectionActive = true;
        mUDPTimeOutTask = new Runnable() {
            @Override
            public void run() {
                if (mViaData.udpDropDetectionActive) {
                    Log.i("TunnelClient", "Stop connection attempt due to UDP drop");
                    disconnect();
                    synchronized (ViaVpnService.this) {
                        mViaData.udpDropCount++;
                    }
                }
                stopUDPDropDetection();
            }
        };
        mUDPTimeOutHandler.postDelayed(mUDPTimeOutTask, 5000); // 5 secs waiting period
    }

    /**
     * Stops the max session timeout timer
     */

    private void stopSessionTimeoutHandler() {
        Log.i("TunnelClient", logStr("Stopping session timeout handler"));
        mSessionTimeoutHandler.removeCallbacks(mSessionTimeOutTask);
    }

    private void stopUDPDropDetection() {
        Log.i("TunnelClient", logStr("Stopping UDP timeout handler"));
        mUDPTimeOutHandler.removeCallbacks(mUDPTimeOutTask);
    }

    /**
     * Waits until the underlying interface IP has stayed the same for
     * INTERFACE_STABLE_MS and no other network is still validating, or until
     * INTERFACE_SETTLE_MAX_MS has passed.
     */
    private String waitForStableInterfaceIP(String candidateIP) {
        // Each move of the IP restarts the stable window. Example: an IP that moves at 750 ms must
        // then hold until 2250 ms; the loop still returns by 6000 ms. Interruption or a disconnect
        // returns the current candidate at once.
        final long startedAt = SystemClock.elapsedRealtime();
        long stableSince = startedAt;

        while (true) {
            try {
                Thread.sleep(INTERFACE_SETTLE_POLL_MS);
            } catch (InterruptedException e) {
                return candidateIP;
            }
            if (mViaData.vpnState == VpnState.DISCONNECTING || mViaData.vpnState == VpnState.DISCONNECTED) {
                return candidateIP;
            }

            final long now = SystemClock.elapsedRealtime();
            final String observedIP = getUnderlyingInterfaceIP();
            // A null reading is ignored and the candidate kept.
            if (observedIP != null && !observedIP.equals(candidateIP)) {
                Log.i("TunnelClient", logStr("Interface IP moved again from "
                        + candidateIP + " to " + observedIP + " while settling"));
                candidateIP = observedIP;
                stableSince = now;
            }

            if (now - stableSince >= INTERFACE_STABLE_MS
                    && !isAnotherNetworkComingUp(candidateIP)) {
                return candidateIP;
            }

            if (now - startedAt >= INTERFACE_SETTLE_MAX_MS) {
                Log.w("TunnelClient", logStr("Interface did not settle within "
                        + INTERFACE_SETTLE_MAX_MS + "ms, migrating to " + candidateIP));
                return candidateIP;
            }
        }
    }

    private String getUnderlyingInterfaceIP() {
        try {
            // A preset interface IP skips the lookup; otherwise the helper's source address toward
            // the controller is used, and null means none found or a failure.
            if (!mViaData.presetInterfaceIp.isEmpty()) {
                return mViaData.presetInterfaceIp;
            }
            String ccHost = mViaData.viaConfig.controllers.get(mViaData.selectedProfile).hostname;
            String underlyingInterface = ViaHelper.getLocalInterfaceAddress(InetAddress.getByName(ccHost), this);

            if (!underlyingInterface.isEmpty()) {
                return underlyingInterface;
            }
        } catch (Exception e) {
            Log.w("TunnelClient", logStr("Unable to get underlying interface IP"), e);
        }
        return null;
    }

    /**
     * Runs on mHandler. Releases the guard and cancels the timeout, then starts a wake-up for the
     * queued IP only if it differs from the current interfaceIP and the session is still up.
     */
    private void finishWakeUp() {
        mHandler.removeCallbacks(mWakeUpTimeoutTask);
        mWakeUpInProgress = false;
        String pendingIP = mPendingWakeUpIP;
        mPendingWakeUpIP = null;
        if (pendingIP != null && pendingIP.compareTo(mViaData.interfaceIP) != 0) {
            if ((mViaData.vpnState != VpnState.DISCONNECTING) && (mViaData.vpnState != VpnState.DISCONNECTED)) {
                Log.i("TunnelClient", logStr("Interface changed again during migration, waking up for " + pendingIP));
                wakeUp(pendingIP);
            }
        }
    }

    /**
     * Runs under the service monitor shared with the synchronized methods; not being SUSPENDED
     * only logs and the wake-up proceeds.
     */
    private void wakeUp(String currentIp) {
        synchronized (ViaVpnService.this) {
            // Do not start wake intent if VPN is disconnecting or disconnected
            if ((mViaData.vpnState == VpnState.DISCONNECTING) || (mViaData.vpnState == VpnState.DISCONNECTED)) {
                Log.w("TunnelClient", logStr("VPN is " + mViaData.vpnState + ", ignoring wake up"));
                return;
            }

            Log.i("TunnelClient", logStr("VPN waking up"));

            // For wake up VPN must be suspended
            if (mViaData.vpnState != VpnState.SUSPENDED) {
                Log.w("TunnelClient",logStr("VPN was not suspended"));
            }

            if (mWakeUpInProgress) {
                // While a wake-up runs, a different IP is queued for finishWakeUp and the same one
                // dropped. Example: while migrating to A, changes to B then C leave only C queued.
                if (currentIp != null && currentIp.compareTo(mViaData.interfaceIP) != 0) {
                    mPendingWakeUpIP = currentIp;
                    Log.w("TunnelClient", logStr("VPN wake up already in progress, queuing migration to " + currentIp));
                } else {
                    Log.w("TunnelClient", logStr("VPN wake up already in progress, skipping duplicate migration"));
                }
                return;
            }
            mWakeUpInProgress = true;
            mPendingWakeUpIP = null;
            mHandler.removeCallbacks(mWakeUpTimeoutTask);
            // The timeout is rearmed for every wake-up that starts.
            mHandler.postDelayed(mWakeUpTimeoutTask, WAKE_UP_TIMEOUT_MS);

            // Set before the worker starts; setBestInterfaceIP there may replace it with the
            // address it picks.
            mViaData.interfaceIP = (currentIp == null) ? "unknown" : currentIp;
            Log.i("TunnelClient", logStr("Interface IP on wake up:" + mViaData.interfaceIP));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setBestInterfaceIP();
                        // Set by onIpsecSuspended when the native side starts a migration.
                        mNativeMigrationStarted = false;
                        // The flag was reset just before this call, so only a suspension during it
                        // counts as a started migration.
                        boolean result = jniVpnWakeUp();
                        if (result != true) {
                            throw new ViaVpnServiceException("VPN waking up error");
                        }
                        // No suspension means no new tun and no WOKEUP message, so the guard is
                        // released here through mHandler instead of by onWokeUp.
                        if (!mNativeMigrationStarted) {
                            Log.i("TunnelClient", logStr(
                                    "Native wake up needed no migration, releasing wake up guard"));
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishWakeUp();
                                }
                            });
                        }
                    } catch (Exception e) {
                        mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR,e));
                    }
                }
            }).start();
        }
    }

    /**
     * Guarded by isHeld, so repeated start commands hold at most one acquisition and a single
     * release frees it.
     */
    void acquireWakeLock(PowerManager.WakeLock lock) {
        if(null != lock && !lock.isHeld()) {
            lock.acquire();
        }
    }

    /**
     * Clears the UDP drop flag so the pending timer only stops itself, and restarts the drop count
     * at zero.
     */
    public synchronized void cancel_fallback() {
        Log.i("TunnelClient", "cancel fallback");
        mViaData.udpDropDetectionActive = false;
        mViaData.udpDropCount = 0;

    }

    /**
     * Signs data with the platform private key for the selected controller's alias; returns null
     * under bUseMocanaSigning, when no key handle is found, for key types other than RSA and EC,
     * or on any error.
     */
    public byte[] custom_sign(byte[] data, int dataLen, int authAlgID, boolean isTLS){
        if(bUseMocanaSigning) {
            return null;
        }
        Log.i("TunnelClient",logStr("sign the data using user's private key"));
        Log.i("TunnelClient",String.format("data= %s,  datalen= %d, algID= %d, isTLS = %b",data.toString(), dataLen, authAlgID, isTLS));

        String alias = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
        final CertificateStore store = CertificateStore.getInstance();
        PrivateKey key = null;
        try {
            key = store.getPrivateKeyHandle(alias);
        } catch (CertInstallException e) {
            e.printStackTrace();
        }
        if (key == null) {
            Log.i("TunnelClient",logStr("null private key"));
            return null;
        }
        try {
            //for RSA from Ipsec
            if (key.getAlgorithm().equalsIgnoreCase("RSA")) {
                Log.i("TunnelClient",logStr("cert type is  RSA "));
                // NONEwithRSA does no hashing: data is padded and signed as given.
                Signature sig = Signature.getInstance("NONEwithRSA");
                sig.initSign(key);
                sig.update(data);
                return sig.sign();
            } else if (key.getAlgorithm().equalsIgnoreCase("EC")) {
                Log.i("TunnelClient",logStr("Cert type is  ECDSA "));
                String signatureAlgorithmString= "";
                // TLS takes the store's signature algorithm for the alias and keeps the DER
                // result; otherwise authAlgID picks the hash. Any other id leaves the name empty,
                // getInstance throws and null is returned.
                if (isTLS) {
                    signatureAlgorithmString = store.getSignatureAlgorithm(alias);
                } else {
                    if (9 == authAlgID) {
                        signatureAlgorithmString = "SHA256withECDSA";
                    } else if (10 == authAlgID) {
                        signatureAlgorithmString = "SHA384withECDSA";
                    } else if (11 == authAlgID) {
                        signatureAlgorithmString = "SHA512withECDSA";
                    } else {
                        Log.i("TunnelClient",String.format(" Invalid auth algo id: %d", authAlgID));
                    }
                }
                byte[] cipherText = null;
                Signature sig = Signature.getInstance(signatureAlgorithmString );
                sig.initSign(key);
                sig.update(data);
                byte[] tempcipherText = sig.sign();

                Log.i("TunnelClient",String.format("CipherText Len= %d", tempcipherText.length));

                // Convert the r, s values of signature from ASN.1 DER encoded format to serial format.
                if (!isTLS) {
                    //get keyStrength
                    int keySizeInBytes = store.getKeySizeBytes(alias);
                    // Example for a 32-byte key: cipherText is 64 bytes; an r of 33 bytes with a
                    // leading zero is copied from its byte 1 into 0..31, and an s of 31 bytes goes
                    // to 33..63, leaving byte 32 zero.
                    cipherText = new byte[2 * keySizeInBytes];

                    // The DER form is SEQUENCE { INTEGER R, INTEGER S }. Each part is written
                    // right-aligned in its keySizeInBytes half: a sign-padding zero is dropped and
                    // a shorter value is left-padded with zeros.
                    ASN1Sequence rs = (ASN1Sequence) ASN1Object.fromByteArray(tempcipherText);
                    for (int i = 0; i < 2; i++) {
                        byte[] part = ((DERInteger) rs.getObjectAt(i)).getValue().toByteArray();
                        int length = Math.min(part.length, keySizeInBytes);
                        System.arraycopy(part, part.length - length, cipherText, (i + 1) * keySizeInBytes - length, length);
                    }
                }
                else {
                    cipherText = tempcipherText;
                }
                return cipherText;
            } else {
                Log.e("TunnelClient","unsupported certificate type: " + key.getAlgorithm());
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("TunnelClient","Algorithm not found",e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("TunnelClient","Unable to sign data", e);
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Returns 0 under bUseMocanaSigning or when the store throws, otherwise the key size in bytes.
     */
    public int custom_sign_len() {
        Log.i("TunnelClient",logStr("custom_sign_len called"));
        if(bUseMocanaSigning) {
            return 0;
        }
        String alias = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
        final CertificateStore store = CertificateStore.getInstance();
        int keyStrength = 0;
        try {
          keyStrength = store.getKeySizeBytes(alias);
        } catch (CertInstallException e) {
            e.printStackTrace();
        }
        Log.i("TunnelClient",String.format("custom_sign_len returning len = %d",keyStrength));

        return (keyStrength);
    }
 
    /**
     * Looks up a certificate by issuer through getIssuerEncoded on idst; returns its encoded
     * bytes, or null when absent or on error.
     */
    public byte[] findCerificate(String[] cal, byte[] idst) {

        Log.i("TunnelClient", logStr("Search for certificate"));

        byte[] assetBytes = null;

        try {
            final CertificateStore store = CertificateStore.getInstance();

            assetBytes = store.getIssuerEncoded(idst);

            if (assetBytes != null) {

                Log.i("TunnelClient", logStr("Certificate found"));
            } else {

                Log.w("TunnelClient", logStr("Certificate not found"));
            }
        }
        catch (Exception e) {

            Log.e("TunnelClient", logStr("Search certificate error"), e);
        }

        return assetBytes;
    }

    /**
     * returns the MAC address of wlan0 interface.
     *
     */

    public synchronized byte[] get_mac_addr(){

        List<NetworkInterface> intfs;
        try {
            // Returns the hardware address of the interface named wlan0, case ignored, or null if
            // it has none; with no such interface or on a SocketException a fixed six-byte value
            // is returned.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            if (networkInterfaces != null ) {
                intfs = Collections.list(networkInterfaces);
                for (NetworkInterface netWface : intfs) {
                    if( netWface.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = netWface.getHardwareAddress();
                        if ( macBytes == null) {
                            return null;
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            res1.append(String.format("%02X:",b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        return macBytes;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("TunnelClient"," Unable to fetch mac address");
        }

        return new byte[] {0x02, 0x00, 0x00, 0x00, 0x00, 0x00};
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main thread for each MessageCodes value and always reports the message
        // handled. maxSessionsReached is ordered around each step: MAX_CONNECTION sets it before
        // disconnect, DISCONNECTED clears it only after onDisconnected has read it.
        if (null != msg) {
            switch (msg.what) {
                case MessageCodes.REVOKE:
                    revoke();
                    break;
                case MessageCodes.CONNECTED:
                    mViaData.maxSessionsReached = false;
                    onConnected();
                    break;
                case MessageCodes.DISCONNECTED:
                    onDisconnected();
                    mViaData.maxSessionsReached = false;
                    break;
                case MessageCodes.SUSPENDED:
                    onSuspended();
                    break;
                case MessageCodes.WOKEUP:
                    onWokeUp();
                    break;
                case MessageCodes.IKE_XAUTH_CRED_REQUEST:
                    Log.d("TunnelClient","IKE_XAUTH_CRED_REQUEST message : " + msg.obj);
                    // Setting xauthPending here lets the reply through ikeXauth even when a
                    // listener, not the dialog, collects the credentials.
                    mViaData.xauthPending = true;
                    onXauthRequest(msg);
                    break;
                case MessageCodes.IKE_XAUTH_SAML_REQUEST:
                    mViaData.xauthPending = true;
                    onXauthSAMLRequest();
                    break;
                case MessageCodes.DISCONNECT:
                    disconnect();
                    break;
                case MessageCodes.MAX_CONNECTION:
                    mViaData.maxSessionsReached = true;
                    disconnect();
                    maxConnection(msg);
                    break;
                case MessageCodes.ERROR:
                    Log.e("TunnelClient", logStr("VPN error"), (Throwable) msg.obj);
                    mViaData.maxSessionsReached = false;
                    // Only the compliance failure code triggers onVpnConnectionError; every ERROR
                    // then disconnects, which only logs if already disconnecting.
                    if (msg.obj instanceof ViaVpnServiceException && ((ViaVpnServiceException)msg.obj).getMessageCode() == enERR_CODE_CONFIG_CC_COMPLIANCE_FAILED) {
                        if (mListener != null) {
                            mListener.onVpnConnectionError();
                        }
                    }
                    disconnect();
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

    protected void initializeApp(){

        // Used by onCreate when the application is not yet initialised; afterwards mViaData comes
        // from ViaApplication.
        ViaApplication appCtxt = ViaApplication.getInstance();
        Log.i("TunnelClient","Initializing App from via vpn service.");

        if(appCtxt != null){
            appCtxt.initialize();
            mViaData = ViaApplication.getInstance().getViaData();
        }
        else
            Log.e("TunnelClient","Can't initialize app. Null application object");
    }
    @Override
    public IBinder onBind(Intent intent) {
        // super.onBind returns the platform binder only for the VpnService interface action; other
        // clients get LocalBinder.
        IBinder res = super.onBind(intent);
        if (res == null) {
            res = mBinder;
        }
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // mViaData is set before mHandler, and both before any start command can arrive.
        if (ViaApplication.getInstance().isInited()) {
            mViaData = ViaApplication.getInstance().getViaData();
        } else {
            initializeApp();
        }

        mHandler = new Handler(this);
        Log.i("TunnelClient", logStr("Created"));
    }

    @Override
    public void onDestroy() {
        // disconnect finishes on a worker thread, so the wake lock is released here directly
        // instead of being left to onDisconnected.
        disconnect();
        releaseWakeLock(mWakeLock);
        super.onDestroy();
        Log.i("TunnelClient", logStr("Destroyed"));
    }

    public void onIkeError(int errorId) {
        // %#x prints the id in hex with a 0x prefix; the id also rides in the exception so
        // handleMessage can compare it.
        ViaVpnServiceException e = new ViaVpnServiceException(
                String.format("VPN IKE : error code = %#x", errorId), errorId);
        if (errorId == MAX_CONNECTION_ERROR) {
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.MAX_CONNECTION,e));
        }
        else {
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR,e));
        }
    }

    /**
     * Kept until onInitInterfaceUp builds the tun; a newer result replaces an unused one.
     */
    public synchronized void onIkeResult(String address, String[] dnsServers, int mtu, String lastLogonTime) {
        Log.i("TunnelClient", logStr("VPN IKE : the result has been obtained"));
        mIkeResult = new IkeResult();
        mIkeResult.address = address;
        mIkeResult.dnsServers = dnsServers;
        mIkeResult.mtu = mtu;
        mIkeResult.lastLogonTime = lastLogonTime;
    }

    public void onIkeXauthCredentialsRequest(String info) {
        Log.i("TunnelClient", logStr(String.format("VPN IKE : Xauth credentials request : %s", info)));

        // Order: preset credentials; then stored ones if saving is on and no Xauth failure came
        // since the last send; otherwise the user is asked, after stored credentials are cleared
        // unless SAML applies.
        if (!ViaApplication.getInstance().getViaData().presetUsername.isEmpty() && !ViaApplication.getInstance().getViaData().presetPassword.isEmpty()) {
            setVpnCredentials(ViaApplication.getInstance().getViaData().presetUsername, ViaApplication.getInstance().getViaData().presetPassword);
        } else if (!mIkeXauthFailed && mViaData.viaConfig.vpnOptions.savePasswords && mViaData.ikeUsername != null && mViaData.ikePassword != null) {
            setVpnCredentials(mViaData.ikeUsername, mViaData.ikePassword);
        } else {
            int ikeauth = mViaData.viaConfig.authProfiles.get(0).authType;
            // Auth type 3 on the first auth profile sends the SAML request. Otherwise stored IKE
            // credentials are cleared before asking.
            if (ikeauth == 3) {
                mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.IKE_XAUTH_SAML_REQUEST, info));
            } else {
                ViaPreferences preferences = new ViaPreferences(this);
                preferences.clearIkeCredentials();
                mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.IKE_XAUTH_CRED_REQUEST, info));
            }
        }
    }

    public void onIkeXauthFailed() {
        Log.w("TunnelClient", logStr("VPN IKE : Xauth failed"));
        // Marks the last sent credentials as rejected, so the next request does not replay stored
        // ones.
        mIkeXauthFailed = true;
    }


    public synchronized void onInitInterfaceUp() {

        // Builds the tun and hands it to the native side, for a new session or after a migration,
        // then reports CONNECTED or WOKEUP according to the state.
        if ((mViaData.vpnState == VpnState.DISCONNECTING) || (mViaData.vpnState == VpnState.DISCONNECTED)) {
            return;
        }

        // The first call for a suspended session without a tun only broadcasts CHECK_NETWORK and
        // sets the flag; onNetworkStateChanged then calls this method again, and with the flag set
        // it proceeds.
        if((mViaData.vpnState == VpnState.SUSPENDED) && (mInterface == null) && !mCheckNetworkOnSuspened){
            mCheckNetworkOnSuspened = true;
            //there will be a delay on creating new IP address.
            //Send a broadcase to the activity check for Network
            sendBroadcast(new Intent(
                    "com.cytalia.via.network.CHECK_NETWORK"));
            return;
        }

        mCheckNetworkOnSuspened = false;
        Log.i("TunnelClient", logStr("VPN INIT : interface up"));
        try {
            if (mIkeResult != null) {
                Log.i("TunnelClient", logStr(String.format("Establishing tun interface for %s", mIkeResult.address)));
                // The new tun is built before the old one is closed; if establish returns null the
                // old descriptor stays and an ERROR follows.
                ParcelFileDescriptor tun = establishTunInterface(mIkeResult);
                if (tun != null) {
                    closeTunInterface(true);
                    mInterface = tun;
                    // connectionId is the name from jniGetInterfaceName, used by the statistics
                    // reads in the heartbeat and closeTunInterface.
                    mViaData.connectionId = jniGetInterfaceName(tun.getFd());
                    mViaData.assignedIp = mIkeResult.address;
                    Log.i("TunnelClient", logStr(String.format("Last Logon Time %s", mIkeResult.lastLogonTime)));
                    mViaData.lastLogonTime = ViaHelper.formatLastLogon(mIkeResult.lastLogonTime);
                    if (mViaData.lastLogonTime.isEmpty()) {
                        Log.i("TunnelClient", logStr(String.format(" Last logon time is not supported by the server")));
                    } else {
                        Log.i("TunnelClient", logStr(String.format(" Last logon time ", mViaData.connectionId)));
                    }
                    // Consumed: another call without a new onIkeResult fails with "The IKE result
                    // was not obtained".
                    mIkeResult = null;
                    Log.i("TunnelClient", logStr(String.format("%s interface established", mViaData.connectionId)));
                } else {
                    throw new ViaVpnServiceException("Establishing tun inteface error");
                }
            } else {
                throw new ViaVpnServiceException("The IKE result was not obtained");
            }
            // Start sending/receiving tun/ipsec packets
            Log.i("TunnelClient", logStr(String.format("Start %s handling", mViaData.connectionId)));
            if (jniVpnHandleTun(mInterface.getFd()) != true) {
                throw new ViaVpnServiceException("VPN start tun handling error");
            }
            // Any other state, such as CONNECTED, posts nothing.
            if ((mViaData.vpnState == VpnState.CONNECTING)) {
                mHandler.sendEmptyMessage(MessageCodes.CONNECTED);
            } else if ((mViaData.vpnState == VpnState.SUSPENDED)) {
                mHandler.sendEmptyMessage(MessageCodes.WOKEUP);
            }
        } catch (Exception e) {
            mHandler.sendMessage(Message.obtain(mHandler, MessageCodes.ERROR,e));
        }
    }

    /**
     * Closes the tun with its counts added to the totals and moves to SUSPENDED before posting
     * SUSPENDED; a repeat while suspended only logs but still marks the migration as started.
     */
    public synchronized void onIpsecSuspended() {
        Log.i("TunnelClient", logStr("VPN IPSEC : suspended"));

        mNativeMigrationStarted = true;
        if (mViaData.vpnState != VpnState.SUSPENDED) {
            closeTunInterface(true);
            mViaData.vpnState = VpnState.SUSPENDED;
            mHandler.sendEmptyMessage(MessageCodes.SUSPENDED);
        } else {
            Log.w("TunnelClient",logStr("VPN already suspended"));
        }
    }

    @Override
    public void onNetworkStateChanged() {
        // Changes while offline or without a local IP are ignored.
        if (EnvironmentProvider.isOnline(this)) {
            final String enumeratedIP = EnvironmentProvider.getLocalIpAddress();

            if(null == enumeratedIP) {
                Log.w("TunnelClient", logStr("No connectivity , unable to get local IP address"));
                return;
            }

            Log.i("TunnelClient", logStr("Network connectivity exists : " + enumeratedIP));

            // In a trusted network with disconnectInTrustedNetwork set, only a suspended session
            // is disconnected and nothing else runs. Otherwise the wake-up or migration check
            // below runs as in any network.
            if (mViaData.networkCategory == NetworkCategory.TRUSTED) {
                if (mViaData.disconnectInTrustedNetwork) {
                    if (VpnState.SUSPENDED == mViaData.vpnState) {
                        disconnect();
                    }
                    return;
                }
                else {
                    Log.i("TunnelClient", "Not disconnecting eventhough inside TRUSTED network");
                }
            }
                // Both follow-ups run on new threads: onInitInterfaceUp takes the service monitor
                // and checkUnderlyingInterfaceChange can sleep for seconds.
                if(mCheckNetworkOnSuspened){
                     new Thread( new Runnable() {
                     @Override
                     public void run() {
                         onInitInterfaceUp();
                     }
                     }).start();
                     return;
                }

                 new Thread( new Runnable() {
                     @Override
                     public void run() {
                         checkUnderlyingInterfaceChange(enumeratedIP);
                     }
                 }).start();

        }
    }

    @Override
    public void onNetworkCategoryChanged(NetworkCategory newCategory, NetworkCategory oldCategory) {

    }

    public void onPluginDiagnosticLogCallback(String messageString) {
        // String concatenation turns a null message into the text null.
        ApplicationManager.getInstance().addConnectionLog(Status.None, ""+messageString);
    }

    public void onPluginSendLocalIPCallback(String data) {
        Log.i("TunnelClient", logStr("Local IP from plugin :" + data));
        mViaData.pluginLocalIP = data;
    }

    @Override
    public void onRevoke() {
        // Marking the disconnect manual keeps needReconnect from reconnecting, unless the profile
        // forbids user disconnect; handleMessage then calls revoke.
        Log.i("TunnelClient", logStr("VPN revoke"));
        mViaData.manualDisconnect = true;
        mHandler.sendEmptyMessage(MessageCodes.REVOKE);
    }

    public void onShutdownDisconnect() {
        Log.i("TunnelClient", logStr("VPN SHUTDOWN : disconnect"));
        // Posted rather than called, so disconnect runs on mHandler's thread.
        mHandler.sendEmptyMessage(MessageCodes.DISCONNECT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One partial wake lock is created for the service's life and acquired on each start;
        // unknown or missing actions only log.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        }
        acquireWakeLock(mWakeLock);

        if (intent != null) {
            String action = intent.getAction();
            Log.i("TunnelClient", logStr(String.format("Start command : %s", action)));
            if ("com.cytalia.via.vpn.service.action.DOWNLOAD_PROFILE_AND_CONNECT_VPN".equals(action)) {
                Log.i("TunnelClient", logStr("DOWNLOAD_PROFILE_AND_CONNECT_VPN intent received"));
                if (!bDownloadingConfiguration) {
                    handleDownloadProfileAndConnect();
                }
                else {
                    Log.e("TunnelClient", logStr("Profile download already in progress skipping DOWNLOAD_PROFILE_AND_CONNECT_VPN call"));
                }
            } else if ("com.cytalia.via.vpn.service.action.CONNECT_VPN".equals(action)) {

                handleConnect();
            } else if ("com.cytalia.via.vpn.service.action.DISCONNECT_VPN".equals(action)) {
                // asked for by the user or the MDM: no reconnect follows
                mViaData.manualDisconnect = true;
                disconnect();
            } else if ("com.cytalia.via.vpn.service.action.IKE_XAUTH".equals(action)) {
                String user = intent.getStringExtra("com.cytalia.via.intent.extra.IkeXauthCredUser");
                String pass = intent.getStringExtra("com.cytalia.via.intent.extra.IkeXauthCredPswd");
                ikeXauth(user, pass);
            } else if ("com.cytalia.via.vpn.service.action.INIT_AND_CONNECT_VPN".equals(action)) {
                VpnService.prepare(this);
                // connect runs only when online and isReadyToConnect holds; otherwise just the
                // state is logged.
                if (true == EnvironmentProvider.isOnline(this) && mViaData.isReadyToConnect()) {
                    connect();
                } else {
                    Log.i("TunnelClient", logStr("VPN state: " + mViaData.vpnState));
                }
            } else {
                Log.e("TunnelClient", logStr(String.format("Unknown action : %s", action)));
            }
        } else {
            Log.e("TunnelClient", logStr("Intent action is null"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public synchronized void protect_socket(int fd) {
        Log.i("TunnelClient", logStr(String.format("Protecting socket fd %d", fd)));
        // protect keeps this socket's traffic out of the VPN; a failure only logs, and binding
        // still runs.
        if (!protect(fd)) {
            Log.e("TunnelClient", logStr("failded to protect socket fd"));
        }
        // Bind the socket to the network that owns the interface IP.
        bindSocketToInterfaceNetwork(fd);
    }

    void releaseWakeLock(PowerManager.WakeLock lock) {
        if(null !=lock && lock.isHeld()) {
            lock.release();
        }
    }

    /**
     * Delegates to the store; any exception gives false.
     */
    public boolean verifyCerificate(byte[] encoded, boolean checkTrust) {

        Log.i("TunnelClient", logStr("Certificate verification"));

        boolean result = false;
        try {
            final CertificateStore store = CertificateStore.getInstance();

            result = store.verifyBytes(encoded, checkTrust);
        }
        catch (Exception e) {

            Log.e("TunnelClient", logStr("Certificate verification error"), e);
        }

        return result;
    }
    // JNI methods.
    private native String jniGetInterfaceName(int fd);
    /**
     * Must succeed before native configuration in connect; jniResetReference in onDisconnected
     * undoes it.
     */
    private native boolean jniSetReference();
    private native boolean jniResetReference();
    private native boolean jniVpnHandleTun(int fd);
    private native boolean jniVpnConfigureClientLogging(int client_logging);
    private native boolean jniVpnConfigurePsk(String hostUrl, boolean isCC, int dhGroup, String domain1, String identity, String key, boolean suppress);
    private native boolean jniVpnConfigureMschap(String hostUrl, boolean isCC, int dhGroup, String domain1);
    private native boolean jniVpnSetCredentials(String user, String pass);
    private native boolean jniVpnConfigureCC(int def_logging);
    private native boolean jniVpnConfigureCert(String hostUrl, boolean isCC, int dhGroup, String domain1,
                                               int authGroup, byte[] cert, byte[] rsaKey, String certUsername,int keyStrength,byte[][] ca);

    private native int jniVpnConfigureOCSP(boolean enableSplitTunnel, boolean enableTunnelAll, boolean enKeepAlive);
    private native int jniVpnConfigureRDN(byte[] rdn_username, byte[] rdn_password, byte[] rdn_cli_path, byte[] rdn_server_path);
    private native boolean jniVpnSetBestInterfaceIP(String source, String destination);
    private native boolean jniVpnInit();
    private native boolean jniVpnIkeInit();
    /**
     * Returns 0 on success; connect treats any other value as an IKE error id.
     */
    private native int jniVpnIkeConfigure(String id, int type, String server, String eapId, int lifetime,
                                          String[] encs, String[] auths, int seconds, int kbytes,int fips);
    private native boolean jniVpnShutdown();
    private native boolean jniVpnSuspend();
    private native boolean jniVpnWakeUp();
    private native boolean jniVpnSendHeartBeatMsg(String primaryController);
    private native boolean jniVpnConfigurePPK_ID(String ppk_id);
    private native boolean jniVpnConfigurePPK_Value(String ppk_value);
    private native boolean jniSetToS(int tos);
    private native boolean jniVpnSetDropNetworks(String dropNwList);

    /**
     * Called through mListener as the session changes state, so one call reaches every listener
     * registered via LocalBinder.
     */
    public interface VpnStateListener {
        public void onMaxConnection(Message msg);

        public void onVpnConnected();

        public void onVpnConnecting();

        public void onVpnConnectionError();

        public void onVpnDisconnected();

        public void onVpnDisconnecting();

        public void onVpnRevoke();

        public void onVpnSuspended();

        public void onVpnWokeUp();

        public void onXauthRequest(Message msg);

        public void onXauthSAMLRequest();
    }
    /**
     * Values of Message.what posted to mHandler and dispatched by handleMessage; each must stay
     * distinct.
     */
    private final class MessageCodes {

        public static final int DISCONNECT = 6;
        public static final int DISCONNECTED = 2;
        public static final int CONNECTED = 1;
        public static final int ERROR = -1;
        public static final int IKE_XAUTH_CRED_REQUEST = 5;
        public static final int IKE_XAUTH_SAML_REQUEST = 7;
        public static final int MAX_CONNECTION = 8;
        public static final int REVOKE = 0;
        public static final int SUSPENDED = 3;
        public static final int WOKEUP = 4;
    }


    /**
     * Returned by onBind to clients binding without the VpnService action.
     */
    public class LocalBinder extends Binder {

        public void setVpnStateListener(VpnStateListener listener) {
            // The set ignores a listener already registered; from the first registration on,
            // mListener is the fan-out proxy.
            mListeners.add(listener);
            mListener = mAllListeners;
        }
    }

    /**
     * Holds what onIkeResult received until onInitInterfaceUp uses it; mtu stays -1 until set.
     */
    private static class IkeResult {
        public String address;
        public String[] dnsServers;
        public int mtu = -1;
        public String lastLogonTime;
    }

    /**
     * First step of the download chain: success moves on to onLoggedOnController, failure clears
     * bDownloadingConfiguration.
     */
    private class LoginOnControllerTaskEx
            extends LoginOnControllerTask {

        public LoginOnControllerTaskEx(int value) {
            super(ViaVpnService.this);
            m_authType = value;
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            Log.e("TunnelClient", logStr("**** VIA login failed due to invalid credentials"));
            bDownloadingConfiguration = false;
        }

        @Override
        protected void onResult(Void v) {

            Log.i("TunnelClient", logStr("Login Controller task onResult"));
            // super.onResult runs first, then the chain continues.
            super.onResult(v);
            onLoggedOnController();
        }
    }

    /**
     * Download step of the chain: success hands the config to onConfigDownloaded, failure clears
     * bDownloadingConfiguration.
     */
    private class ViaConfigDownloadTaskEx
            extends ConfigDownloadTask {

        public ViaConfigDownloadTaskEx() {
            super(ViaVpnService.this);
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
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
     * Static, so it holds no reference to the service, only the shared ViaData, whose
     * configUpdateInProgress it sets on construction and clears on either outcome.
     */
    private static class ViaConfigUpdateTaskEx
            extends ConfigUpdateTask {

        ViaData viaGlobalData;

        public ViaConfigUpdateTaskEx(Context context) {
            super(context);
            viaGlobalData = ViaApplication.getInstance().getViaData();
            viaGlobalData.configUpdateInProgress = true;
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            viaGlobalData.configUpdateInProgress = false;
        }

        @Override
        protected void onResult(Boolean result) {
            super.onResult(result);
            viaGlobalData.configUpdateInProgress = false;
        }
    }
}
