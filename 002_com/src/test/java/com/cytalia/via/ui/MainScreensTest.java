/*
 * Drives the main screens through ViaHost from the app's start and checks them by screen text,
 * ViaData and ViaPreferences. Tests that need a profile open a copy of the controller's served
 * profile file through an ACTION_VIEW intent, with a second controller appended so there is a
 * server to choose. The tests cover the phone VPN screen with its settings tabs, profile info and
 * server choice, the tablet master list, the connect flow up to the logon banner, and the queue of
 * ApplicationManager dialogs.
 */
package com.cytalia.via.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.ui.activities.MainActivity;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.dialogs.DialogBaseView;
import com.cytalia.via.vpn.VpnState;

import host.ViaHost;

import model.DialogType;
import model.ParamMap;
import model.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

/** The new UI from the app's start: VPN screen, settings tabs, profile info, choose server, tablet master list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {

    /**
     * Starts the app the way a person opens a profile file with it, with the controller stand-in's
     * profile plus a second controller to choose (the app's own init already runs when a test
     * begins, so a file stored then would race it).
     */
    private static void startWithProfile(ViaHost host) throws Exception {
        // Both replaces go together: the declared controller count is raised from 1 to 2 and the
        // second controller is added before the closing tag, because the parser rejects a count
        // that differs from the list.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/controller/data/via_config.xml")), StandardCharsets.UTF_8)
                .replace("<num_controllers>1<", "<num_controllers>2<")
                .replace("</controllers>", "<controller><address>localhost</address><internal_ip>127.0.0.1</internal_ip>"
                        + "<description>Second</description></controller></controllers>");
        // The file goes into the app's cache directory so that a file Uri to it can be handed to
        // MainActivity.
        File file = new File(host.app.getCacheDir(), "via_config.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The intent names MainActivity explicitly through setClass rather than being resolved by
        // its action.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(host.app, MainActivity.class));
    }

    @Test
    public void phoneStartsOnTheVpnScreenAndOpensTheSettingsTabs() throws Exception {
        ViaHost host = new ViaHost();
        // Started with no intent and no stored profile, so the VPN screen offers a download.
        host.start(null);
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.screenText(), host.screenText().contains("Tap to download a VPN profile"));

        host.click(R.id.navigation_right_item);
        String settings = host.screenText();
        assertTrue(settings, settings.contains("Settings") && settings.contains("Logs") && settings.contains("About"));
        // Without a profile there is no VPN Profiles tab; the stored-profile test below opens it.
        assertFalse(settings, settings.contains("VPN Profiles"));
        host.click(host.viewWithText("Logs"));
        assertTrue(host.screenText(), host.screenText().contains("Send Logs") && host.screenText().contains("Application Started"));
        host.click(host.viewWithText("Done"));
        // Done closes the settings and returns to the VPN screen.
        assertFalse(host.screenText(), host.screenText().contains("Settings"));

        host.click(R.id.navigation_right_item);
        // Back must also close the settings without leaving MainActivity; settle lets pending work
        // finish before the checks.
        host.current().onBackPressed();
        host.settle();
        assertFalse(host.screenText(), host.screenText().contains("Settings"));
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void storedProfileShowsItsInfoAndChooseServerSelectsIt() throws Exception {
        ViaHost host = new ViaHost();
        startWithProfile(host);
        // With the opened profile stored, the VPN screen offers to connect instead of to download.
        assertTrue(host.screenText(), host.screenText().contains("Tap to connect"));

        host.click(R.id.navigation_right_item);
        host.click(host.viewWithText("VPN Profiles"));
        String info = host.screenText();
        assertTrue(info, info.contains("Stand-in controller") && info.contains("Authentication Type: EAP_MSCHAPv2"));

        // The server menu lists controllers by their description, so the added one appears as
        // Second.
        host.click(R.id.serverMenuPlaceholderView);
        assertTrue(host.screenText(), host.screenText().contains("Servers") && host.screenText().contains("Second"));
        host.click(host.viewWithText("Second"));
        host.click(host.viewWithText("Save"));
        // Second is the controller at index 1; saving it sets the selected profile and persists
        // the same index in preferences.
        assertEquals(1, ViaApplication.getInstance().getViaData().selectedProfile);
        assertEquals(1, new ViaPreferences(host.app).getController());
        // Save closes the server list.
        assertFalse(host.screenText(), host.screenText().contains("Servers"));
    }

    @Test
    public void tabletShowsTheMasterListAndItsScreens() throws Exception {
        // The tablet screen is set before the host is built and the profile opened, and the same
        // launch then lands on MainActivityTablet.
        ViaHost.useTabletScreen();
        ViaHost host = new ViaHost();
        startWithProfile(host);
        assertTrue(host.current() instanceof MainActivityTablet);
        String home = host.screenText();
        assertTrue(home, home.contains("Home") && home.contains("Network") && home.contains("VPN Profiles") && home.contains("Tap to connect"));

        host.click(host.viewWithText("VPN Profiles"));
        assertTrue(host.screenText(), host.screenText().contains("Authentication Type: EAP_MSCHAPv2"));
        host.click(R.id.serverMenuPlaceholderView);
        // Cancel closes the server list without a choice.
        host.click(host.viewWithText("Cancel"));
        assertFalse(host.screenText(), host.screenText().contains("Servers"));
        host.click(host.viewWithText("Network"));
        assertTrue(host.screenText(), host.screenText().contains("Remote Server IP"));
        host.click(host.viewWithText("About"));
        assertTrue(host.screenText(), host.screenText().contains("Privacy statement"));
        host.click(host.viewWithText("Home"));
        assertTrue(host.screenText(), host.screenText().contains("Tap to connect"));
        // Home replaces the About content rather than stacking on it.
        assertFalse(host.screenText(), host.screenText().contains("Privacy statement"));

        host.click(host.viewWithText("VPN Profiles"));
        host.click(R.id.btnClearProfiles); // forgets the profile and goes home
        assertTrue(host.screenText(), host.screenText().contains("Tap to download a VPN profile"));
        // With the profile gone, the Network entry leaves the master list and the stored config
        // file is deleted.
        assertFalse(host.screenText(), host.screenText().contains("Network"));
        assertFalse(ConfigStorage.existsConfigFile(host.app));
    }

    @Test
    public void connectAsksForTheIkeAuthProfileThenTheLogonBanner() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user agreed to the VPN before
        ViaHost host = new ViaHost();
        startWithProfile(host);
        // Connect with a stored profile first shows the IKE authentication profile choice.
        host.click(R.id.vpnConnectDisconnectButton);
        String pick = host.screenText();
        assertTrue(pick, pick.contains("Ike Authentication") && pick.contains("SAML SSO"));
        assertFalse(pick, pick.contains("Continue")); // no credentials screen before the pick

        host.click(host.viewWithText("Password"));
        // Picking Password stores the index list [0, 0] in ViaData and the same list in
        // preferences.
        assertEquals(Arrays.asList(0, 0), ViaApplication.getInstance().getViaData().ikeProfileIndexes);
        assertEquals(Arrays.asList(0, 0), new ViaPreferences(host.app).getIkeAuthProfiles());
        assertFalse(host.screenText(), host.screenText().contains("Ike Authentication"));
        host.type(R.id.xauthUser, "alice");
        host.type(R.id.xauthPwd, "alice-pass");
        host.click(R.id.btnProceedCredential);
        // the profile's logon banner comes before the connect; declining it leaves the VPN down
        assertTrue(host.screenText(), host.screenText().contains("Warning") && host.screenText().contains("Authorized use only."));
        host.click(R.id.cancelBanner);
        assertTrue(host.screenText(), host.screenText().contains("Tap to connect"));
        assertFalse(host.screenText(), host.screenText().contains("Authorized use only."));
        assertEquals(VpnState.DISCONNECTED, ViaApplication.getInstance().getViaData().vpnState);
    }

    @Test
    public void dialogsAnswerTheirCallerOneAtATime() throws Exception {
        ViaHost host = new ViaHost();
        host.start(null);
        // answers records each callback in call order, so its entries show which dialogs answered
        // and with what.
        List<String> answers = new ArrayList<>();
        ParamMap text = new ParamMap();
        text.put("message_type", Status.Warning.toString());
        text.put("description", "Enter password to use protected cert store");
        // Two dialogs are requested back to back; the Message dialog's callback records "first"
        // and its result, and the Password one records its result and out_password.
        ApplicationManager.getInstance().showDialog(DialogType.Message, "First", text, (result, out) -> answers.add("first " + result));
        ApplicationManager.getInstance().showDialog(DialogType.Password, "Password Required", text,
                (result, out) -> answers.add(result + " " + (out == null ? null : out.get("out_password"))));
        host.settle();
        FrameLayout frame = host.view(R.id.mainFrameLayout);
        // Counts DialogBaseView children of the main frame: only one dialog may be on screen at a
        // time.
        int dialogs = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            dialogs += frame.getChildAt(i) instanceof DialogBaseView ? 1 : 0;
        }
        assertEquals(1, dialogs);

        host.click(R.id.dialogActionButton); // no password typed: the dialog stays
        assertTrue(answers.isEmpty());
        host.type(R.id.password_input_edittext, "store-pass");
        // With text typed, the action button answers the password dialog.
        host.click(R.id.dialogActionButton);
        // Only the password dialog has answered, with result OK and the typed text under
        // out_password; the First dialog has added nothing.
        assertEquals(Arrays.asList("OK store-pass"), answers);

        ApplicationManager.getInstance().showDialog(DialogType.Message, "Server certificate error", text, (result, out) -> answers.add("message " + result));
        host.settle();
        host.current().onBackPressed(); // back cancels the dialog, the screen stays
        host.settle();
        // Index 1 is the third dialog's answer, Cancel from the back press, so the First dialog
        // still has not answered.
        assertEquals("message Cancel", answers.get(1));
        assertTrue(host.screenText(), host.screenText().contains("Tap to download a VPN profile"));
        assertFalse(host.screenText(), host.screenText().contains("Server certificate error"));
    }
}
