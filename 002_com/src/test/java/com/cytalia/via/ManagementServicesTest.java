/*
 * Plays an MDM app talking to ViaMGMTService and ViaProfilerService over Messenger, with a
 * ControllerRule controller shared by the class and a P12 file holding that controller's key and
 * certificate. bind gets a service's binder, and send posts a request whose replyTo is a
 * main-looper handler that queues a copy of every message it receives. next hands the queued
 * messages out in arrival order, so a pushed state message that no next call takes would be
 * returned by the following send in place of that request's answer. mgmt sends requests as what 0
 * with a message_id and checks that the reply echoes it. The tests cover profile download, connect
 * and delete; certificate add, list and remove; and the profiler's identifier check, download,
 * clear and certificate provisioning.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_CONN_STATE;
import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_MSG_ID;
import com.cytalia.via.ViaMGMTTypes.VIA_MGMT_RET_CODE;

import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.vpn.VpnState;

import app.vpn.core.CertificateStore;
import controller.ControllerRule;
import host.ViaHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An MDM app drives ViaMGMTService and ViaProfilerService through a bound Messenger. */
@RunWith(RobolectricTestRunner.class)
public class ManagementServicesTest {
    private static final String P12 = "target/controller-standin.p12"; // the stand-in's key and certificate
    @ClassRule
    public static final ControllerRule CONTROLLER = new ControllerRule();

    /**
     * A new ViaHost per test instance gives each test its own application.
     */
    private final ViaHost host = new ViaHost();
    /**
     * Messages in arrival order; read is the index of the first one not yet taken by next.
     */
    private final List<Message> replies = new ArrayList<>();
    private int read;
    /**
     * Message.obtain(m) copies the message, because the looper recycles the original once the
     * handler returns.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));

    /** Binds to the app's service with an explicit intent, as another app does. */
    private Messenger bind(Class<?> service) {
        IBinder[] binder = new IBinder[1];
        host.app.bindService(new Intent().setComponent(new ComponentName(host.app.getPackageName(), service.getName())),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder b) {
                        binder[0] = b;
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.settle();
        return new Messenger(binder[0]);
    }

    /** Sends a request and returns the next message that comes back. */
    private Message send(Messenger service, int what, Bundle data) throws Exception {
        Message request = Message.obtain(null, what);
        request.setData(data);
        request.replyTo = replyTo;
        // The message returned is the next unread one, which may be a pushed state message if an
        // earlier one was left unread.
        service.send(request);
        return next();
    }

    /** The next message back that the test has not read yet. */
    private Message next() {
        // Runs the main looper until an unread message exists or the 30000 limit passes; if none
        // came, get throws IndexOutOfBoundsException.
        host.settleUntil(() -> replies.size() > read, 30000);
        return replies.get(read++);
    }

    private Bundle mgmt(Messenger service, VIA_MGMT_MSG_ID id, Bundle data) throws Exception {
        // Every management request goes out as what 0; the kind of request is the message_id in
        // the bundle.
        data.putSerializable("message_id", id);
        Bundle reply = send(service, 0, data).getData();
        assertEquals(id, reply.getSerializable("message_id"));
        return reply;
    }

    private static Bundle args(String... pairs) {
        Bundle b = new Bundle();
        // Takes key, value pairs; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            b.putString(pairs[i], pairs[i + 1]);
        }
        return b;
    }

    /** The stand-in's certificate is self-signed: the user has accepted it, as the login screen records it. */
    private static void acceptControllerCertificate() throws Exception {
        ViaApplication.getInstance().getViaData().acceptedThumbprints.add(
                CertificateStore.getInstance().getThumbprint(ControllerRule.certificate()));
    }

    private static Bundle login() {
        // Server, user, password and auth profile for the ControllerRule controller.
        return args("viaserver", "127.0.0.1", "viauser", "alice", "viapass", "alice-pass", "viaauthprofile", "default");
    }

    @Test
    public void downloadsConnectsDisconnectsAndDeletesTheProfile() throws Exception {
        Messenger mgmt = bind(ViaMGMTService.class);
        // With no profile stored yet, delete returns ERROR_NO_CONFIG.
        assertEquals(VIA_MGMT_RET_CODE.ERROR_NO_CONFIG, mgmt(mgmt, VIA_MGMT_MSG_ID.PROFILE_DELETE, new Bundle()).getSerializable("return_code"));
        acceptControllerCertificate();
        // The certificate is accepted first, so the wrong password is what this
        // ERROR_INVALID_CREDENTIALS reply checks.
        assertEquals(VIA_MGMT_RET_CODE.ERROR_INVALID_CREDENTIALS, mgmt(mgmt, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD,
                args("viaserver", "127.0.0.1", "viauser", "alice", "viapass", "wrong", "viaauthprofile", "default")).getSerializable("return_code"));

        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, login()).getSerializable("return_code"));
        assertEquals("Stand-in controller", ViaApplication.getInstance().getViaData().viaConfig.name);
        // A second download while a profile is present is refused.
        assertEquals(VIA_MGMT_RET_CODE.ERROR_PROFILE_ALREADY_PRESENT, mgmt(mgmt, VIA_MGMT_MSG_ID.PROFILE_DOWNLOAD, login()).getSerializable("return_code"));
        assertEquals(VIA_MGMT_CONN_STATE.DISCONNECTED, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_STATE, new Bundle()).getSerializable("vpn_state"));
        // Connection info needs a connected tunnel; while disconnected it returns
        // ERROR_BAD_VPN_STATE.
        assertEquals(VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_CONNECTION_INFO, new Bundle()).getSerializable("return_code"));
        assertEquals(VIA_MGMT_RET_CODE.ERROR_BAD_PARAMETER, mgmt(mgmt, VIA_MGMT_MSG_ID.SET_DEFUALT_SERVER, args("viaserver", "10.9.9.9")).getSerializable("return_code"));
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.SET_DEFUALT_SERVER, args("viaserver", "127.0.0.1")).getSerializable("return_code"));

        ViaApplication.getInstance().getViaData().selectAuthProfile(0); // the user's pick of the three IKE auth profiles
        Bundle enable = new Bundle();
        enable.putBoolean("enable", true);
        // With state broadcasts enabled, the service also pushes state messages to replyTo, so the
        // connect below yields its own reply and then a pushed CONNECTED message read by next.
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_STATE_BROADCAST, enable).getSerializable("return_code"));
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_CONNECT, args("viauser", "alice", "viapass", "alice-pass")).getSerializable("return_code"));
        Bundle pushed = next().getData();
        assertEquals(VIA_MGMT_CONN_STATE.CONNECTED, pushed.getSerializable("vpn_state"));
        assertEquals("10.200.0.2", pushed.getString("vpn_assigned_ip"));
        assertEquals(VIA_MGMT_CONN_STATE.CONNECTED, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_STATE, new Bundle()).getSerializable("vpn_state"));
        // the UI and VIA_STATE receivers hear of it too
        assertTrue(UIApplicationStateInfo.getConnectionLogs().stream().anyMatch(e -> e.getMessage().equals("VPN connection established")));
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast intent has the VIA_STATE action and vpn_state CONNECTED.
        assertEquals("com.cytalia.via.VIA_STATE", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(VIA_MGMT_CONN_STATE.CONNECTED, broadcasts.get(broadcasts.size() - 1).getSerializableExtra("vpn_state"));
        Bundle info = mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_CONNECTION_INFO, new Bundle());
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, info.getSerializable("return_code"));
        assertEquals("127.0.0.1", info.getSerializable("server"));
        assertEquals("10.200.0.2", info.getSerializable("client_ip_inner"));

        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_DISCONNECT, new Bundle()).getSerializable("return_code"));
        // Disconnect's own reply comes first and the pushed DISCONNECTED state follows; a second
        // disconnect then meets ERROR_BAD_VPN_STATE.
        assertEquals(VIA_MGMT_CONN_STATE.DISCONNECTED, next().getData().getSerializable("vpn_state"));
        assertEquals(VIA_MGMT_RET_CODE.ERROR_BAD_VPN_STATE, mgmt(mgmt, VIA_MGMT_MSG_ID.VPN_DISCONNECT, new Bundle()).getSerializable("return_code"));

        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.PROFILE_DELETE, new Bundle()).getSerializable("return_code"));
        // Delete removes the profile from ViaData.
        assertEquals(null, ViaApplication.getInstance().getViaData().viaConfig);
    }

    @Test
    public void addsListsAndRemovesCertificates() throws Exception {
        Bundle certs = args("viacertpass", "standin", "viacertalias", "mdm-user", "viacacertalias", "mdm-ca");
        // The user P12 opens with password standin; the CA certificate is the controller's DER
        // encoding.
        certs.putByteArray("viacertbytes", Files.readAllBytes(Path.of(P12)));
        certs.putByteArray("viacacertbytes", ControllerRule.certificate().getEncoded());

        Messenger mgmt = bind(ViaMGMTService.class);
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_ADD, certs).getSerializable("return_code"));
        // settle lets any later reply arrive before the replies are counted.
        host.settle();
        assertEquals(1, replies.size()); // one reply for the user and the CA certificate
        Bundle list = mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_GET_LIST, new Bundle());
        // The list names both aliases, and the CA alias is also a key holding that certificate's
        // bytes.
        assertTrue(list.getStringArrayList("cert_list").containsAll(List.of("mdm-user", "mdm-ca")));
        assertTrue(list.getByteArray("mdm-ca").length > 0);

        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_REMOVE, args("viacertalias", "mdm-user")).getSerializable("return_code"));
        // Removing the same alias a second time reports ERROR_CERT_NOT_AVAILABLE.
        assertEquals(VIA_MGMT_RET_CODE.ERROR_CERT_NOT_AVAILABLE, mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_REMOVE, args("viacertalias", "mdm-user")).getSerializable("return_code"));
        assertFalse(mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_GET_LIST, new Bundle()).getStringArrayList("cert_list").contains("mdm-user"));
        assertEquals(VIA_MGMT_RET_CODE.SUCCESS, mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_REMOVE_ALL, new Bundle()).getSerializable("return_code"));
        assertTrue(mgmt(mgmt, VIA_MGMT_MSG_ID.CERT_GET_LIST, new Bundle()).getStringArrayList("cert_list").isEmpty());
    }

    @Test
    public void profilerChecksTheCallerThenDownloadsAndClears() throws Exception {
        Messenger profiler = bind(ViaProfilerService.class);
        // Profiler requests are told apart by what: 0 downloads, 1 clears and 2 provisions a
        // certificate, and the reply's what carries the result; an unknown viaknownidentifier gets
        // UNKNOWN_IDENTIFIER.
        assertEquals(ViaProfilerService.VIA_PROFILER_ERROR_UNKNOWN_IDENTIFIER, send(profiler, 0, args("viaknownidentifier", "someone")).what);

        // Clearing with a known identifier while no profile exists reports PROFILE_DOES_NOT_EXIST.
        assertEquals(ViaProfilerService.VIA_PROFILER_PROFILE_DOES_NOT_EXIST, send(profiler, 1, args("viaknownidentifier", "aruba-mdm")).what);
        acceptControllerCertificate();
        Bundle download = login();
        download.putString("viaknownidentifier", "aruba-mdm");
        assertEquals(ViaProfilerService.VIA_PROFILER_SUCCESS_DOWNLOAD_PROFILE, send(profiler, 0, download).what);
        assertEquals("Stand-in controller", ViaApplication.getInstance().getViaData().viaConfig.name);

        // connected (through the management service, by a caller that asks for no replies): clear disconnects first
        ViaApplication.getInstance().getViaData().selectAuthProfile(0);
        // No replyTo is set, so the service has nowhere to answer; the test waits on vpnState in
        // ViaData instead of calling next.
        Message connect = Message.obtain();
        connect.setData(args("viauser", "alice", "viapass", "alice-pass"));
        connect.getData().putSerializable("message_id", VIA_MGMT_MSG_ID.VPN_CONNECT);
        bind(ViaMGMTService.class).send(connect);
        host.settleUntil(() -> ViaApplication.getInstance().getViaData().vpnState == VpnState.CONNECTED, 30000);
        assertEquals(VpnState.CONNECTED, ViaApplication.getInstance().getViaData().vpnState);
        // One clear request while connected takes the tunnel down and removes the profile.
        assertEquals(ViaProfilerService.VIA_PROFILER_SUCCESS_CLEAR_PROFILE, send(profiler, 1, args("viaknownidentifier", "aruba-mdm")).what);
        assertEquals(VpnState.DISCONNECTED, ViaApplication.getInstance().getViaData().vpnState);
        assertEquals(null, ViaApplication.getInstance().getViaData().viaConfig);

        // without a profile: the reply comes after the install
        Bundle cert = args("viaknownidentifier", "aruba-mdm", "viacertpass", "standin", "viacertalias", "profiler-user");
        // The profiler takes the P12 bytes under viacertfile, where the management service took
        // them under viacertbytes.
        cert.putByteArray("viacertfile", Files.readAllBytes(Path.of(P12)));
        assertEquals(ViaProfilerService.VIA_PROFILER_SUCCESS_CERT_PROVISIONING, send(profiler, 2, cert).what);
        assertTrue(CertificateStore.getInstance().listAliases().contains("profiler-user"));
    }
}
