/*
 * Robolectric tests that drive the app's VPN screens end to end through a ViaHost, tapping and
 * typing as a user would and then checking the connection state the application keeps in its
 * ViaData. Before each test the stored profile is rewritten and applied; a test that needs other
 * settings calls storeProfile again with text replacements before host.start. connect and
 * answerPrompts walk the prompts in the order the app shows them, and every assertion re-reads
 * ViaData through data(). Each test ends by tapping the same button or switch again to disconnect.
 */
package com.cytalia.via.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.config.ConfigStorage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import app.vpn.core.CertificateStore;

import controller.ControllerRule;
import host.HostKeyChain;
import host.HostVpnService;
import host.ViaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own ViaHost; its app
     * is the context used for the config store and the preferences.
     */
    private final ViaHost host = new ViaHost();

    /** The controller stand-in's profile, stored as a download stores it. */
    @Before
    public void storeProfile() throws Exception {
        // The identity operator stores the file unchanged; a test that calls storeProfile(change)
        // afterwards overwrites this copy.
        storeProfile(UnaryOperator.identity());
    }

    /**
     * The controller stand-in's profile, changed, stored and applied as a download does it. The
     * app's own start runs beside the test and may have read the store before this.
     */
    private void storeProfile(UnaryOperator<String> change) throws Exception {
        // The path is relative to the working directory. String.replace leaves the text as it is
        // when the target is not found, so a change whose tag text no longer matches the file
        // would leave the stored profile unchanged without any error.
        String profile = new String(Files.readAllBytes(Paths.get("stubs/controller/data/via_config.xml")), StandardCharsets.UTF_8);
        ConfigStorage.saveConfig(host.app, new ByteArrayInputStream(change.apply(profile).getBytes(StandardCharsets.UTF_8)));
        ViaApplication.getInstance().initialize();
        // The profile is read back from the store rather than parsed from the string, so what gets
        // applied is what saveConfig actually wrote.
        ViaHelper.applyConfig(ConfigStorage.readConfig(host.app));
    }

    /**
     * Fetched on every call rather than cached, so assertions see whichever ViaData the
     * application holds after initialize.
     */
    private ViaData data() {
        return ViaApplication.getInstance().getViaData();
    }

    /** Taps connect and answers the prompts: IKE auth profile (first time), MSCHAPv2 password, logon banner. */
    private void connect() {
        host.click(R.id.vpnConnectDisconnectButton);
        // The profile list only appears while no IKE auth profile has been saved; the first test
        // checks that index 0 is saved after this choice, and later connects skip the list.
        if (host.screenText().contains("Select an IKE authentication profile")) {
            ListView profiles = host.view(R.id.ikeAuthProfilesListView);
            // The click goes straight to the ListView rather than through the host, so settle is
            // called before the next prompt is looked for.
            profiles.performItemClick(profiles.getChildAt(0), 0, 0);
            host.settle();
        }
        answerPrompts();
    }

    private void answerPrompts() {
        // The password, proceed and banner steps must come in this order, since each view belongs
        // to the screen that the previous click brings up.
        host.type(R.id.xauthPwd, "alice-pass");
        host.click(R.id.btnProceedCredential);
        host.click(R.id.agreeBanner);
    }

    @Test
    public void connectsAndDisconnectsFromTheVpnButton() {
        host.start(null);
        connect();

        assertEquals(VpnState.CONNECTED, data().vpnState);
        assertTrue(host.screenText(), host.screenText().contains("Connected\nTap to disconnect"));
        assertEquals("tun0", data().connectionId);
        assertEquals("10.200.0.2", data().assignedIp);
        // The descriptor handed out for the tunnel must still be open while the state is
        // CONNECTED.
        assertTrue(HostVpnService.Builder.deviceEnd.getFileDescriptor().valid());
        assertEquals(Arrays.asList(0), new ViaPreferences(host.app).getIkeAuthProfiles());
        assertTrue("no traffic yet: the first heartbeat goes out", data().packetsOut > 0);

        // The same button toggles, so a second tap while connected disconnects.
        host.click(R.id.vpnConnectDisconnectButton);
        assertEquals(VpnState.DISCONNECTED, data().vpnState);
        // the profile stays, and a manual disconnect is not followed by a reconnect
        assertTrue(host.screenText(), host.screenText().contains("Stand-in controller\n"));
        assertTrue(host.screenText(), host.screenText().contains("Disconnected\nTap to connect"));
    }

    /**
     * EAP-TLS with the certificate chosen from the host's KeyChain: the engine checks the
     * controller's certificate against the app's store and has the app sign with the chosen key.
     * Untrusted, each try fails; after the profile's three reconnects the next controller is tried.
     */
    @Test
    public void certificateConnectFailsOverUntilTheControllerIsTrusted() throws Exception {
        storeProfile(profile -> profile
                .replace("<via_ikev2_auth>26</via_ikev2_auth>", "<via_ikev2_auth>13</via_ikev2_auth>")
                .replace("<num_controllers>1</num_controllers>", "<num_controllers>2</num_controllers>")
                .replace("</controllers>", "<controller><address>127.0.0.2</address><internal_ip>127.0.0.2</internal_ip>"
                        + "<description>Second</description></controller></controllers>"));
        host.start(null);
        host.click(R.id.vpnConnectDisconnectButton);
        // Four tries are the first connect plus the three reconnects the javadoc names. Each try
        // stops at the banner and ends DISCONNECTED, because the controller's certificate is not
        // yet in the app's store.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (host.screenText().contains("Select an IKE authentication profile")) {
                ListView profiles = host.view(R.id.ikeAuthProfilesListView);
                profiles.performItemClick(profiles.getChildAt(0), 0, 0);
                host.settle();
            }
            host.click(R.id.agreeBanner);
            assertEquals(VpnState.DISCONNECTED, data().vpnState);
        }
        // The alias picked from the KeyChain is kept for profile 0.
        assertEquals(HostKeyChain.ALIAS, data().getIkeCertificateAlias(0));
        // After the fourth failure the selection has moved to the controller at index 1, and index
        // 0 is recorded as failed.
        assertEquals(1, data().selectedProfile);
        assertEquals(Arrays.asList(0), data().failedControllers);

        // Installing the controller's certificate into the app's store lets the next VERIFY
        // succeed, so the next banner click completes the connect.
        CertificateStore.getInstance().getKeyHelper().installCertificateBytes(
                ControllerRule.certificate().getEncoded(), null, "controller");
        host.click(R.id.agreeBanner);
        assertEquals(VpnState.CONNECTED, data().vpnState);
        assertEquals("127.0.0.2", data().viaConfig.controllers.get(data().selectedProfile).hostname);
        host.click(R.id.vpnConnectDisconnectButton);
    }

    @Test
    public void reconnectsAfterAnEngineError() {
        host.start(null);
        connect();
        // An engine error other than MAX_CONNECTION_ERROR starts an automatic reconnect.
        // retryCount becomes 1, and the prompts appear again without the profile list, because the
        // profile choice is already saved.
        host.service(ViaVpnService.class).onIkeError(0x10);
        host.settle();

        assertEquals(1, data().retryCount);
        answerPrompts();
        assertEquals(VpnState.CONNECTED, data().vpnState);
        // A successful reconnect resets retryCount to 0.
        assertEquals(0, data().retryCount);
        host.click(R.id.vpnConnectDisconnectButton);
    }

    @Test
    public void noReconnectAfterSessionTimeoutOrMaxSessions() {
        host.start(null);
        connect();
        // Advancing the clock by 120 minutes reaches the session limit, and the session ends with
        // sessionTimedOut set instead of starting a reconnect.
        host.advance(120 * 60000L); // via_max_timeout, minutes
        assertEquals(VpnState.DISCONNECTED, data().vpnState);
        assertTrue(data().sessionTimedOut);
        assertTrue(host.screenText(), host.screenText().contains("Disconnected\nTap to connect"));

        connect();
        // MAX_CONNECTION_ERROR, unlike the error in reconnectsAfterAnEngineError, leaves
        // retryCount at 0 and the state DISCONNECTED.
        host.service(ViaVpnService.class).onIkeError(ViaVpnService.MAX_CONNECTION_ERROR);
        host.settle();
        assertEquals("no reconnect started", 0, data().retryCount);
        assertEquals(VpnState.DISCONNECTED, data().vpnState);
        assertTrue(host.screenText(), host.screenText().contains("Disconnected\nTap to connect"));
    }

    /** The classic screens alone: the new UI's manager holds no screen, and a reconnect goes through the service. */
    @Test
    public void connectsReconnectsAndDisconnectsFromTheClassicSwitch() throws Exception {
        host.start("ViaStartupActivity");
        host.click(R.id.via_vpn_connection_switch);
        // In the classic screens the profile choice is a list in an AlertDialog, not
        // ikeAuthProfilesListView.
        ListView profiles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        host.settle();
        host.type(R.id.ike_mschap_dlg_username, "alice");
        host.type(R.id.ike_mschap_dlg_password, "alice-pass");
        // android.R.id.button1 is the dialog's positive button.
        host.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));

        assertEquals(VpnState.CONNECTED, data().vpnState);
        assertTrue(host.screenText(), host.screenText().contains("Connected\n(on)"));
        host.service(ViaVpnService.class).onIkeError(0x10);
        host.settle();
        // Here the same engine error leaves the state CONNECTED with retryCount 0, with no prompts
        // answered, unlike the new UI.
        assertEquals(VpnState.CONNECTED, data().vpnState);
        assertEquals(0, data().retryCount);
        host.click(R.id.via_vpn_connection_switch);
        assertEquals(VpnState.DISCONNECTED, data().vpnState);
        assertTrue(host.screenText(), host.screenText().contains("Disconnected\n(off)"));
    }

    /**
     * The classic screens with an IKEv1 profile: the engine's XAuth request is asked once, through
     * IkeXauthDialog (the new UI's manager, bound from the start, holds no screen).
     */
    @Test
    public void answersTheEnginesCredentialRequestThroughOneIkeXauthDialog() throws Exception {
        // Setting via_enable_ikev2 to 0 turns the profile into IKEv1, which makes the engine ask
        // for XAuth credentials.
        storeProfile(profile -> profile.replace("<via_enable_ikev2>1", "<via_enable_ikev2>0"));
        host.start("ViaStartupActivity");
        host.click(R.id.via_vpn_connection_switch);
        ListView profiles = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(data().vpnState + "\n" + host.screenText(), host.current() instanceof IkeXauthDialog);
        // The connection waits in CONNECTING while the XAuth dialog is open.
        assertEquals(VpnState.CONNECTING, data().vpnState);
        host.type(R.id.ike_xauth_dlg_username, "alice");
        host.type(R.id.ike_xauth_dlg_password, "alice-pass");
        host.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));

        assertEquals(VpnState.CONNECTED, data().vpnState);
        // Once the request is answered, no second IkeXauthDialog may be on top.
        assertFalse("one dialog for one request\n" + host.screenText(), host.current() instanceof IkeXauthDialog);
        host.click(R.id.via_vpn_connection_switch);
    }
}
