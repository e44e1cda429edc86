/*
 * Runs a bound Android service that takes management requests through a Messenger and answers each
 * one on the request's replyTo Messenger. Each reply carries the request's id under "message_id"
 * and a result under "return_code". handleMessage reads the id from the request bundle and
 * dispatches to a handler. Each handler first checks the shared ViaData state, meaning the VPN
 * state and whether a config is loaded, before it acts. VPN connect and disconnect are passed to
 * ViaVpnService as intents; the service is bound first so that its state callbacks reach this
 * class, which pushes them to clients that sent connect or disconnect requests. Profile download
 * chains a login task and a config download task through the static login fields, certificate work
 * runs on AsyncTasks, and a profile delete received while the VPN is up waits for the disconnect
 * callback.
 */
package com.cytalia.via;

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
import android.util.Log;

import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;
import app.vpn.core.ViaKeyStore;

import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_CONN_STATE;
import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_MSG_ID;
import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_RET_CODE;
import com.cytalia.via.config.ConfigDownloadTask;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.config.SplitTunnelRoute;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.vpn.ViaVpnService;
import com.cytalia.via.vpn.VpnState;

import java.io.File;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements VpnStateListener so that ViaVpnService reports its state changes here, and
 * Handler.Callback so that the messenger's handler sends every incoming request to handleMessage.
 */
public class ViaMGMTService extends Service implements ViaVpnService.VpnStateListener, Handler.Callback {
    final private static String LOG_PREFIX = "ArubaVIA-MgmtService ";
    /**
     * Created the first time onBind runs, then shared by every client that binds afterwards.
     */
    Messenger messenger;
    /**
     * Holds the clients that sent VPN_CONNECT or VPN_DISCONNECT; they receive the VPN_STATE
     * pushes. A client is removed when a send to it fails, and the whole set is emptied in
     * onUnbind; the set keeps no duplicates.
     */
    private final Set<Messenger> observers = new HashSet<Messenger>();
    /**
     * Filled from a PROFILE_DOWNLOAD request and read by the login task, the config download and
     * saveLoginData. Because the fields are static, they outlive this service instance within the
     * process and are shared with any other instance.
     */
    static String mVIAGateway = "";
    static String mVIAUsername = "";
    static String mVIAPassword = "";
    static String mVIAAuthProfile = "";
    /**
     * Within this class, only ProfileDeleter writes this flag, and it sets it to false.
     */
    static boolean profileClearRequested = false;

    /**
     * Holds the PROFILE_DELETE requests that arrived while the VPN was up. onVpnDisconnected runs
     * each entry, which clears the profile and sends the pending reply, and then empties the list.
     */
    private final List<ProfileDeleter> profileDeleters = Collections.synchronizedList(new ArrayList<ProfileDeleter>());

    /**
     * Bound before every connect, disconnect or deferred delete so that this service becomes the
     * VPN state listener; unbound in onVpnDisconnected and onDestroy. The cast works only while
     * the binder is ViaVpnService's LocalBinder.
     */
    final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the VPN service, register for its state changes
            ViaVpnService.LocalBinder binder = (ViaVpnService.LocalBinder) service;
            binder.setVpnStateListener(ViaMGMTService.this);
        }

        // Android calls this only when the bound service's process is lost; the listener is
        // registered again only by a later bind.
        public void onServiceDisconnected(ComponentName arg0) {
            Log.wtf("ArubaVia", "VIA VPN service has been unexpectedly disconnected");
        }
    };

    /**
     * Writes the four static login values both to persistent preferences and to the in-memory
     * ViaData so that the two agree. It is called only from onConfigDownloaded, after that method
     * may have set the password to null.
     */
    private void saveLoginData() {
        ViaPreferences vPref = new ViaPreferences(this);
        vPref.setLoginSettings(mVIAGateway, mVIAUsername, mVIAPassword, mVIAAuthProfile);

        ViaData viaData = ViaApplication.getInstance().getViaData();
        viaData.loginServer = mVIAGateway;
        viaData.loginUsername = mVIAUsername;
        viaData.loginPassword = mVIAPassword;
        viaData.loginAuthProfile = mVIAAuthProfile;
    }

    /**
     * Second step of a profile download, reached from the login task's onResult through
     * relayLoggedOnController. When online, it starts a config download from the same gateway, and
     * ViaConfigDownloadTaskEx or onConfigDownloaded sends the reply later; when offline, it
     * replies at once so the client is not left waiting.
     */
    private void onLoggedOnController(final Messenger replyTo) {
        if (EnvironmentProvider.isOnline(this)) {
            ViaConfigDownloadTaskEx configTask = new ViaConfigDownloadTaskEx(replyTo);
            configTask.setAuthType(1);
            configTask.execute(mVIAGateway);
        } else {
            Log.e(LOG_PREFIX, "**** VIA login success, but unable to reach VIA server for config download");
            sendReply(replyTo,
                    VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD,
                    VIA_MGMT_RET_CODE.ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN);
        }
    }

    /**
     * Accepts every state except DISCONNECTED and DISCONNECTING, so CONNECTING and SUSPENDED are
     * also disconnected. SUCCESS means only that the request was handed to the VPN service;
     * observers learn of the finished disconnect from onVpnDisconnected.
     */
    private void handleVpnDisconnect(final ViaApplication app, final Message msg) {
        final VIA_MGMT_RET_CODE res;
        String message = "**** Received VPN DISCONNECT message";
        Log.i(LOG_PREFIX, message);

        if (app.getViaData().vpnState != VpnState.DISCONNECTED &&
                app.getViaData().vpnState != VpnState.DISCONNECTING) {
            Log.e(LOG_PREFIX, "**** VIA connected, trying to disconnect now");
            // Binds before the intent is sent so that this service is registered as listener for
            // the resulting disconnect callback.
            bindService(new Intent(this, ViaVpnService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
            app.getViaData().loggedIn = true;

            // The action string must be one that ViaVpnService handles, and setClass makes the
            // intent explicit.
            Intent vpnIntent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
            vpnIntent.setClass(getBaseContext(), ViaVpnService.class);
            startService(vpnIntent);

            res = VIA_MGMT_RET_CODE.SUCCESS;
        } else {
            message = "****VPN disconnect operations can be done only in connected state";
            Log.e(LOG_PREFIX, message);

            res = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        }

        sendReply(msg.replyTo, VIA_MGMT_MSG_ID.VPN_DISCONNECT, res);
    }

    /**
     * Maps the five known VpnState values one-to-one onto the management enum; any other value
     * becomes UNKNOWN. For example, SUSPENDED is reported as SUSPENDED, always with SUCCESS and a
     * single "vpn_state" entry.
     */
    private void handleVpnState(final ViaApplication app, final Message msg) {
        final String message = "**** Received VPN State message";
        Log.i(LOG_PREFIX, message);

        final VIA_MGMT_CONN_STATE refCLState;
        switch (app.getViaData().vpnState) {
            case CONNECTED:
                refCLState = VIA_MGMT_CONN_STATE.CONNECTED;
                break;
            case DISCONNECTED:
                refCLState = VIA_MGMT_CONN_STATE.DISCONNECTED;
                break;
            case CONNECTING:
                refCLState = VIA_MGMT_CONN_STATE.CONNECTING;
                break;
            case DISCONNECTING:
                refCLState = VIA_MGMT_CONN_STATE.DISCONNECTING;
                break;
            case SUSPENDED:
                refCLState = VIA_MGMT_CONN_STATE.SUSPENDED;
                break;
            default:
                refCLState = VIA_MGMT_CONN_STATE.UNKNOWN;
                break;
        }

        sendReply(msg.replyTo,
                VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS, Collections.<String, Serializable>singletonMap("vpn_state", refCLState));
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so a request without "enable" turns
     * broadcasting off. notifyObservers in this class does not read this flag.
     */
    private void handleVpnStateBroadcast(final ViaApplication app, final Message msg) {
        final String message = "**** Received State broadcast message";
        Log.i(LOG_PREFIX, message);

        final boolean enable = msg.getData().getBoolean("enable");
        app.getViaData().broadcastVpnState = enable;

        sendReply(msg.replyTo,
                VIA_MGMT_MSG_ID.VPN_STATE_BROADCAST,
                VIA_MGMT_RET_CODE.SUCCESS);
    }

    /**
     * Runs at the start of every incoming message, not only once, so app.initialize() is called
     * again on each request.
     */
    private void initApp(final ViaApplication app) {
        Log.i(LOG_PREFIX, "App initialization...");
        if (app == null) {
            Log.e(LOG_PREFIX, "Can't initialize app. Null application object");
            return;
        }

        app.initialize();
    }


    /**
     * Starts from a copy of extraParam, or from an empty bundle, and then writes params over it.
     * message_id and return_code are set last and therefore override any key with the same name.
     * For example, if extra holds vpn_state=A and params holds vpn_state=B, the message carries B.
     */
    private static Message newViaMGMTMessage(final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode,
                                             final Map<String, Serializable> params, final Bundle extraParam) {
        Bundle b = new Bundle();

        if (extraParam != null) {
            b = new Bundle(extraParam);
        }

        for (Map.Entry<String, Serializable> e : params.entrySet()) {
            b.putSerializable(e.getKey(), e.getValue());
        }

        return newViaMGMTMessage(id, resCode, b);
    }

    private static Message newViaMGMTMessage(final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode,
                                             final Map<String, Serializable> params) {
        return newViaMGMTMessage(id, resCode, params, null);
    }

    /**
     * Takes a Message from Android's global pool and attaches b to it. The id and code are then
     * written into that same bundle, so b itself is changed.
     */
    private static Message newViaMGMTMessage(final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode, final Bundle b) {
        Message msg = Message.obtain();
        msg.setData(b);
        msg.getData().putSerializable("message_id", id);
        msg.getData().putSerializable("return_code", resCode);

        return msg;
    }

    /**
     * The Bundle copy constructor in the four-argument builder leaves the caller's bundle
     * unchanged, and the empty map adds nothing beyond it.
     */
    private static void sendReply(final Messenger replyTo,
                                  final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode, final Bundle b) {
        final Message reply = newViaMGMTMessage(id, resCode, new HashMap<String, Serializable>(), b);
        sendMessageTo(replyTo, reply);
    }

    /**
     * Sends a reply with no payload, only the id and the code.
     */
    private static void sendReply(final Messenger replyTo,
                                  final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode) {
        sendReply(replyTo, id, resCode, Collections.<String, Serializable>emptyMap());
    }

    /**
     * Copies params into a fresh HashMap before the message is built from it.
     */
    private static void sendReply(final Messenger replyTo,
                                  final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE resCode, Map<String, Serializable> params) {
        final Map<String, Serializable> toBeSent = new HashMap<String, Serializable>();
        toBeSent.putAll(params);

        final Message reply = newViaMGMTMessage(id, resCode, toBeSent);
        sendMessageTo(replyTo, reply);
    }

    /**
     * Returns false when the client gave no reply Messenger or when the send throws
     * RemoteException, which happens when the client's process is gone. notifyObservers uses this
     * false to drop the observer; a plain reply is simply lost.
     */
    private static boolean sendMessageTo(final Messenger replyTo, final Message reply) {
        if (replyTo == null) {
            return false;
        } else {
            try {
                replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e(LOG_PREFIX, "Send message back to mgmt app failed");
                return false;
            }
        }

        return true;
    }

    /**
     * Answers only in CONNECTED. The server details come from the controller at selectedProfile in
     * the loaded config. The packet counts add the ViaData counters to fields 2 and 10 of the
     * interface statistics for connectionId, and a field that cannot be parsed counts as 0. For
     * example, packetsIn 100 plus stats[2] "50" gives packet_recv 150. In any other state, the
     * reply carries an empty params map.
     */
    private void handleVpnConnectionInfo(final ViaApplication app, final Message msg) {
        final String message = "**** Received VPN Connection info message";
        Log.i(LOG_PREFIX, message);
        final VIA_MGMT_RET_CODE res;

        final VIA_MGMT_MSG_ID refId = VIA_MGMT_MSG_ID.VPN_CONNECTION_INFO;
        final Map<String, Serializable> params = new HashMap<String, Serializable>();

        if (app.getViaData().vpnState == VpnState.CONNECTED) {
            res = VIA_MGMT_RET_CODE.SUCCESS;

            final ViaData viaData = ViaApplication.getInstance().getViaData();
            // While connected, this requires viaConfig to be loaded and selectedProfile to be a
            // valid index into its controllers.
            params.put("server", viaData.viaConfig.controllers.get(viaData.selectedProfile).hostname);
            params.put("server_ip_inner",
                    viaData.viaConfig.controllers.get(viaData.selectedProfile).internalIp);
            params.put("client_ip_inner", viaData.assignedIp);
            params.put("vpn_start_time", viaData.startTime);
            int packetRecv = viaData.packetsIn;
            int packetSent = viaData.packetsOut;
            final String ifName = viaData.connectionId;
            final String[] stats = EnvironmentProvider.getNetStatistics(ifName);
            if (stats != null) {
                packetRecv += ViaHelper.parseInt(stats[2], 0);
                packetSent += ViaHelper.parseInt(stats[10], 0);
            }
            params.put("packet_recv", packetRecv);
            params.put("packet_sent", packetSent);
        } else {
            final String errorMessage = "VIA is not in connected state, can't  return VPN connection info.";
            Log.e(LOG_PREFIX, errorMessage);
            res = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        }

        sendReply(msg.replyTo, refId, res, params);
    }

    /**
     * Runs three checks in order: the config file exists, the network is online, and the state is
     * DISCONNECTED; the first check that fails decides the code. For example, with no config and
     * no network, the reply is ERROR_NO_CONFIG. Unlike download and delete, SUSPENDED is rejected
     * here. SUCCESS means only that the connect intent was started.
     */
    private void handleVpnConnect(final ViaApplication app, final Message msg) {
        final String message = "**** Received VPN CONNECT message";
        VIA_MGMT_RET_CODE res = VIA_MGMT_RET_CODE.SUCCESS;
        Log.i(LOG_PREFIX, message);

        if (!ConfigStorage.existsConfigFile(app)) {
            res = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
        } else if (!EnvironmentProvider.isOnline(app)) {
            res = VIA_MGMT_RET_CODE.ERROR_NO_NETWORK;
        } else if (app.getViaData().vpnState == VpnState.DISCONNECTED) {
            // Stores the request's preset values in ViaData for the VPN service to use; a missing
            // string key becomes "".
            app.getViaData().presetInterfaceIp = msg.getData().getString("ifipaddr", "");
            app.getViaData().presetUsername = msg.getData().getString("viauser", "");
            app.getViaData().presetPassword = msg.getData().getString("viapass", "");
            app.getViaData().presetCertAlias = msg.getData().getString("certalias", "");
            // A missing "dontInstallRoutes" reads as false, so routing is enabled unless the
            // client asks otherwise.
            app.getViaData().routingEnabled = !msg.getData().getBoolean("dontInstallRoutes");
            app.getViaData().disconnectInTrustedNetwork = msg.getData().getBoolean("disconnectInTrusted");
            Log.e(LOG_PREFIX, "**** VIA disconnected, trying to connect");
            bindService(new Intent(this, ViaVpnService.class), mConnection,
                    Context.BIND_AUTO_CREATE);

            Intent vpnIntent = new Intent("com.cytalia.via.vpn.service.action.CONNECT_VPN");
            vpnIntent.setClass(getBaseContext(), ViaVpnService.class);
            startService(vpnIntent);
        } else {
            final String errorMessage = "****VPN connect operations can be done only in disconnected state";
            Log.e(LOG_PREFIX, errorMessage);
            res = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        }

        sendReply(msg.replyTo, VIA_MGMT_MSG_ID.VPN_CONNECT, res);
    }

    /**
     * Allowed only in DISCONNECTED or SUSPENDED. The four request strings are copied into the
     * static fields before the later checks, so even a request rejected afterwards overwrites
     * them. A loaded config must first be removed with PROFILE_DELETE, and all four values must be
     * non-null.
     */
    private void handleProfileDownload(final ViaApplication app, final Message msg) {
        final String message = "**** Received Profile download message";
        VIA_MGMT_RET_CODE res;
        Log.i(LOG_PREFIX, message);

        res = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        boolean send = true;
        if (app.getViaData().vpnState != VpnState.DISCONNECTED &&
                app.getViaData().vpnState != VpnState.SUSPENDED) {
            final String errorMessage = "VIA profile download operations can be done only in disconnected state";
            Log.e(LOG_PREFIX, errorMessage);
            res = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        } else {
            mVIAGateway = msg.getData().getString("viaserver");
            mVIAUsername = msg.getData().getString("viauser");
            mVIAPassword = msg.getData().getString("viapass");
            mVIAAuthProfile = msg.getData().getString("viaauthprofile");


            if (app.getViaData().viaConfig != null) {
                String errorMessage = "VIA Profile already present, profile has to be cleared from the app";
                Log.e(LOG_PREFIX, errorMessage);
                res = VIA_MGMT_RET_CODE.ERROR_PROFILE_ALREADY_PRESENT;
            } else {
                if (mVIAGateway != null && mVIAUsername != null && mVIAPassword != null && mVIAAuthProfile != null) {
                    if (EnvironmentProvider.isOnline(this)) {
                        final LoginOnControllerTaskEx task = new LoginOnControllerTaskEx(msg.replyTo, 1);
                        task.execute(mVIAGateway, mVIAUsername, mVIAPassword, mVIAAuthProfile);
                        // Suppresses the immediate reply. The answer comes later from
                        // LoginOnControllerTaskEx.onError, from onLoggedOnController, from
                        // ViaConfigDownloadTaskEx.onError or from onConfigDownloaded.
                        send = false;
                    } else {
                        final String errorMessage = "Unable to reach VIA server at this time";
                        Log.e(LOG_PREFIX, errorMessage);

                        res = VIA_MGMT_RET_CODE.ERROR_SERVER_UNREACHABLE;
                    }
                } else {
                    String errorMessage = "Bad parameter passed to VIA for config download";
                    Log.e(LOG_PREFIX, errorMessage);
                    res = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;
                }
            }
        }

        if (send) {
            sendReply(msg.replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, res);
        }
    }

    /**
     * In DISCONNECTED or SUSPENDED, it clears the profile at once and replies, or answers
     * ERROR_NO_CONFIG when no config is loaded. In any other state it sends no reply here: it
     * queues a ProfileDeleter and asks the VPN service to disconnect, and the deleter replies
     * SUCCESS from onVpnDisconnected.
     */
    private void handleProfileDelete(final ViaApplication app, final Message msg) {
        Log.i("ArubaVIA-ProfilerService", "Profile clear was requested, clearing it now");
        if (app.getViaData().vpnState == VpnState.DISCONNECTED ||
                app.getViaData().vpnState == VpnState.SUSPENDED) {
            VIA_MGMT_RET_CODE res = VIA_MGMT_RET_CODE.SUCCESS;

            if (app.getViaData().viaConfig != null) {
                ViaHelper.clearProfile(true, true);

                ViaApplication.getInstance().getViaData().profilesChanged = true;
                Log.i("ArubaVIA-ProfilerService", "VIA profile has been cleared");
            } else {
                Log.e("ArubaVIA-ProfilerService", "VIA profile delete failed, profile not present.");
                res = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
            }

            sendReply(msg.replyTo, VIA_MGMT_MSG_ID.PROFILE_DELETE, res);
        } else {
            Log.i("ArubaVIA-ProfilerService", "**** VIA connected, trying to disconnect now");

            // The profile is cleared once the VPN reports it is disconnected
            profileDeleters.add(new ProfileDeleter(msg.replyTo));

            // Binds so that the disconnect callback, which runs the queued deleter, reaches this
            // service.
            bindService(new Intent(this, ViaVpnService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
            Intent vpnIntent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
            vpnIntent.setClass(getApplicationContext(), ViaVpnService.class);
            startService(vpnIntent);
        }
    }

    /**
     * When cert bytes, password and alias are all present, one task imports the client certificate
     * and, if both CA fields are also present, the CA certificate. When only the CA pair is
     * present, the CA is installed alone with a null password. Any other mix gets
     * ERROR_BAD_PARAMETER. For example, cert bytes and alias without a password but with a CA pair
     * install only the CA. Every accepted path sends one CERT_ADD reply from its task.
     */
    private void handleCertAdd(final ViaApplication app, final Message msg) {
        boolean bParamsOK = false;

        final byte[] certBytes = msg.getData().getByteArray("viacertbytes");
        final String certPass = msg.getData().getString("viacertpass");
        final String certAlias = msg.getData().getString("viacertalias");
        final String cacertAlias = msg.getData().getString("viacacertalias");//自定义CA证书别名

        final byte[] cacertBytes = msg.getData().getByteArray("viacacertbytes");//自定义CA证书原始数据

        final boolean caCert = cacertBytes != null && cacertAlias != null;
        if (certBytes != null && certPass != null && certAlias != null) {
            // a CA certificate given with it is installed by the same task, under its one reply
            new CertInstallerFromFile(certBytes, certPass, certAlias, msg.replyTo, caCert ? cacertBytes : null, cacertAlias).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // THREAD_POOL_EXECUTOR lets this task run in parallel with other certificate tasks
            // instead of queuing behind them on the serial executor.
            bParamsOK = true;
        } else if (caCert) {
            new CertInstallerFromFile(cacertBytes, null, cacertAlias, msg.replyTo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            bParamsOK = true;
        }

        if (!bParamsOK) {
            Log.e(LOG_PREFIX, "VIA certificate provisioning unsuccessful due to bad parameter");
            sendReply(msg.replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER);
        }
    }

    /**
     * A null alias is rejected here, because CertRemove treats a null alias as a request to remove
     * every certificate; that case is reached only through CERT_REMOVE_ALL.
     */
    private void handleCertRemove(final ViaApplication app, final Message msg) {
        final String certAlias = msg.getData().getString("viacertalias");
        if (certAlias != null) {
            new CertRemove(certAlias, msg.replyTo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.e(LOG_PREFIX, "VIA certificate remve  unsuccessful due to bad parameter");
            sendReply(msg.replyTo, VIA_MGMT_MSG_ID.CERT_REMOVE, VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER);
        }
    }

    /**
     * Requires an address, the DISCONNECTED state and a loaded config. The first controller whose
     * hostname equals the address exactly, case included, becomes the selected profile in both
     * preferences and ViaData. For example, with controllers [a, b] and address "b", the selected
     * index becomes 1; with no match, the reply is ERROR_BAD_PARAMETER.
     */
    private void handleSetDefaultServer(final ViaApplication app, final Message msg) {
        final String message = " Reveived default server change requested";
        VIA_MGMT_RET_CODE res = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        Log.i("ArubaVIA-ProfilerService", message);
        String address = msg.getData().getString("viaserver");

        if (address != null) {
            Log.i("ArubaVIA-ProfilerService", String.format("Supplied server =  , %s .",
                    address));
            if (app.getViaData().vpnState == VpnState.DISCONNECTED) {

                if (app.getViaData().viaConfig != null) {
                    final List<ControllerEntry> availableControllers = app.getViaData().viaConfig.controllers;
                    Log.i("ArubaVIA-ProfilerService", String.format("Number of contrllers in VIA connection profile = %d .",
                            app.getViaData().viaConfig.controllerCount));
                    boolean haveMatch = false;

                    for (ControllerEntry controller : availableControllers) {
                        Log.i("ArubaVIA-ProfilerService", String.format("Comparing supplied server address with profile value =  %s",
                                controller.hostname));
                        if (controller.hostname.compareTo(address) == 0) {
                            final ViaPreferences vPref = new ViaPreferences(this);
                            vPref.setController(availableControllers.indexOf(controller));
                            app.getViaData().setSelectedProfile(availableControllers.indexOf(controller));
                            haveMatch = true;
                            Log.i(LOG_PREFIX, "VIA set default server sucsess");
                            res = VIA_MGMT_RET_CODE.SUCCESS;
                            break;
                        }
                    }

                    if (!haveMatch) {
                        Log.e(LOG_PREFIX, "VIA set default server faild, suplied server does not match with servers configured in the connection profile.");
                        res = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;
                    }
                } else {
                    Log.e(LOG_PREFIX, "VIA set default server faild, VIA does not contain any profile");
                    res = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
                }

            } else {
                Log.e(LOG_PREFIX, "VIA set default server faild, VIA is not in disconnected state");
                res = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
            }

        } else {
            Log.e(LOG_PREFIX, "VIA set default server faild, suplied server address is null");
            res = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;

        }

        sendReply(msg.replyTo, VIA_MGMT_MSG_ID.SET_DEFUALT_SERVER, res);
    }


    /**
     * Synchronizing on the class object ensures that only one Messenger is created, and every bind
     * returns its binder. Handler(this) uses the looper of the thread running onBind, which for a
     * Service is the main thread, so requests are handled there.
     */
    @Override
    public IBinder onBind(Intent intent) {

        synchronized (ViaMGMTService.class) {
            if (messenger == null) {
                messenger = new Messenger(new Handler(this));
            }
        }

        return messenger.getBinder();
    }

    /**
     * The connecting and disconnecting callbacks send nothing to observers; only the final states
     * are pushed.
     */
    @Override
    public void onVpnConnecting() {
    }

    @Override
    public void onVpnConnected() {
        Log.i(LOG_PREFIX, "onVpnConnected()");
        final ViaData viaData = ViaApplication.getInstance().getViaData();
        final List<SplitTunnelRoute> routesList = viaData.viaConfig.splitTunnels;
        final ArrayList<String> splitTuns;
        if (routesList == null) {
            splitTuns = new ArrayList<>(1);
            splitTuns.add("0.0.0.0/0");
        } else {
            splitTuns = new ArrayList<>(routesList.size());
            for (SplitTunnelRoute route : routesList) {
                splitTuns.add(route.address + "/" + route.prefixLength);
            }
        }

        final Message reply = newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS,
                Collections.<String, Serializable>singletonMap("vpn_state", VIA_MGMT_CONN_STATE.CONNECTED));
        // These keys are added after message_id and return_code are set, so they sit alongside
        // them in the same bundle.
        reply.getData().putStringArrayList("split_tunnels", splitTuns);
        reply.getData().putString("vpn_assigned_ip", viaData.assignedIp);

        notifyObservers(reply);
    }

    /**
     * Only logged; no state is pushed to observers.
     */
    @Override
    public void onVpnRevoke() {
        Log.i(LOG_PREFIX, "onVpnRevoke()");
    }

    @Override
    public void onVpnConnectionError() {
        Log.e("ArubaVIA-MgmtService", "onVpnConnectionError() called");
    }

    @Override
    public void onVpnDisconnecting() {
    }

    /**
     * Observers are told first; then each pending deleter clears the profile and replies, the list
     * is emptied, and the VPN service is unbound. unbindService throws IllegalArgumentException
     * when nothing is bound, for example on a second disconnect callback, which is why the call is
     * guarded.
     */
    @Override
    public void onVpnDisconnected() {
        Log.i(LOG_PREFIX, "onVpnDisconnected()");
        Message reply = newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS,
                Collections.<String, Serializable>singletonMap("vpn_state", VIA_MGMT_CONN_STATE.DISCONNECTED));

        notifyObservers(reply);
        for (ProfileDeleter profileDeleter : profileDeleters) {
            profileDeleter.onVpnDisconnected();
        }
        profileDeleters.clear();

        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // The service was not bound
        }
    }

    /**
     * Reports the wake-up as a fresh CONNECTED push, with the current routes and IP.
     */
    @Override
    public void onVpnWokeUp() {
        this.onVpnConnected();
    }

    /**
     * Unlike the connected push, this one carries no routes or IP.
     */
    @Override
    public void onVpnSuspended() {
        Log.i(LOG_PREFIX, "onVpnSuspended()");
        final Message reply = newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS,
                Collections.<String, Serializable>singletonMap("vpn_state", VIA_MGMT_CONN_STATE.SUSPENDED));

        notifyObservers(reply);
    }

    /**
     * This callback and the two that follow are empty in this service.
     */
    @Override
    public void onXauthRequest(final Message msg) {

    }

    @Override
    public void onXauthSAMLRequest() {

    }

    @Override
    public void onMaxConnection(final Message msg) {
    }


    /**
     * Android calls this once every client has unbound, so a later bind starts with no observers.
     * Returning super's value, false by default, means onRebind is not used.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        observers.clear();
        return super.onUnbind(intent);
    }

    /**
     * Same guarded unbind as in onVpnDisconnected, for the case where the service was never bound
     * or was already unbound.
     */
    @Override
    public void onDestroy() {
        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // The service was not bound
        }
        super.onDestroy();
    }

    /**
     * A Set keeps a repeated connect from the same client from registering it twice, since
     * Messengers compare by their binder; a request without a replyTo is ignored.
     */
    private void registerObserver(Message msg) {
        if (msg != null && msg.replyTo != null) {
            observers.add(msg.replyTo);
        }
    }

    /**
     * Each observer gets its own copy, because a single Message cannot be sent to more than one
     * target, and the template itself is never sent. Failed clients are collected and removed
     * after the loop, since removing from the HashSet while iterating it would throw
     * ConcurrentModificationException.
     */
    private void notifyObservers(Message msg) {
        Set<Messenger> deadClients = new HashSet<Messenger>();

        for (Messenger replyTo : observers) {
            Message toBeSent = Message.obtain(msg);
            if (!sendMessageTo(replyTo, toBeSent)) {
                deadClients.add(replyTo);
            }
        }

        observers.removeAll(deadClients);
    }

    /**
     * With a null alias, it resets the whole key store and replies CERT_REMOVE_ALL. Otherwise it
     * removes the alias if present, or answers ERROR_CERT_NOT_AVAILABLE. A CertInstallException
     * gives ERROR_GENERAL under whichever id was already chosen.
     */
    private static class CertRemove extends AsyncTask<Void, Void, Boolean> {

        private final String mAlias;
        private final Messenger replyTo;

        private CertRemove(final String alias, final Messenger msgReplyTo) {
            this.mAlias = alias;
            this.replyTo = msgReplyTo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final CertificateStore certStore = CertificateStore.getInstance();
            final ViaKeyStore keyHelper = certStore.getKeyHelper();
            VIA_MGMT_RET_CODE code = VIA_MGMT_RET_CODE.SUCCESS;
            boolean result = false;
            VIA_MGMT_MSG_ID msgId = VIA_MGMT_MSG_ID.CERT_REMOVE;
            try {

                if (mAlias == null) {
                    msgId = VIA_MGMT_MSG_ID.CERT_REMOVE_ALL;
                    keyHelper.reset();
                    Log.i("ArubaVIA-MgmtService", "Certificate removal all certificate removed successfully. ");
                    code = VIA_MGMT_RET_CODE.SUCCESS;
                    result = true;
                } else {

                    if (keyHelper.hasAlias(mAlias)) {
                        keyHelper.removeEntry(mAlias);
                        Log.i("ArubaVIA-MgmtService", "Certificate removal successful for alias: " + mAlias);
                        code = VIA_MGMT_RET_CODE.SUCCESS;
                        result = true;
                    } else {
                        Log.i("ArubaVIA-MgmtService", "Certificate removal failed, certificate not found for alias: " + mAlias);
                        code = VIA_MGMT_RET_CODE.ERROR_CERT_NOT_AVAILABLE;
                    }
                }
            } catch (CertInstallException e) {
                Log.e("ArubaVIA-MgmtService", "Cannot delete certificate " + mAlias, e);
                code = VIA_MGMT_RET_CODE.ERROR_GENERAL;
            }
            // The reply is sent from the background thread, before onPostExecute runs on the main
            // thread.
            replyWithCode(replyTo, msgId, code);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                finish(mAlias);
            } else {
                finish();
            }
        }

        private void finish(final String alias) {

        }

        private void finish() {
            finish(null);
        }
    }

    /**
     * A non-null password means the bytes are imported as PKCS#12 under the alias; a null password
     * installs them as a plain certificate. An optional CA certificate follows, and a
     * CertInstallException from either step gives one ERROR_GENERAL reply. Nothing here undoes the
     * first install if the CA step then fails.
     */
    private static class CertInstallerFromFile extends AsyncTask<Void, Void, Boolean> {
        private static final String LOG_PREFIX = "[VIA Profiler Service certificate installer]";

        private File mCertFile;
        private byte[] mCertFileBinary;
        private final String mPassword;
        private final String mAlias;
        private final Messenger replyTo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final ViaKeyStore keyHelper = CertificateStore.getInstance().getKeyHelper();
            boolean result = false;

            try {

                if (mPassword != null) {
                    keyHelper.importPkcs12Bytes(mCertFileBinary, mPassword, mAlias);
                } else {
                    keyHelper.installCertificateBytes(mCertFileBinary, mPassword, mAlias);
                }
                if (mCaCertBinary != null) {
                    keyHelper.installCertificateBytes(mCaCertBinary, null, mCaAlias);
                }

                result = true;
                Log.i(LOG_PREFIX, "Certificate provisioning successful");
                replyWithCode(replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.SUCCESS);
            } catch (CertInstallException e) {
                Log.e("ArubaVia", LOG_PREFIX + " Cannot install cert from file " + mCertFile, e);
                replyWithCode(replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.ERROR_GENERAL);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                finish(mAlias);
            } else {
                finish();
            }
        }

        /**
         * Runs on the main thread after a successful install. Only PKCS#12 imports, those with a
         * non-null password, are recorded, and only while a config is loaded: the alias is bound
         * to the selected profile's IKE certificate, and all aliases are saved to preferences.
         */
        private void finish(String alias) {
            final ViaData viaData = ViaApplication.getInstance().getViaData();
            if (alias != null && mPassword != null && viaData.viaConfig != null) {
                viaData.setIkeCertificateAlias(viaData.selectedProfile, alias);
                new ViaPreferences(ViaApplication.getInstance()).setIkeCertificates(viaData.ikeCertificateAliases);
            }
        }

        private void finish() {
            finish(null);

        }

        /**
         * Set only by the six-argument constructor; when left null, the CA step in doInBackground
         * is skipped.
         */
        private byte[] mCaCertBinary;
        private String mCaAlias;

        /**
         * Delegates to the four-argument constructor and then adds the CA bytes and alias.
         */
        private CertInstallerFromFile(final byte[] certFileBinary, final String password, final String alias, final Messenger msgReplyTo,
                                      final byte[] caCertBinary, final String caAlias) {
            this(certFileBinary, password, alias, msgReplyTo);
            this.mCaCertBinary = caCertBinary;
            this.mCaAlias = caAlias;
        }

        private CertInstallerFromFile(final byte[] certFileBinary, final String password, final String alias, final Messenger msgReplyTo) {
            this.mCertFileBinary = certFileBinary;
            this.mCertFile = null;
            this.mPassword = password;
            this.mAlias = alias;
            this.replyTo = msgReplyTo;
        }

        private CertInstallerFromFile(final File certFile, final String password, final String alias, final Messenger msgReplyTo) {
            this.mCertFile = certFile;
            this.mPassword = password;
            this.mAlias = alias;
            this.replyTo = msgReplyTo;
        }
    }


    /**
     * Lists every alias in the certificate store under "cert_list" and adds each certificate's
     * encoded bytes under its own alias as the key. An alias whose encoding fails stays in the
     * list but has no bytes. The reply is sent in finally, so the client always gets
     * CERT_GET_LIST, with SUCCESS only when the listing finished.
     */
    private static class GetAllCertsTask extends AsyncTask<Void, Void, Boolean> {
        private final Messenger replyTo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }

        private GetAllCertsTask(final Messenger msgReplyTo) {
            replyTo = msgReplyTo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VIA_MGMT_RET_CODE res = VIA_MGMT_RET_CODE.ERROR_GENERAL;
            final Bundle retList = new Bundle();

            try {
                final CertificateStore certStore = CertificateStore.getInstance();
                final ViaKeyStore keyStore = certStore.getKeyHelper();
                final ArrayList<String> aliases = certStore.listAliases();
                retList.putStringArrayList("cert_list", aliases);

                for (int i = 0; i < aliases.size(); i++) {
                    final String alias = aliases.get(i);
                    final Certificate cert = keyStore.getCertificate(alias);
                    try {
                        retList.putByteArray(alias, cert.getEncoded());
                    } catch (CertificateEncodingException e) {
                        Log.e("ArubaVIA-MgmtService", "Cannot get encoded cert for alias:" + alias, e);
                    }
                }

                res = VIA_MGMT_RET_CODE.SUCCESS;
            } catch (CertInstallException e) {
                Log.e("ArubaVIA-MgmtService", "Cannot get aliases from private key storage", e);
            } finally {
                replyWithBundle(replyTo, VIA_MGMT_MSG_ID.CERT_GET_LIST, res, retList);
            }

            return false;
        }
    }

    /**
     * An inner class, so it can reach the service. An error gives ERROR_GENERAL, and a result goes
     * on to onConfigDownloaded; the superclass handlers run first in both cases.
     */
    private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
        final private Messenger replyTo;

        public ViaConfigDownloadTaskEx(final Messenger msgReplyTo) {
            super(ViaMGMTService.this);
            this.replyTo = msgReplyTo;
        }

        @Override
        protected void onError(Exception exception) {
            super.onError(exception);
            final String errorMessage = "**** VIA Config Download failed, check connectivity";
            Log.e(LOG_PREFIX, errorMessage);

            ViaMGMTService.this.replyWithCode(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, VIA_MGMT_RET_CODE.ERROR_GENERAL);
        }

        @Override
        protected void onResult(ViaConfig result) {
            super.onResult(result);
            relayConfigDownloaded(ViaMGMTService.this, result, replyTo);
        }
    }

    /**
     * The steps run in order: the password is dropped if the config forbids saving it, so it is
     * never persisted; the login data is saved; the old profile is cleared and the new config is
     * applied; profilesChanged is set; the crypto library is started with the config's FIPS mode;
     * and finally SUCCESS is sent.
     */
    private void onConfigDownloaded(final ViaConfig result, final Messenger replyTo) {
        if (!result.vpnOptions.savePasswords) {
            mVIAPassword = null;
        }
        saveLoginData();

        ViaHelper.clearProfile(false, false);
        ViaHelper.applyConfig(result);

        ViaApplication.getInstance().getViaData().profilesChanged = true;

        Log.i("ArubaVia", String.format("Initializing crypto library on config download with FIPS = %d.", result.fipsMode));
        ViaApplication.getInstance().initMocana(result.fipsMode);

        replyWithCode(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, VIA_MGMT_RET_CODE.SUCCESS);
    }

    /**
     * These package-level static wrappers let the static nested task classes send replies without
     * a service instance.
     */
    static void replyWithCode(final Messenger replyTo, final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE code) {
        sendReply(replyTo, id, code);
    }

    static void replyWithBundle(final Messenger replyTo, final VIA_MGMT_MSG_ID id, final VIA_MGMT_RET_CODE code, final Bundle bundle) {
        sendReply(replyTo, id, code, bundle);
    }

    /**
     * Every login failure is reported as ERROR_INVALID_CREDENTIALS, whatever the exception. On
     * success, the chain continues in onLoggedOnController. m_authType is set after the superclass
     * constructor has run.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {
        private final Messenger replyTo;

        public LoginOnControllerTaskEx(final Messenger msgReplyTo, final int auth) {
            super(ViaMGMTService.this);
            replyTo = msgReplyTo;
            m_authType = auth;
        }

        @Override
        protected void onError(Exception exception) {
            super.onError(exception);
            final String errorMessage = "**** VIA login failed due to invalid credentials";
            Log.e(LOG_PREFIX, errorMessage);
            ViaMGMTService.this.replyWithCode(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, VIA_MGMT_RET_CODE.ERROR_INVALID_CREDENTIALS);
        }

        @Override
        protected void onResult(Void result) {
            super.onResult(result);
            relayLoggedOnController(ViaMGMTService.this, replyTo);
        }
    }

    /**
     * Static entry points that let the inner task classes reach this service's private step
     * methods.
     */
    static void relayLoggedOnController(final ViaMGMTService viaMGMTService, final Messenger replyTo) {
        viaMGMTService.onLoggedOnController(replyTo);
    }

    static void relayConfigDownloaded(final ViaMGMTService viaMGMTService, final ViaConfig config, final Messenger replyTo) {
        viaMGMTService.onConfigDownloaded(config, replyTo);
    }

    /**
     * A message with no id, or with an id of the wrong type, is only logged and gets no reply.
     * Connect and disconnect requests register their sender as an observer before being handled,
     * so the sender also receives the later state push. An unknown id is echoed back with
     * ERROR_INVALID_MSG_ID. Returning true in every case stops the Handler from running its own
     * handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        final ViaApplication app = ViaApplication.getInstance();

        initApp(app);

        final Serializable id = msg.getData().getSerializable("message_id");
        if (id == null) {
            Log.e(LOG_PREFIX, "null is suplied for message id ");
        } else {
            if (!(id instanceof VIA_MGMT_MSG_ID)) {
                Log.e(LOG_PREFIX, "message id is not VIA_MGMT_MSG_ID: " + id.getClass());
            } else {
                final VIA_MGMT_MSG_ID viaId = (VIA_MGMT_MSG_ID) id;
                switch (viaId) {
                    case VPN_CONNECT:
                        registerObserver(msg);
                        handleVpnConnect(app, msg);
                        break;

                    case VPN_DISCONNECT:
                        registerObserver(msg);
                        handleVpnDisconnect(app, msg);
                        break;

                    case VPN_STATE:
                        handleVpnState(app, msg);
                        break;

                    case VPN_STATE_BROADCAST:
                        handleVpnStateBroadcast(app, msg);
                        break;

                    case VPN_CONNECTION_INFO:
                        handleVpnConnectionInfo(app, msg);
                        break;

                    case PROFILE_DOWNLOAD:
                        handleProfileDownload(app, msg);
                        break;

                    case PROFILE_DELETE:
                        handleProfileDelete(app, msg);
                        break;

                    case CERT_ADD:
                        handleCertAdd(app, msg);
                        break;

                    case CERT_REMOVE:
                        handleCertRemove(app, msg);
                        break;

                    case CERT_REMOVE_ALL:
                        // A null alias makes CertRemove reset the whole key store and reply with
                        // CERT_REMOVE_ALL.
                        new CertRemove(null, msg.replyTo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;

                    case CERT_GET_LIST:
                        (new GetAllCertsTask(msg.replyTo)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case SET_DEFUALT_SERVER:
                        handleSetDefaultServer(app, msg);
                        break;

                    default:
                        Log.e(LOG_PREFIX, "**** Unknown message received");
                        sendReply(msg.replyTo, viaId, VIA_MGMT_RET_CODE.ERROR_INVALID_MSG_ID);
                        break;
                }
            }
        }


        return true;
    }

    /**
     * The AtomicBoolean ensures that each deleter clears the profile and replies at most once,
     * even if onVpnDisconnected is called on it again. The returned true is not read by the
     * caller.
     */
    private static class ProfileDeleter {
        private final AtomicBoolean called = new AtomicBoolean(false);
        private final Messenger replyTo;

        public ProfileDeleter(final Messenger replyTo) {
            this.replyTo = replyTo;
        }

        // Clears the profile at most once, after the VPN has disconnected
        public boolean onVpnDisconnected() {
            if (!called.getAndSet(true)) {
                // Clears the profile with the same arguments as the immediate path in
                // handleProfileDelete, so both paths leave the same state.
                profileClearRequested = false;

                ViaHelper.clearProfile(true, true);
                ViaApplication.getInstance().getViaData().profilesChanged = true;
                Log.i("ArubaVIA-ProfilerService", "VIA profile has been cleared after disconnecting");
                replyWithCode(replyTo, VIA_MGMT_MSG_ID.PROFILE_DELETE, VIA_MGMT_RET_CODE.SUCCESS);
            }
            return true;
        }
    }
}
