/*
 * Runs a bound service that takes request messages from a managing app and replies to each
 * sender's Messenger with a Message that carries message_id, return_code and optional extra data.
 * handleMessage reads message_id and passes the request to a handler. VPN connect and disconnect
 * are passed on to ViaVpnService through start intents, and that service's state callbacks are
 * fanned out to registered observer Messengers. A profile download runs as a chain of tasks: a
 * controller login, then a config download, then applying the config. Certificate add, remove and
 * list work run on AsyncTask threads, and each replies on its own. Shared state lives in the
 * static credential fields, the observers set, the queue of pending profile deletes and the
 * app-wide ViaData.
 */
package com.cyletra.via;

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

import cert.AppErrorException;
import cert.CertificateStore;
import cert.PrivateKeyStore;

import com.cyletra.via.ViaMGMTTypes.VIA_MGMT_CONN_STATE;
import com.cyletra.via.ViaMGMTTypes.VIA_MGMT_MSG_ID;
import com.cyletra.via.ViaMGMTTypes.VIA_MGMT_RET_CODE;
import com.cyletra.via.config.ConfigDownloadTask;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.LogMessage;
import com.cyletra.via.config.NamedIntValue;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.vpn.ViaVpnService;
import com.cyletra.via.vpn.VpnState;

import java.io.File;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts both as the Messenger handler for incoming requests and as the VPN state listener that
 * ViaVpnService calls once mConnection has bound to it.
 */
public class ViaMGMTService extends Service implements
                                            ViaVpnService.VpnStateListener, Handler.Callback {

    /**
     * Tag used by most log calls in this class; CertInstallerFromFile declares its own LOG_PREFIX,
     * which hides this one inside that class.
     */
    private static final String LOG_PREFIX = "ArubaVIA-MgmtService ";
    /**
     * Reply targets of clients that sent VPN_CONNECT or VPN_DISCONNECT; being a set, the same
     * Messenger is kept once. It is emptied in onUnbind and loses members whose send fails in
     * notifyObservers.
     */
    private final Set<Messenger> observers = new HashSet<Messenger>();

    /**
     * Static flag that ProfileDeleter resets to false after it clears the profile.
     */
    static boolean profileClearRequested = false;

    /**
     * Profile-delete requests that arrived while the VPN was up; each waits here until
     * onVpnDisconnected runs it and then empties the list.
     */
    private final List<ProfileDeleter> profileDeleters = Collections.synchronizedList(
            new ArrayList<ProfileDeleter>());

    /**
     * Created lazily in onBind and shared by every client that binds; it wraps a Handler whose
     * callback is this service.
     */
    Messenger messenger;
    /**
     * These four statics are written by handleProfileDownload and read later by the login and
     * download callbacks and by saveLoginData, so they carry one request's values across the async
     * chain.
     */
    static String mVIAGateway = ""; // controller address from VIA
    static String mVIAUsername = ""; // user name from VIA
    static String mVIAPassword = ""; // password from VIA
    static String mVIAAuthProfile = ""; //Auth Profile from VIA

    /**
     * Starts up to two install tasks, one for a user certificate and one for a CA certificate, and
     * each task sends its own CERT_ADD reply. A request that carries both sets can therefore get
     * two replies; one with neither gets a single BAD_PARAMETER reply. issuesFound counts tasks
     * started.
     */
    private void handleCertAdd(ViaApplication app, Message message) {
        int issuesFound = 0;

        byte[] userCertBin =  message.getData().getByteArray("viacertbytes");
        String userCertPasswd = message.getData().getString("viacertpass");
        String userCertAlias = message.getData().getString("viacertalias");
        String caCertAlias = message.getData().getString("viacacertalias");
        byte[] caCertBin = message.getData().getByteArray("viacacertbytes");

        // A user certificate needs bytes, password and alias; the non-null password makes the task
        // import the bytes as PKCS#12.
        if (userCertBin != null && userCertPasswd != null && userCertAlias != null) {
            new CertInstallerFromFile(userCertBin, userCertPasswd, userCertAlias,
                    message.replyTo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Runs right after the task is queued, before the install result is known: the alias
            // is stored against the current profileIndex and the full alias list is saved to
            // preferences.
            if (app.getViaData().authConfig != null) {
                app.getViaData().setCertificateAlias(app.getViaData().profileIndex, userCertAlias);
                new ViaPreferences(ViaMGMTService.this.getApplicationContext())
                      .saveCertificateAliases(app.getViaData().certificateAliases);
            }
            issuesFound++;
        }

        // Passes a null password so the task installs the bytes as a plain certificate rather than
        // a PKCS#12 bundle.
        if (caCertBin != null &&  caCertAlias != null) {
            new CertInstallerFromFile(caCertBin, null, caCertAlias,
                    message.replyTo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            issuesFound++;
        }

        // Example: a message with viacertbytes and viacertalias but no viacertpass and no CA data
        // matches neither branch, so only this error reply goes out.
        if (issuesFound == 0) {
            Log.e(LOG_PREFIX, "VIA certificate provisioning unsuccessful due to bad parameter");
            sendReply(message.replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER);
        }

    }

    /**
     * Needs a non-null alias; removing every certificate goes through the CERT_REMOVE_ALL case in
     * handleMessage, which hands CertRemove a null alias directly.
     */
    private void handleCertRemove(ViaApplication app, Message message) {
        int issuesFound = 0;
        String certAlias = message.getData().getString("viacertalias");
        if (certAlias != null) {
            new CertRemove(certAlias, message.replyTo).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
            issuesFound++;
        }

        if (issuesFound == 0) {
            Log.e(LOG_PREFIX, "VIA certificate remve  unsuccessful due to bad parameter");
            sendReply(message.replyTo, VIA_MGMT_MSG_ID.CERT_REMOVE,
                    VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER);
        }
    }

    /**
     * When the VPN is in any state other than DISCONNECTED or SUSPENDED, the reply is deferred: a
     * ProfileDeleter is queued, this service binds to the VPN service to receive
     * onVpnDisconnected, and a disconnect is requested. The profile is cleared and PROFILE_DELETE
     * answered only when that callback arrives. Otherwise the profile is cleared and answered at
     * once.
     */
    private void handleProfileDelete(ViaApplication app, Message message) {
        // Clear VIA profile
        Log.i("ArubaVIA-ProfilerService", "Profile clear was requested, clearing it now");
        if (app.getViaData().vpnState != VpnState.DISCONNECTED
                && app.getViaData().vpnState != VpnState.SUSPENDED) {
            // send disconnect VPN, wait for disconnect
            Log.i("ArubaVIA-ProfilerService", "**** VIA connected, trying to disconnect now");
            // Attempt to disconnect VPN and perform profile clean up
            profileDeleters.add(new ProfileDeleter(message.replyTo));
            // Binding makes mConnection register this service as listener; without it
            // onVpnDisconnected would never run the queued deleter.
            bindService(new Intent(ViaMGMTService.this, ViaVpnService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
            final Intent intent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
            intent.setClass(getApplicationContext(), ViaVpnService.class);
            ViaMGMTService.this.startService(intent);
            // not finished yet.
            return;
        } else {
            // profile clean up immediately.
            VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
            // A null authConfig means no profile is loaded, so there is nothing to clear and the
            // reply is ERROR_NO_CONFIG.
            if (app.getViaData().authConfig != null) {
                ViaHelper.clearProfile(true, true);
                ret = VIA_MGMT_RET_CODE.SUCCESS;
                // Same flag setting as in ProfileDeleter and onConfigDownloaded after the profile
                // changes.
                ViaApplication.getInstance().getViaData().pkcsLoaded = true;
                Log.i("ArubaVIA-ProfilerService", "VIA profile has been cleared");
            } else {
                Log.e("ArubaVIA-ProfilerService", "VIA profile delete failed, profile not present.");
                ret = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
            }
            sendReply(message.replyTo, VIA_MGMT_MSG_ID.PROFILE_DELETE, ret);
        }
    }



    /**
     * Checks, in order, the VPN state, whether a profile is already loaded, the four parameters
     * and network reach. Any failure sends one PROFILE_DOWNLOAD reply here. On success the reply
     * comes later from the login task, onLoggedOnController, the download task or
     * onConfigDownloaded, whichever ends the chain.
     */
    private void handleProfileDownload(ViaApplication app, Message message) {
        Log.i(LOG_PREFIX, "**** Received Profile download message");

        boolean error = false;
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;

        // profile download is allowed only in disconnected or suspended state.
        if (app.getViaData().vpnState != VpnState.DISCONNECTED
                && app.getViaData().vpnState != VpnState.SUSPENDED) {
            error = true;
            ret = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
            Log.e(LOG_PREFIX, "VIA profile download operations can be done only in disconnected state");
        }else{
            // The statics are overwritten before the later checks, so a request refused for an
            // existing profile or a missing parameter still replaces them.
            mVIAGateway = message.getData().getString("viaserver");
            mVIAUsername = message.getData().getString("viauser");
            mVIAPassword = message.getData().getString("viapass");
            mVIAAuthProfile = message.getData().getString("viaauthprofile");

            if (app.getViaData().authConfig != null) {
                Log.e(LOG_PREFIX, "VIA Profile already present, profile has to be cleared from the app");
                ret = VIA_MGMT_RET_CODE.ERROR_PROFILE_ALREADY_PRESENT;
                error = true;
            } else if (mVIAGateway == null || mVIAUsername == null || mVIAPassword == null || mVIAAuthProfile == null) {
                Log.e(LOG_PREFIX, "Bad parameter passed to VIA for config download");
                ret = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;
                error = true;
            } else if (!EnvironmentProvider.isOnline(this)) {
                error = true;
                ret = VIA_MGMT_RET_CODE.ERROR_SERVER_UNREACHABLE;
                Log.e(LOG_PREFIX, "Unable to reach VIA server at this time");
            } else {
                // Auth type 1 is passed to the login task, and the argument order is gateway,
                // user, password, auth profile; this uses execute() rather than the thread-pool
                // executor used by the certificate tasks.
                new LoginOnControllerTaskEx(message.replyTo, 1).execute
                    (new String[] {mVIAGateway, mVIAUsername, mVIAPassword, mVIAAuthProfile});
            }
       }
       // Only the early failures reply here; the started login task sends the reply on the success
       // path.
       if (error)
          sendReply(message.replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, ret);
    }

    /**
     * Requires strictly DISCONNECTED (SUSPENDED is refused, unlike profile download) and a loaded
     * profile. The supplied address is compared exactly and case-sensitively with each eapSettings
     * entry's level; the first match is saved as the default index and selected. Example: levels
     * ["gw1","gw2"] with "gw2" supplied gives index 1; "GW2" gives ERROR_BAD_PARAMETER.
     */
    private void handleSetDefaultServer(ViaApplication app, Message message) {
        Log.i("ArubaVIA-ProfilerService", " Reveived default server change requested");
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        String supliedDefServer = message.getData().getString("viaserver");

        if (supliedDefServer != null) {

            Log.i("ArubaVIA-ProfilerService", String.format(
                    "Supplied server =  , %s .", supliedDefServer));

            if (app.getViaData().vpnState != VpnState.DISCONNECTED) {
                ret = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
                Log.e(LOG_PREFIX, "VIA set default server faild, VIA is not in disconnected state");
            }else if (app.getViaData().authConfig != null) {

                List<LogMessage> eapServers = app.getViaData().authConfig.eapSettings;
                Log.i("ArubaVIA-ProfilerService", String.format(
                        "Number of contrllers in VIA connection profile = %d .",
                        app.getViaData().authConfig.count));
                boolean matched = false;
                for (LogMessage eapsetting : eapServers) {
                    Log.i(
                            "ArubaVIA-ProfilerService",
                            String.format(
                                   "Comparing supplied server address with profile value =  %s",
                                   eapsetting.level));
                    if( eapsetting.level.compareTo(supliedDefServer) == 0){
                        matched = true;
                        // indexOf gives the list position used both as the saved preference and as
                        // the selected profile index.
                        int serverIndex = eapServers.indexOf(eapsetting);
                        new ViaPreferences(this).saveDefaultServerIndex(serverIndex);
                        app.getViaData().setSelectedProfile(serverIndex);
                        Log.i(LOG_PREFIX, "VIA set default server sucsess" );
                        ret = VIA_MGMT_RET_CODE.SUCCESS;
                        break;
                    }
                }
                if (!matched) {
                    Log.e(LOG_PREFIX,
                            "VIA set default server faild, suplied server does not match with servers configured in the connection profile.");
                    ret = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;
                }
            } else {
                Log.e(LOG_PREFIX, "VIA set default server faild, VIA does not contain any profile");
                ret = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
            }
        } else {
            Log.e(LOG_PREFIX, "VIA set default server faild, suplied server address is null");
            ret = VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER;
        }
        sendReply(message.replyTo, VIA_MGMT_MSG_ID.SET_DEFUALT_SERVER, ret);
    }

    /**
     * Preconditions are checked in order: stored config, network, then DISCONNECTED state. SUCCESS
     * only means the connect request was sent to the VPN service; the CONNECTED state reaches
     * observers later through onVpnConnected.
     */
    private void handleVpnConnect(ViaApplication app, Message message) {
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        Log.i(LOG_PREFIX, "**** Received VPN CONNECT message");

        // preconditions
        if (!ConfigStorage.hasConfig(app)) {
            ret = VIA_MGMT_RET_CODE.ERROR_NO_CONFIG;
        } else if (!EnvironmentProvider.isOnline(app)) {
            ret = VIA_MGMT_RET_CODE.ERROR_NO_NETWORK;
        } else if (app.getViaData().vpnState != VpnState.DISCONNECTED) {
            Log.e(LOG_PREFIX, "****VPN connect operations can be done only in disconnected state");
            ret = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        } else {

            // Copies four request strings into ViaData under the keys shown; a missing key becomes
            // the empty string.
            app.getViaData().proxyHost = message.getData().getString("ifipaddr", "");
            app.getViaData().proxyPort = message.getData().getString("viauser", "");
            app.getViaData().proxyUser = message.getData().getString("viapass", "");
            app.getViaData().proxyPassword = message.getData().getString("certalias", "");

            // Missing booleans read as false, so by default validateCert ends up true and enabled
            // ends up false.
            app.getViaData().validateCert = !message.getData().getBoolean("dontInstallRoutes");
            app.getViaData().enabled = message.getData().getBoolean("disconnectInTrusted");

            Log.e(LOG_PREFIX, "**** VIA disconnected, trying to connect");
            // Binds before starting the connect so that this service is already the listener when
            // state callbacks begin.
            bindService(new Intent(ViaMGMTService.this, ViaVpnService.class),
                    mConnection, Context.BIND_AUTO_CREATE);

            // start VPN connection
            final Intent intent = new Intent("com.cyletra.via.vpn.service.action.CONNECT_VPN");
            intent.setClass(getBaseContext(), ViaVpnService.class);
            startService(intent);
            // not finished yet.
            ret = VIA_MGMT_RET_CODE.SUCCESS;

        }
        sendReply(message.replyTo, VIA_MGMT_MSG_ID.VPN_CONNECT, ret);
    }

    /**
     * Answers only in CONNECTED state, reading the server entry of the current profileIndex and
     * the session data from ViaData. Packet counts start from two ViaData counters, and stats
     * fields 2 and 10 are added when statistics exist. Example: errorCode 100 and stats[2] "50"
     * give packet_recv 150; a stats field that is not a number adds 0. In any other state the data
     * map stays empty.
     */
    private void handleVpnConnectionInfo(ViaApplication app, Message message) {
        Log.i(LOG_PREFIX, "**** Received VPN Connection info message");
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        Map<String, Serializable> data = new HashMap<String, Serializable>();
        // preconditions
        if (app.getViaData().vpnState == VpnState.CONNECTED) {
            ret = VIA_MGMT_RET_CODE.SUCCESS;
            ViaData viaData = ViaApplication.getInstance().getViaData();
            data.put("server",
                    viaData.authConfig.eapSettings.get(viaData.profileIndex).level);
            data.put("server_ip_inner",
                    viaData.authConfig.eapSettings.get(viaData.profileIndex).source);
            data.put("client_ip_inner", viaData.statusMessage);
            data.put("vpn_start_time", viaData.startTime);

            int receivedPackets = viaData.errorCode;
            int sentPackets = viaData.attemptCount;
            String[] stats = EnvironmentProvider.getNetStatistics(viaData.sessionId);
            if (stats != null) {
                receivedPackets += ViaHelper.parseInt(stats[2], 0);
                sentPackets += ViaHelper.parseInt(stats[10], 0);
            }
            data.put("packet_recv", receivedPackets);
            data.put("packet_sent", sentPackets);
        } else {
            Log.e(LOG_PREFIX, "VIA is not in connected state, can't  return VPN connection info.");
            ret = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        }

        sendReply(message.replyTo, VIA_MGMT_MSG_ID.VPN_CONNECTION_INFO, ret, data);
    }

    /**
     * Refuses only when already DISCONNECTED or DISCONNECTING; any other state, CONNECTING and
     * SUSPENDED included, sends a disconnect request. SUCCESS means the request was sent; the
     * final state reaches observers through onVpnDisconnected.
     */
    private void handleVpnDisconnect(ViaApplication app, Message message) {
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        Log.i(LOG_PREFIX, "**** Received VPN DISCONNECT message");

        if (app.getViaData().vpnState == VpnState.DISCONNECTED
                || app.getViaData().vpnState == VpnState.DISCONNECTING) {
            Log.e(LOG_PREFIX, "****VPN disconnect operations can be done only in connected state");
            ret = VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE;
        } else {
            Log.e(LOG_PREFIX, "**** VIA connected, trying to disconnect now");
            bindService(new Intent(ViaMGMTService.this, ViaVpnService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
            // sessionActive is set before the disconnect intent goes out.
            app.getViaData().sessionActive = true;
            // send disconnect VPN
            final Intent intent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
            intent.setClass(getBaseContext(), ViaVpnService.class);
            startService(intent);
            ret = VIA_MGMT_RET_CODE.SUCCESS;
        }

        sendReply(message.replyTo, VIA_MGMT_MSG_ID.VPN_DISCONNECT, ret);
    }

    /**
     * Holds the reply target of one deferred PROFILE_DELETE request until the VPN reports it has
     * disconnected.
     */
    private static class ProfileDeleter {
        private final Messenger replyTo;
        private final AtomicBoolean called = new AtomicBoolean(false);

        public ProfileDeleter(Messenger replyTo) {
            this.replyTo = replyTo;
        }

        /**
         * Clears the profile on the first call only.
         * @return always {@code true}
         */
        public boolean onVpnDisconnected() {
            // getAndSet flips the flag atomically, so only the first call clears the profile and
            // replies; later calls do nothing but return true.
            if (!called.getAndSet(true)) {
                ViaMGMTService.profileClearRequested = false;
                ViaHelper.clearProfile(true, true);
                ViaApplication.getInstance().getViaData().pkcsLoaded = true;
                Log.i("ArubaVIA-ProfilerService", "VIA profile has been cleared after disconnecting");
                sendReply(replyTo, VIA_MGMT_MSG_ID.PROFILE_DELETE, VIA_MGMT_RET_CODE.SUCCESS);
            }
            return true;
        }
    }

    /**
     * Maps the internal VpnState onto the management enum and always replies SUCCESS; a state not
     * listed in the switch is reported as UNKNOWN.
     */
    private void handleVpnState(ViaApplication app, Message message) {
        Log.i(LOG_PREFIX, "**** Received VPN State message");
        VIA_MGMT_CONN_STATE connState = VIA_MGMT_CONN_STATE.UNKNOWN;
        switch (app.getViaData().vpnState) {
        case CONNECTED:
            connState = VIA_MGMT_CONN_STATE.CONNECTED;
            break;
        case DISCONNECTED:
            connState = VIA_MGMT_CONN_STATE.DISCONNECTED;
            break;
        case CONNECTING:
            connState = VIA_MGMT_CONN_STATE.CONNECTING;
            break;
        case DISCONNECTING:
            connState = VIA_MGMT_CONN_STATE.DISCONNECTING;
            break;
        case SUSPENDED:
         connState = VIA_MGMT_CONN_STATE.SUSPENDED;
         break;
        }
        sendReply(message.replyTo, VIA_MGMT_MSG_ID.VPN_STATE, VIA_MGMT_RET_CODE.SUCCESS,
                Collections.<String, Serializable>singletonMap("vpn_state", connState));
    }

    private void handleVpnStateBroadcast(ViaApplication app, Message message) {
        Log.i(LOG_PREFIX, "**** Received State broadcast message");
        // A missing "enable" key reads as false; the value is stored in ViaData.saveCredentials
        // and the reply is always SUCCESS.
        boolean enable = message.getData().getBoolean("enable");
        app.getViaData().saveCredentials = enable;
        sendReply(message.replyTo, VIA_MGMT_MSG_ID.VPN_STATE_BROADCAST, VIA_MGMT_RET_CODE.SUCCESS);
    }

    /**
     * Runs before every dispatch in handleMessage; a null app is only logged.
     */
    private void initApp(ViaApplication app) {

        Log.i(LOG_PREFIX, "App initialization...");

        if (app == null) {
            Log.e(LOG_PREFIX, "Can't initialize app. Null application object");
            return;
        }
        app.initialize();
    }

    /**
     * Short form with no extra data; it delegates to the map form with an empty map.
     */
    private static void sendReply(Messenger replyTo, VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode) {
        sendReply(replyTo, messageId, retCode, Collections.<String, Serializable>emptyMap());
    }

    private static void sendReply(Messenger replyTo, VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode, Map<String, Serializable> data) {

        // The caller's map is copied into a new HashMap before the message is built.
        Map<String, Serializable> dataX = new HashMap<String, Serializable>();
        dataX.putAll(data);
        sendMessageTo(replyTo,
                newViaMGMTMessage(messageId, retCode, dataX));
    }

    /**
     * Used for a ready-made Bundle, such as the certificate list; the bundle is copied and the
     * reserved keys are added to it.
     */
    private static void sendReply(Messenger replyTo, VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode, Bundle data) {
        sendMessageTo(replyTo,
                newViaMGMTMessage(messageId, retCode, new HashMap<String, Serializable>(), data));
    }

    private static Message newViaMGMTMessage(VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode,
            Map<String, Serializable> data) {
        return newViaMGMTMessage(messageId, retCode, data, null);
    }

    private static Message newViaMGMTMessage(VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode,
            Map<String, Serializable> data,
            Bundle bundle) {

        // Starts from a copy of the given bundle when there is one, so the caller's bundle is left
        // as it was; map entries then overwrite any bundle keys with the same name.
        Bundle bundleAfter = new Bundle();
        if (bundle != null)
            bundleAfter = new Bundle(bundle);
        for (Map.Entry<String, Serializable> entry : data.entrySet()) {
            bundleAfter.putSerializable(entry.getKey(), entry.getValue());
        }
        return newViaMGMTMessage(messageId, retCode, bundleAfter);
    }

    private static Message newViaMGMTMessage(VIA_MGMT_MSG_ID messageId,
            VIA_MGMT_RET_CODE retCode,
            Bundle data) {

        // Message.obtain takes a message from the pool, and message_id and return_code are written
        // last, so they replace any same-named keys that came in data.
        Message message = Message.obtain();
        message.setData(data);
        message.getData().putSerializable("message_id", messageId);
        message.getData().putSerializable("return_code", retCode);

        return message;

    }

    /**
     * Returns false when replyTo is null or the send throws RemoteException, for example when the
     * client process has died; notifyObservers uses false to drop that observer.
     */
    private static boolean sendMessageTo(Messenger replyTo, Message m) {
        boolean processed = false;
        if (replyTo != null) {
            try {
                replyTo.send(m);
                processed = true;
            } catch (RemoteException e) {
                Log.e(LOG_PREFIX, "Send message back to mgmt app failed");
            }
        }
        return processed;
    }

    /**
     * Installs one certificate from bytes on a thread-pool thread and sends its CERT_ADD reply
     * from that background thread.
     */
    private class CertInstallerFromFile extends AsyncTask<Void, Void, Boolean> {

        private static final String LOG_PREFIX = "[VIA Profiler Service certificate installer]";
        private File mCertFile;
        private final String mPassword;
        private final String mAlias;
        private final Messenger replyTo;
        private byte[] mCertFileBinary;

        private CertInstallerFromFile(File certFile, String password, String alias,
                Messenger replyTo) {
            this.mCertFile = certFile;
            this.mPassword = password;
            this.mAlias = alias;
            this.replyTo = replyTo;
        }

        /**
         * Used by handleCertAdd; mCertFile stays null and appears only in the error log.
         */
        private CertInstallerFromFile(byte[] certFile, String password, String alias,
                Messenger replyTo) {
            this.mCertFile = null;
            this.mCertFileBinary = certFile;
            this.mPassword = password;
            this.mAlias = alias;
            this.replyTo = replyTo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean inst = false;
            PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();
            try {
                // The password picks the path: non-null imports a PKCS#12 bundle under the alias,
                // and null installs a plain certificate.
                if (mPassword != null) {
                    store.importPkcs12Bytes(mCertFileBinary, mPassword, mAlias);
                } else {
                    store.installCertificateBytes(mCertFileBinary, mPassword, mAlias);
                }
                inst = true;
                Log.i(LOG_PREFIX, "Certificate provisioning successful");
                // Success and AppErrorException each send exactly one reply.
                sendReply(replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.SUCCESS);
            } catch (AppErrorException e) {
                Log.e("ArubaVia", LOG_PREFIX + " Cannot install cert from file " + mCertFile, e);
                sendReply(replyTo, VIA_MGMT_MSG_ID.CERT_ADD, VIA_MGMT_RET_CODE.ERROR_GENERAL);
            }
            return inst;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                finish(mAlias);
            } else {
                finish();
            }
        }

        private void finish() {
            finish(null);
        }

        private void finish(String alias) {

        }

    }

    /**
     * A null alias means remove every entry and reply with CERT_REMOVE_ALL; otherwise one alias is
     * removed and the reply is CERT_REMOVE. An alias that is absent gives
     * ERROR_CERT_NOT_AVAILABLE.
     */
    private class CertRemove extends AsyncTask<Void, Void, Boolean> {

        private final String mAlias;
        private final Messenger replyTo;

        private CertRemove(String alias, Messenger replyTo) {
            this.mAlias = alias;
            this.replyTo = replyTo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts as true, so the remove-all path returns true without setting it.
            boolean removed = true;
            PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();
            VIA_MGMT_MSG_ID msgId = VIA_MGMT_MSG_ID.CERT_REMOVE;
            VIA_MGMT_RET_CODE code = VIA_MGMT_RET_CODE.ERROR_GENERAL;
            try {
                if (mAlias == null) {
                    // msgId is switched before clear(), so a failure while clearing is still
                    // reported under CERT_REMOVE_ALL.
                    msgId = VIA_MGMT_MSG_ID.CERT_REMOVE_ALL;
                    store.clear();
                    Log.i("ArubaVIA-MgmtService", "Certificate removal all certificate removed successfully. ");
                    code = VIA_MGMT_RET_CODE.SUCCESS;
                } else if (store.hasAlias(mAlias)) {
                    store.deleteAlias(mAlias);
                    removed = true;
                    Log.i("ArubaVIA-MgmtService", "Certificate removal successful for alias: " + mAlias);
                    code = VIA_MGMT_RET_CODE.SUCCESS;
                } else {
                    removed = false;
                    Log.i("ArubaVIA-MgmtService",
                            "Certificate removal failed, certificate not found for alias: " + mAlias);
                    code = VIA_MGMT_RET_CODE.ERROR_CERT_NOT_AVAILABLE;
                }
                sendReply(replyTo, msgId, code);
            } catch (AppErrorException e) {
                removed = false;
                Log.e("ArubaVIA-MgmtService", "Cannot delete certificate " + mAlias, e);
                code = VIA_MGMT_RET_CODE.ERROR_GENERAL;
                sendReply(replyTo, msgId, code);
            }
            return removed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                finish(mAlias);
            } else {
                finish();
            }
        }

        private void finish() {
            finish(null);
        }

        private void finish(String mAlias) {

        }
    }

    // not in UI thread
    private class GetAllCertsTask extends AsyncTask<Void, Void, Boolean> {

        private final Messenger replyTo;

        private GetAllCertsTask(Messenger replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Puts the alias list under cert_list and each certificate's encoded bytes under its alias
         * name, in the same bundle as message_id and return_code. The finally block sends
         * CERT_GET_LIST in every case, so a failure partway through still sends whatever was
         * collected, with ERROR_GENERAL.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;

            Bundle data = new Bundle();
            try {
                CertificateStore store = CertificateStore.getInstance();
                PrivateKeyStore keyStore = store.getPrivateKeyStorage();
                ArrayList<String> aliases = store.listAliases();
                data.putStringArrayList("cert_list", aliases);
                for (int i = 0; i < aliases.size(); i++) {
                    String key = aliases.get(i);
                    X509Certificate cert = keyStore.getCertificate(key);
                    try {
                        // getEncoded returns the DER form; if encoding fails, that alias is
                        // skipped but stays listed in cert_list.
                        byte[] encoded = cert.getEncoded();
                        data.putByteArray(key, encoded);
                    } catch (CertificateEncodingException e) {
                        Log.e("ArubaVIA-MgmtService", "Cannot get encoded cert for alias:" + key, e);
                    }
                }
                ret = VIA_MGMT_RET_CODE.SUCCESS;
            } catch (AppErrorException e) {
                Log.e("ArubaVIA-MgmtService", "Cannot get aliases from private key storage", e);
                ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
            } finally {
                sendReply(replyTo, VIA_MGMT_MSG_ID.CERT_GET_LIST, ret, data);
            }
            // Always returns false, and onPostExecute ignores the result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }

    }

    /**
     * Second stage of profile download: an error replies PROFILE_DOWNLOAD with ERROR_GENERAL, and
     * a result is handed to onConfigDownloaded, which sends the success reply.
     */
    private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {

        private final Messenger replyTo;

        public ViaConfigDownloadTaskEx(Messenger replyTo) {
            super(ViaMGMTService.this);
            this.replyTo = replyTo;
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
            Log.e(LOG_PREFIX, "**** VIA Config Download failed, check connectivity");
            sendReply(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, VIA_MGMT_RET_CODE.ERROR_GENERAL);
        }

        @Override
        protected void onResult(ViaConfig result) {
            super.onResult(result);
            onConfigDownloaded(result, replyTo);
        }
    }






    /**
     * First stage of profile download: any error is reported as ERROR_INVALID_CREDENTIALS,
     * whatever its cause, and success moves on to onLoggedOnController.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {


        private final Messenger replyTo;

        public LoginOnControllerTaskEx(Messenger replyTo, int authType) {
            super(ViaMGMTService.this);
            this.replyTo = replyTo;
            // m_authType is inherited from LoginOnControllerTask and set after the super
            // constructor runs.
            m_authType = authType;
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
            Log.e(LOG_PREFIX, "**** VIA login failed due to invalid credentials");
            sendReply(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD,
                    VIA_MGMT_RET_CODE.ERROR_INVALID_CREDENTIALS);
        }

        @Override
        protected void onResult(Void result) {
            super.onResult(result);
            onLoggedOnController(replyTo);
        }


    }





    /**
     * Binds to ViaVpnService only to register this service as its state listener. The cast to
     * LocalBinder relies on the VPN service running in the same process. bindService is called on
     * each connect, disconnect or deferred delete, and unbinding happens in onVpnDisconnected and
     * onDestroy.
     */
    final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ViaVpnService.LocalBinder binder = (ViaVpnService.LocalBinder) service;
            binder.setVpnStateListener(ViaMGMTService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // not expected
            Log.wtf("ArubaVia", "VIA VPN service has been unexpectedly disconnected");
        }

    };

    @Override
    public IBinder onBind(Intent intent) {
        // The class-level lock keeps concurrent binds from creating two Messengers; new
        // Handler(this) uses the Looper of the thread running onBind.
        synchronized (ViaMGMTService.class) {
            if (messenger == null) {
                messenger = new Messenger(new Handler(this));
            }
        }
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once every client has unbound, so no reply targets are kept after
        // that.
        observers.clear();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // unbindService throws IllegalArgumentException when no binding is held, which is the case
        // after onVpnDisconnected has already unbound.
        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // service was not bound; ignored
        }
        super.onDestroy();
    }

    /**
     * Always returns true, so the Handler treats every message as consumed. A missing or wrongly
     * typed message_id is only logged and gets no reply.
     */
    @Override
    public boolean handleMessage(Message msg) {
        ViaApplication app = ViaApplication.getInstance();
        initApp(app);

        Bundle bundle = msg.getData();

        Serializable serializable = bundle.getSerializable("message_id");
        if (serializable == null) {
            Log.e(LOG_PREFIX, "null is suplied for message id ");
        } else if (!(serializable instanceof VIA_MGMT_MSG_ID)) {
            Log.e(LOG_PREFIX, "message id is not VIA_MGMT_MSG_ID: "
                    + serializable.getClass());
        } else {
            VIA_MGMT_MSG_ID messageId = (VIA_MGMT_MSG_ID) serializable;

            // switch message types
            switch (messageId) {
            case VPN_CONNECT:
                // The sender is registered before the request is handled, so it becomes an
                // observer even when the request is refused.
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
                new CertRemove(null, msg.replyTo).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case CERT_GET_LIST:
                new GetAllCertsTask(msg.replyTo).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case SET_DEFUALT_SERVER:
                handleSetDefaultServer(app, msg);
                break;
            // Reached by enum values that have no case above; the reply echoes the received id
            // with ERROR_INVALID_MSG_ID.
            default:
                Log.e(LOG_PREFIX, "**** Unknown message received");
                sendReply(msg.replyTo, messageId, VIA_MGMT_RET_CODE.ERROR_INVALID_MSG_ID);
                break;
            }
        }

        return true;
    }

    @Override
    public void onMaxConnection(Message message) {
        // no-op
    }

    private void registerObserver(Message msg) {
        if (msg != null && msg.replyTo != null) {
            observers.add(msg.replyTo);
        }
    }

    /**
     * Each observer gets its own copy of the message through Message.obtain(message). Failed
     * targets are collected and removed after the loop, so the set is not changed while it is
     * being iterated.
     */
    private void notifyObservers(Message message) {
        final Set<Messenger> failed = new HashSet<Messenger>();
        for (Messenger m : observers) {
            if (!sendMessageTo(m, Message.obtain(message)))
                failed.add(m);
        }
        observers.removeAll(failed);
    }

    @Override
    public void onVpnConnecting() {
        // no-op
    }

    @Override
    public void onVpnConnected() {
        Log.i(LOG_PREFIX, "onVpnConnected()");
        ViaData viaData = ViaApplication.getInstance().getViaData();
        List<NamedIntValue> splitTunnels = viaData.authConfig.entries;
        int size = splitTunnels == null ? 1 : splitTunnels.size();
        ArrayList<String> tunnels = new ArrayList<String>(size);
        if (splitTunnels == null) {
            tunnels.add("0.0.0.0/0");
        } else {
            for (NamedIntValue tunnel : splitTunnels) {
                tunnels.add(tunnel.name + "/" + tunnel.value);
            }
        }

        Message message = newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE, VIA_MGMT_RET_CODE.SUCCESS,
                Collections.<String, Serializable>singletonMap("vpn_state",
                        VIA_MGMT_CONN_STATE.CONNECTED));

        message.getData().putStringArrayList("split_tunnels", tunnels);
        message.getData().putString("vpn_assigned_ip", viaData.statusMessage);

        notifyObservers(message);
    }

    /**
     * Observers get DISCONNECTED first; then every pending ProfileDeleter clears the profile and
     * replies. The list is then emptied and the binding to the VPN service is released.
     */
    @Override
    public void onVpnDisconnected() {
        Log.i(LOG_PREFIX, "onVpnDisconnected()");
        notifyObservers(newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS, Collections.<String, Serializable>singletonMap(
                        "vpn_state", VIA_MGMT_CONN_STATE.DISCONNECTED)));
        for (ProfileDeleter deleter : profileDeleters) {
            deleter.onVpnDisconnected();
        }
        profileDeleters.clear();

        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // service was not bound; ignored
        }
    }

    @Override
    public void onVpnWokeUp() {
        // A wake-up sends the same CONNECTED notice, split tunnels included, as a fresh
        // connection.
        onVpnConnected();
    }

    @Override
    public void onVpnDisconnecting() {
        // no-op
    }

    @Override
    public void onXauthRequest(Message message) {
        // no-op
    }

    @Override
    public void onXauthSAMLRequest() {
        // no-op
    }

    @Override
    public void onVpnRevoke() {
        Log.i(LOG_PREFIX, "onVpnRevoke()");
    }

    @Override
    public void onVpnConnectionError() {
        Log.e("ArubaVIA-MgmtService", "onVpnConnectionError() called");
    }

    @Override
    public void onVpnSuspended() {
        Log.i(LOG_PREFIX, "onVpnSuspended()");
        // Observers are told SUSPENDED, but the binding is kept, so later callbacks still arrive.
        notifyObservers(newViaMGMTMessage(VIA_MGMT_MSG_ID.VPN_STATE,
                VIA_MGMT_RET_CODE.SUCCESS, Collections.<String, Serializable>singletonMap(
                        "vpn_state", VIA_MGMT_CONN_STATE.SUSPENDED)));
    }

    /**
     * Saves the static credentials to preferences and copies them into ViaData; mVIAPassword may
     * already be null here when the downloaded config does not allow saving it.
     */
    private void saveLoginData() {

        // save user and server data
        new ViaPreferences(this).saveLoginCredentials(mVIAGateway, mVIAUsername,
                mVIAPassword, mVIAAuthProfile);
        ViaData viaData = ViaApplication.getInstance().getViaData();
        viaData.primaryServer = mVIAGateway;
        viaData.primaryUser = mVIAUsername;
        viaData.domain = mVIAPassword;
        viaData.realm = mVIAAuthProfile;
    }

    private void onConfigDownloaded(ViaConfig viaConfig, Messenger replyTo){
        // Dropping the password is done on the static field itself, so it stays null after this
        // request too.
        if (!viaConfig.identity.savePassword)
            mVIAPassword = null;
        saveLoginData();
        // The old profile is cleared before the new config is applied, and the crypto library is
        // initialised with the config's schemaVersion before SUCCESS is sent.
        ViaHelper.clearProfile(false, false);
        ViaHelper.applyConfig(viaConfig);
        ViaApplication.getInstance().getViaData().pkcsLoaded = true;
        Log.i("ArubaVia", String.format(
                "Initializing crypto library on config download with FIPS = %d.",
                viaConfig.schemaVersion));
        ViaApplication.getInstance().initMocana(viaConfig.schemaVersion);
        sendReply(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, VIA_MGMT_RET_CODE.SUCCESS);
    }

    /**
     * Checks network reach again after login, since it may have been lost while the login ran. The
     * config download is then started for the gateway with auth type 1; if offline,
     * ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN is sent.
     */
    private void onLoggedOnController(Messenger replyTo){
        boolean error = true;
        VIA_MGMT_RET_CODE ret = VIA_MGMT_RET_CODE.ERROR_GENERAL;
        if (EnvironmentProvider.isOnline(this)) {
            error = false;
            ViaConfigDownloadTaskEx downloadTask = new ViaConfigDownloadTaskEx(
                    replyTo);
            downloadTask.setAuthType(1);
            downloadTask.execute(new String[] { mVIAGateway });
         } else {
             ret = VIA_MGMT_RET_CODE.ERROR_PROFILE_DOWNLOAD_FAILED_AFTER_LOGIN;
             error = true;
             Log.e(LOG_PREFIX,
                     "**** VIA login success, but unable to reach VIA server for config download");
        }
        if (error)
            sendReply(replyTo, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, ret);
     }
}
