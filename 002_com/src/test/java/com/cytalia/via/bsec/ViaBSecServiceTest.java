/*
 * Tests the BSec supplicant service end to end, plus the Wi-Fi network choice. The first test
 * stores the fixture profile with the supplicant enabled and one WLAN profile spliced in, imports
 * an EC client certificate as PKCS#12 and offers the profile's SSID through HostWifi. It then
 * starts a supplicant before the service, so the service must replace it, and polls the main
 * screen until the BSec row reads Connected. After that it stops the service and waits on a state
 * listener and the service thread. The second test compares autoconnect candidates by RSSI and
 * checks that the agent reads the connected SSID without quotes.
 */
package com.cytalia.via.bsec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import app.vpn.core.CertificateStore;
import bsec.SupplicantStandIn;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaArubaActivity;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.WifiProfile;
import host.HostKeyChain;
import host.HostWifi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ViaBSecServiceTest {
    /**
     * A single WLAN profile whose SSID is corp-bsec, using WPA2, AES-GCM-128 and 802.1X, spliced
     * into the profile before split_tunnels.
     */
    private static final String WLAN = "<client_wlan_profiles><WLANProfile><name>corp</name>"
            + "<SSIDConfig><SSID><name>corp-bsec</name></SSID></SSIDConfig><MSM><security><authEncryption>"
            + "<authentication>WPA2</authentication><encryption>AES-GCM-128</encryption><useOneX>true</useOneX>"
            + "</authEncryption><OneX><EAPConfig><EapHostConfig><EapMethod><eapCommon:Type>13</eapCommon:Type>"
            + "</EapMethod></EapHostConfig></EAPConfig></OneX></security></MSM></WLANProfile></client_wlan_profiles>";

    private final ViaApplication app = (ViaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void supplicantAuthenticatesOnTheProfilesNetworkAndTheMainScreenShowsIt() throws Exception {
        host.ViaHost host = new host.ViaHost();
        // Each replacement relies on exact text in the fixture. Together they turn on the
        // supplicant and its auto-launch, set the WLAN profile count to 1 and insert the WLAN
        // block.
        String profile = new String(Files.readAllBytes(Paths.get("stubs/controller/data/via_config.xml")), UTF_8)
                .replace("<via_enable_supplicant>0", "<via_enable_supplicant>1")
                .replace("<via_auto_launch_supplicant>0", "<via_auto_launch_supplicant>1")
                .replace("<num_wlan_profiles>0", "<num_wlan_profiles>1")
                .replace("<split_tunnels>", WLAN + "<split_tunnels>");
        ConfigStorage.saveConfig(app, new ByteArrayInputStream(profile.getBytes(UTF_8)));
        // The alias stored here matches the one the PKCS#12 import below uses, so the service can
        // find the certificate by it.
        new ViaPreferences(app).setBsecClientCertificate("bsec-client");
        assertTrue(app.initialize());
        // the app's own start runs beside the test and may have read the store before this
        app.getViaData().loadFromPreferences(app);
        ViaHelper.applyConfig(ConfigStorage.readConfig(app));
        // the client certificate (EC): the host's key pair, installed into the app's store as a PKCS#12
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        p12.load(null, null);
        p12.setKeyEntry("k", HostKeyChain.keyPairOf().getPrivate(), "pw".toCharArray(),
                new Certificate[] {HostKeyChain.certificate()});
        ByteArrayOutputStream p12Bytes = new ByteArrayOutputStream();
        p12.store(p12Bytes, "pw".toCharArray());
        CertificateStore.getInstance().getKeyHelper().importPkcs12Bytes(p12Bytes.toByteArray(), "pw", "bsec-client");
        // Offers the profile's SSID with a BSSID and an RSSI of -50, so the Wi-Fi agent finds the
        // configured network in range.
        HostWifi.offer("corp-bsec", "00:1b:5e:c0:00:01", -50);

        // a supplicant is already running: the app ends it, waits until it is gone and runs its own
        // (the stand-in comes back half a second later)
        SupplicantStandIn supplicant = new SupplicantStandIn(SupplicantStandIn.DEFAULT_PORT, 500);
        supplicant.start();
        try {
            app.startService(new Intent(app, ViaBSecService.class).putExtra(
                    "com.cytalia.via.intent.extra.BSecServiceCommand", ViaBSecService.BSecCommands.START_SERVICE));
            host.launch(new Intent(app, ViaArubaActivity.class));
            ListView rows = host.view(android.R.id.list);
            // Polls up to 40 times at 250 ms, about 10 seconds in all. It scrolls to the last row
            // on every pass because a ListView only renders rows in view into the screen text.
            for (int i = 0; i < 40 && !host.screenText().contains("BSec\nConnected"); i++) {
                rows.setSelection(rows.getCount() - 1); // the BSec row is the last: scroll to it
                Thread.sleep(250);
                host.settle();
            }
            assertTrue(host.screenText(), host.screenText().contains("BSec\nConnected"));
            assertTrue(app.getViaData().bsecActive); // the profile list's Clear All finds BSec active

            // the stop ends the supplicant; its last notification then finds it gone and stops the service again
            supplicant.setRelaunchAfterExitMs(-1);
            AtomicInteger stopsSeen = new AtomicInteger();
            ((ViaBSecService.BSecBinder) host.service(ViaBSecService.class).onBind(null)).setOnStateChangedListener(() -> {
                if (!app.getViaData().bsecActive) {
                    stopsSeen.incrementAndGet();
                }
            });
            // The service thread is found by its name, taking the highest id when earlier starts
            // left several. It is captured before the stop so its later state can be checked.
            Thread serviceThread = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ViaBSecServiceTread"))
                    .max(Comparator.comparingLong(Thread::getId)).get();
            app.startService(new Intent(app, ViaBSecService.class).putExtra(
                    "com.cytalia.via.intent.extra.BSecServiceCommand", ViaBSecService.BSecCommands.STOP_SERVICE));
            host.settleUntil(() -> stopsSeen.get() > 1, 10000);
            // Waits up to 10 seconds until the thread parks or ends. The assertion then requires
            // it to still be alive, that is, waiting rather than finished.
            host.settleUntil(() -> serviceThread.getState() == Thread.State.WAITING || !serviceThread.isAlive(), 10000);
            assertTrue("stopped again", stopsSeen.get() > 1);
            assertTrue("the service's thread went on after its stop", serviceThread.isAlive());
        } finally {
            supplicant.stop();
        }
    }

    @Test
    public void autoconnectKeepsTheStrongerNetworkAndSsidsCompareUnquoted() {
        BSecWifiNetwork weak = network("weak", -80);
        BSecWifiNetwork strong = network("strong", -40);
        // The stronger RSSI wins whichever side calls, since -40 beats -80. A network with no
        // BSSID and an RSSI of 0 loses to an available one.
        assertSame(strong, strong.compareAutoconnectCandidate(weak));
        assertSame(strong, weak.compareAutoconnectCandidate(strong));
        assertSame(strong, network("unavailable", 0).compareAutoconnectCandidate(strong));

        // The shadow Wi-Fi reports "strong" as the connected SSID. The agent's result must equal
        // the bare name, and setCurrentNetwork accepts the network with that SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("strong");
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
        ViaBSecWifiAgent agent = new ViaBSecWifiAgent(app, new Handler(Looper.getMainLooper()));
        assertEquals("strong", agent.getConnectionSSID());
        assertTrue(agent.setCurrentNetwork(strong));
    }

    /**
     * Builds a network from a minimal profile. An rssi of 0 means unavailable, with a null BSSID.
     * Otherwise the BSSID ends in the rssi's tens digit, so -80 gives a BSSID ending in 08.
     */
    private static BSecWifiNetwork network(String ssid, int rssi) {
        WifiProfile profile = new WifiProfile();
        profile.networkInfo = new WifiProfile.NetworkInfo2();
        profile.networkInfo.identity = new WifiProfile.NetworkIdentity();
        profile.networkInfo.identity.ssidName = ssid; // the SSID's name
        BSecWifiNetwork network = new BSecWifiNetwork(profile);
        network.BSSID = rssi == 0 ? null : "00:1b:5e:c0:00:0" + (-rssi / 10);
        network.RSSI = rssi;
        return network;
    }
}
