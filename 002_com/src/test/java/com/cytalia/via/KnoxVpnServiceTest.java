/*
 * Binds KnoxVpnService as an outside caller would and takes one profile, knox1, through the
 * IKnoxVpnService calls while a ControllerRule controller serves the whole class. The test creates
 * the profile from JSON and checks it is stored and that the app counts as Knox-managed. It then
 * accepts the controller's certificate in ViaData, starts and stops the tunnel while polling its
 * state, and removes the profile again.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService;

import app.vpn.core.CertificateStore;
import controller.ControllerRule;
import host.ViaHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Knox framework, bound as another app binds: profiles, start to CONNECTED, stop, remove. */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnServiceTest {
    /**
     * knox1 is the name under profile_attribute; controller, user, password and auth profile sit
     * under vendor. The string has no spaces, so it equals its space-stripped form.
     */
    private static final String PROFILE = "{\"KNOX_VPN_PARAMETERS\":{\"profile_attribute\":{\"profileName\":\"knox1\"},"
            + "\"vendor\":{\"controller\":\"127.0.0.1\",\"username\":\"alice\",\"password\":\"alice-pass\",\"authProfile\":\"default\"}}}";
    @ClassRule
    public static final ControllerRule CONTROLLER = new ControllerRule();

    private IKnoxVpnService bind(ViaHost host) {
        // The connection callback fills this one-slot array; settle runs the callback before the
        // binder is read.
        IBinder[] bound = new IBinder[1];
        host.app.bindService(new Intent().setComponent(new ComponentName(host.app, KnoxVpnService.class)),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        bound[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.settle();
        // queryLocalInterface gives the service's own object in this process, so the calls run
        // directly on it.
        return (IKnoxVpnService) bound[0].queryLocalInterface(IKnoxVpnService.class.getName());
    }

    private static int awaitState(ViaHost host, IKnoxVpnService knox, int state) throws Exception {
        // Up to 50 steps of advance(200); the last state is returned either way, so the caller's
        // assertEquals shows the state actually reached.
        for (int i = 0; i < 50 && knox.getState("knox1") != state; i++) {
            host.advance(200);
        }
        return knox.getState("knox1");
    }

    @Test
    public void knoxCallerCreatesStartsStopsAndRemovesAProfile() throws Exception {
        ViaHost host = new ViaHost();
        IKnoxVpnService knox = bind(host);
        // Before any profile exists, starting knox1 returns 1; the later successful calls return
        // 0.
        assertEquals(1, knox.startConnection("knox1"));

        assertEquals(0, knox.createConnection(PROFILE));
        assertEquals(PROFILE.replace(" ", ""), knox.getConnection("knox1"));
        assertEquals(1, knox.getAllConnections().size());
        assertTrue(ViaApplication.getInstance().isKNOXManaged());

        // The user accepted the controller's certificate before, as the warning's Continue does.
        ViaApplication.getInstance().getViaData().acceptedThumbprints.add(
                CertificateStore.getInstance().getThumbprint(ControllerRule.certificate()));
        assertEquals(0, knox.startConnection("knox1"));
        assertEquals(KnoxVpnService.KNOX_PROFILE_STATE.CONNECTED.getValue(),
                awaitState(host, knox, KnoxVpnService.KNOX_PROFILE_STATE.CONNECTED.getValue()));

        assertEquals(0, knox.stopConnection("knox1"));
        assertEquals(KnoxVpnService.KNOX_PROFILE_STATE.IDLE.getValue(),
                awaitState(host, knox, KnoxVpnService.KNOX_PROFILE_STATE.IDLE.getValue()));
        // A stop through Knox is recorded in ViaData as a manual disconnect.
        assertTrue(ViaApplication.getInstance().getViaData().manualDisconnect);

        assertEquals(0, knox.removeConnection("knox1"));
        assertTrue(knox.getAllConnections().isEmpty());
        // Removing the only profile ends Knox management.
        assertFalse(ViaApplication.getInstance().isKNOXManaged());
    }
}
