package com.cytalia.via.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cytalia.via.NetworkCategory;
import com.cytalia.via.NetworkStateReceiver;
import com.cytalia.via.R;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.vpn.IkeXauthDialog;
import com.cytalia.via.vpn.ViaVpnService;
import com.cytalia.via.vpn.VpnState;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;

import controller.ControllerRule;
import host.ViaHost;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Profile download from the app's start against the controller stand-in on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDownloadTest {
    @ClassRule
    public static final ControllerRule CONTROLLER = new ControllerRule();
    private final ViaHost host = new ViaHost();

    /** Settles until the screen shows the text (the network tasks run on background threads). */
    private void await(String text) {
        host.settleUntil(() -> host.screenText().contains(text), 20000);
        if (!host.screenText().contains(text)) {
            fail("no \"" + text + "\" on the screen\n" + host.screenText());
        }
    }

    private void tap(String text) {
        await(text);
        host.click(host.viewWithText(text));
    }

    /** From the start to the login screen, server 127.0.0.1, past the stand-in's self-signed certificate. */
    private void logIn() {
        host.start(null);
        host.click(R.id.vpnConnectDisconnectButton);
        host.type(R.id.via_login_server_url, "127.0.0.1");
        host.click(R.id.btnDownloadProfile);
        tap("Continue");
    }

    private ViaData data() {
        return ViaApplication.getInstance().getViaData();
    }

    /** Several auth profiles: the list, "Password" picked, credentials, then the profile's IKE choice. */
    @Test
    public void passwordLoginDownloadsTheProfile() {
        downloadWithPassword();
        assertEquals("Stand-in controller", data().viaConfig.name);
        assertEquals("127.0.0.1", data().viaConfig.controllers.get(0).hostname);
        assertTrue(host.screenText(), host.screenText().contains("Stand-in controller\n(button) 2\nVIA\nDisconnected"));
    }

    /** Password login up to the VPN screen with the downloaded profile and its IKE choice. */
    private void downloadWithPassword() {
        logInWithPassword("alice-pass");
        tap("Password");
        await("Disconnected");
    }

    /** The "Password" auth profile picked and alice's credentials sent with this password. */
    private void logInWithPassword(String password) {
        logIn();
        tap("Password");
        host.type(R.id.xauthUser, "alice");
        host.type(R.id.xauthPwd, password);
        host.click(R.id.btnProceedCredential);
    }

    /** The logo is fetched with the profile; after connect the profile is fetched again and a changed one saved. */
    @Test
    public void logoShownAndProfileUpdatedAfterConnect() throws Exception {
        downloadWithPassword();
        ImageView logo = host.view(R.id.controllerLogoImageView);
        assertSame(data().oemLogo, ((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertEquals(160, data().oemLogo.getWidth());

        String served = new String(Files.readAllBytes(Paths.get("stubs/controller/data/via_config.xml")), StandardCharsets.UTF_8);
        ConfigStorage.saveConfig(host.app, new ByteArrayInputStream(
                served.replace("Stand-in controller", "Older profile").getBytes(StandardCharsets.UTF_8)));
        host.click(R.id.vpnConnectDisconnectButton);
        host.type(R.id.xauthPwd, "alice-pass");
        host.click(R.id.btnProceedCredential);
        host.click(R.id.agreeBanner);
        assertEquals(VpnState.CONNECTED, data().vpnState);
        host.settleUntil(() -> !data().configUpdateInProgress, 20000);
        assertEquals(served, ConfigStorage.readConfigText(host.app));
        host.click(R.id.vpnConnectDisconnectButton);
    }

    /**
     * The trust probe: X-VIA decrypting to the queried address is TRUSTED, else UNTRUSTED, from
     * which auto-login connects; with no screen the service connects and asks in its own dialog.
     */
    @Test
    public void networkCategoryFromTheTrustProbe() {
        downloadWithPassword();
        host.settleUntil(() -> data().networkCategory == NetworkCategory.TRUSTED, 20000);
        assertEquals(NetworkCategory.TRUSTED, data().networkCategory);
        host.current().finish();
        host.settle();

        // the stand-in answers with the address it was reached on, 127.0.0.1, not the name asked
        ControllerEntry controller = (ControllerEntry) data().viaConfig.controllers.get(0);
        controller.internalIp = "localhost";
        data().viaConfig.vpnOptions.autoLogin = true;
        host.app.sendBroadcast(new Intent(NetworkStateReceiver.CHECK_NETWORK));
        host.settleUntil(() -> data().networkCategory == NetworkCategory.UNTRUSTED, 20000);
        assertEquals(NetworkCategory.UNTRUSTED, data().networkCategory);
        // the tunnel's routes need the address as an address
        controller.internalIp = "127.0.0.1";
        host.settle();
        assertTrue(host.current() instanceof IkeXauthDialog);
        host.type(R.id.ike_xauth_dlg_username, "alice");
        host.type(R.id.ike_xauth_dlg_password, "alice-pass");
        host.click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals(VpnState.CONNECTED, data().vpnState);
        host.app.startService(new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN").setClass(host.app, ViaVpnService.class));
        host.settle();
        assertEquals(VpnState.DISCONNECTED, data().vpnState);
    }

    @Test
    public void wrongPasswordIsRefused() {
        logInWithPassword("wrong");
        await("Download failed");
        assertTrue(host.screenText().contains("No VIA session cookie"));
        assertNull(data().viaConfig);
    }

    @Test
    public void certificateLogin() {
        logIn();
        tap("Certificate");
        await("Select an IKE authentication profile");
        assertEquals("Stand-in controller", data().viaConfig.name);
    }

    @Test
    public void untrustedCertificateWarnsThenCancelStopsAndContinueGoesOn() {
        host.start(null);
        host.click(R.id.vpnConnectDisconnectButton);
        host.type(R.id.via_login_server_url, "127.0.0.1");
        host.click(R.id.btnDownloadProfile);
        await("Server certificate error");
        // the certificate names 127.0.0.1: not a name mismatch
        assertTrue(host.screenText(), host.screenText().contains("An SSL error has occurred"));
        host.click(R.id.dialogCancelButton);
        assertTrue(host.view(R.id.btnDownloadProfile).isEnabled());
        assertFalse(host.screenText().contains("Select an authentication profile"));
        host.click(R.id.btnDownloadProfile);
        tap("Continue");
        await("Select an authentication profile");
        assertEquals(1, data().acceptedThumbprints.size());
    }

    /**
     * Cancel on the SSO page stops the login. Robolectric's WebView loads no page: the test signs
     * in at the stand-in's SSO page as the page would, puts its cookie into the WebView's cookie
     * store and reports /via/sso/parse finished.
     */
    @Test
    public void samlLoginThroughTheSsoCookie() throws Exception {
        logIn();
        tap("SAML SSO");
        // Cancel leaves the sign-in page for the login screen, ready to start over
        host.click(R.id.btnCancel);
        assertTrue(host.view(R.id.btnDownloadProfile).isEnabled());
        assertFalse(host.screenText().contains("Select an authentication profile"));
        host.click(R.id.btnDownloadProfile);
        tap("Continue"); // the cancel also dropped the accepted certificate
        tap("SAML SSO");
        HttpsURLConnection sso = (HttpsURLConnection) new URL("https://127.0.0.1/via/sso").openConnection();
        SSLContext anyServer = SSLContext.getInstance("TLS");
        anyServer.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        sso.setSSLSocketFactory(anyServer.getSocketFactory());
        sso.setInstanceFollowRedirects(false);
        sso.setDoOutput(true);
        sso.getOutputStream().write("vap=samlprof&uid=bob&passwd=bob-pass".getBytes(StandardCharsets.UTF_8));
        CookieManager.getInstance().setCookie("https://127.0.0.1/via/sso/parse", sso.getHeaderField("Set-Cookie"));
        WebView web = host.view(R.id.saml_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://127.0.0.1/via/sso/parse");
        await("Select an IKE authentication profile");
        assertEquals("bob", data().loginUsername);
    }

}
