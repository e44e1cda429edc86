/*
 * Drives the app through a ViaHost to check jobs that run outside the main login flow. These are
 * the boot and unlock broadcasts that start the VPN service, managed restrictions that fill in the
 * login server, the logs screen's show, send and clear actions, the about and network-info
 * screens, and profile import. Tests store the fixture profile from profile(), sometimes with
 * auto-login turned on. They then send broadcasts or start activities through the host and settle
 * the main looper. Only after that do they read the screen text or the next started service. Every
 * step goes through the host's application context.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.ui.activities.MainActivity;
import com.cytalia.via.vpn.ViaVpnService;

import host.ViaHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boot and unlock auto-connect, managed restrictions, logs, about, network info, profile import. */
@RunWith(RobolectricTestRunner.class)
public class RemainingJobsTest {

    /**
     * A new host is built for each test instance, and app is its application. Broadcasts, stored
     * config and preferences therefore all go through the same context that shadowOf(host.app)
     * inspects for started services.
     */
    private final ViaHost host = new ViaHost();
    private final Context app = host.app;

    /**
     * Reads the fixture profile as UTF-8. When autoLogin is true, it turns the via_auto_login
     * element from 0 to 1 by plain text replacement, so it depends on that exact text being in the
     * file.
     */
    private static String profile(boolean autoLogin) throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("stubs/controller/data/via_config.xml")), StandardCharsets.UTF_8);
        return autoLogin ? xml.replace("<via_auto_login>0<", "<via_auto_login>1<") : xml;
    }

    /**
     * Sends the broadcast and idles the main looper so the receivers run. It then returns the next
     * service start recorded by the shadow application, or null when no receiver started one. Each
     * call consumes one recorded start, so a start left over from an earlier step never leaks into
     * a later assertion.
     */
    private Intent broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(host.app).getNextStartedService();
    }

    @Test
    public void bootWithAutoLoginAndUnlockAfterBootStartTheVpn() throws Exception {
        ConfigStorage.saveConfig(app, new ByteArrayInputStream(profile(false).getBytes(StandardCharsets.UTF_8)));
        // With auto-login off, boot completion must start no service; with it on, the same
        // broadcast starts ViaVpnService with the init-and-connect action.
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        ConfigStorage.saveConfig(app, new ByteArrayInputStream(profile(true).getBytes(StandardCharsets.UTF_8)));
        Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("com.cytalia.via.vpn.service.action.INIT_AND_CONNECT_VPN", started.getAction());
        assertEquals(ViaVpnService.class.getName(), started.getComponent().getClassName());
        assertNotNull(host.service(ViaVpnService.class));

        // An unlock alone starts nothing while the start-after-boot flag is 0. Setting the flag to
        // 1 makes the next unlock start the VPN service, and the flag reads 0 again afterwards.
        assertNull(broadcast(Intent.ACTION_USER_PRESENT));
        new ViaPreferences(app).setStartAfterBoot(1);
        assertEquals(ViaVpnService.class.getName(), broadcast(Intent.ACTION_USER_PRESENT).getComponent().getClassName());
        assertEquals(0, new ViaPreferences(app).getStartAfterBoot());
    }

    @Test
    public void managedRestrictionsPrefillTheLoginServer() throws Exception {
        // The configuration singleton is reset through reflection so that getInstance builds a new
        // one for this test's application. The restrictions broadcast below then reaches a live
        // instance.
        Field single = ViaAppConfiguration.class.getDeclaredField("singleInstance");
        single.setAccessible(true);
        single.set(null, null); // the previous test's instance listens on the previous application
        ViaAppConfiguration.getInstance();
        Bundle restrictions = new Bundle();
        restrictions.putString(ViaAppConfiguration.VPN_SERVER, "127.0.0.1");
        // The server address is put into the shadow RestrictionsManager first, so the change
        // broadcast has a value to read.
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        broadcast(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);

        host.start(null);
        host.click(host.viewWithText("Tap to download a VPN profile"));
        host.settle();
        assertEquals("127.0.0.1", ((EditText) host.view(R.id.via_login_server_url)).getText().toString());
    }

    @Test
    public void logsAreShownClearedAndSent() throws Exception {
        host.start(null);
        // The log entry is added after the activity starts and before the logs fragment is
        // presented, so the list shows it when it first renders.
        ApplicationManager.getInstance().addConnectionLog(model.Status.Error, "Tunnel went down");
        ApplicationManager.getInstance().presentFragment("LogsFragment", null, null);
        host.settle();
        assertTrue(host.screenText(), host.screenText().contains("Tunnel went down"));

        host.click(R.id.sendLogs);
        host.settle();
        // Sending opens a chooser, and the last foreign activity intent is that chooser. It wraps
        // the share intent, whose stream extra must be a content URI from the app's provider.
        // Reading one byte shows the archive can be opened and is not empty.
        Intent chooser = host.foreignActivities.get(host.foreignActivities.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        assertEquals("com.cytalia.via.provider", zip.getAuthority());
        assertTrue(app.getContentResolver().openInputStream(zip).read() >= 0);

        host.click(R.id.clearLogs);
        host.settle();
        assertFalse(host.screenText().contains("Tunnel went down"));
    }

    @Test
    public void aboutAndNetworkInfoShowTheirFields() throws Exception {
        ConfigStorage.saveConfig(app, new ByteArrayInputStream(profile(false).getBytes(StandardCharsets.UTF_8)));
        // the app's own start runs beside the test and may have read the store before this
        ViaApplication.getInstance().initialize();
        // Applying the stored config explicitly makes the remote server address from the profile
        // appear on the network-info screen.
        ViaHelper.applyConfig(ConfigStorage.readConfig(app));
        host.start(null);
        ViaData data = ViaApplication.getInstance().getViaData();
        // Fields are set directly on the shared data object before the fragment is presented, so
        // the screen renders these values.
        data.assignedIp = "10.9.8.7";
        data.lastLogonTime = "Thu Dec 17 09:00";
        ApplicationManager.getInstance().presentFragment("NetworkInfoFragment", null, null);
        host.settle();
        String screen = host.screenText();
        // Labels and values appear as alternating lines in the screen text, so each check matches
        // a label followed directly by its value.
        assertTrue(screen, screen.contains("Remote Server IP\n127.0.0.1\nAssigned IP\n10.9.8.7\n"));
        assertTrue(screen, screen.contains("Local IP") && screen.contains("Last Logon time\nThu Dec 17 09:00"));

        ApplicationManager.getInstance().presentFragment("AboutFragment", null, null);
        host.settle();
        assertTrue(host.screenText(), host.screenText().contains("VIA 1.0.2610144"));
        host.launch(new Intent(app, ViaOptionsActivity.class).putExtra("com.cytalia.via.intent.extra.OptionsMenu", "ABOUT"));
        assertTrue(host.screenText(), host.screenText().contains("Version\n1.0\n"));
    }

    @Test
    public void profileFilesAreImportedFromAViewIntentAndExternalStorage() throws Exception {
        // A profile with a renamed name element is placed in external storage. Starting the main
        // activity imports it, which the stored file and the shown name confirm.
        File external = new File(Environment.getExternalStorageDirectory(), "via_config.xml");
        external.getParentFile().mkdirs();
        Files.write(external.toPath(), profile(false).replace("Stand-in controller</name>", "Profile from sdcard</name>").getBytes(StandardCharsets.UTF_8));
        host.start(null);
        assertTrue(ConfigStorage.existsConfigFile(app));
        assertTrue(host.screenText(), host.screenText().contains("Profile from sdcard"));
        external.delete();
        // Clearing with both flags removes the imported files and settings, so the next import
        // starts from an empty store.
        ViaHelper.clearProfile(true, true);

        File shared = new File(app.getCacheDir(), "via_config.xml");
        Files.write(shared.toPath(), profile(false).getBytes(StandardCharsets.UTF_8));
        // An ACTION_VIEW intent with a file URI, aimed at MainActivity, imports the profile from
        // the cache directory.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared)).setClass(app, MainActivity.class));
        assertTrue(host.screenText(), host.screenText().contains("Stand-in controller"));

        File ppk = new File(app.getCacheDir(), "PPK.xml");
        Files.write(ppk.toPath(), ("<ppk_profile><controllers><controller><name>127.0.0.1</name><ppk_id>id-1</ppk_id>"
                + "<ppk_val>secret-1</ppk_val></controller></controllers></ppk_profile>").getBytes(StandardCharsets.UTF_8));
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(ppk)).setClass(app, MainActivity.class));
        assertTrue(ConfigStorage.existsPpkFile(app));
        assertNotNull(ViaApplication.getInstance().getViaData().config);
    }
}
