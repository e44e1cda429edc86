/*
 * Walks the older screens as a user would, starting at ViaStartupActivity through ViaHost and
 * reading results from the visible text, the saved preferences and the shared ViaData. Most tests
 * first store the XML profile through storeProfile, so startup lands on the main screen. The login
 * test stores no profile and talks to a controller on local ports 443 and 8443 started by
 * ControllerStandIn. The others cover the profile list, where an auth profile is picked and all
 * profiles are cleared, the options menu with About and the log level, and the connectivity test's
 * ping result.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.ui.activities.MainActivity;

import controller.ControllerStandIn;

import host.ViaHost;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classic screens, from ViaStartupActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ClassicScreensTest {

    private final ViaHost host = new ViaHost();

    /**
     * Opens the controller stand-in's profile file with the app, as a person would (the app's own
     * init already runs when a test begins, so a file stored then would race it).
     */
    private void storeProfile() {
        // The path is resolved against the working directory of the test run.
        File file = new File("stubs/controller/data/via_config.xml").getAbsoluteFile();
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(host.app, MainActivity.class));
    }

    @Test
    public void startsOnTheMainScreenWithAProfile() throws Exception {
        storeProfile();
        // With a profile already stored, startup goes straight to the main screen, whose text
        // shows the profile's name.
        host.start("ViaStartupActivity");
        assertEquals(ViaArubaActivity.class, host.current().getClass());
        assertTrue(host.screenText(), host.screenText().contains("Stand-in controller"));
    }

    @Test
    public void logsInPastTheCertificateWarningAndShowsTheProfile() throws Exception {
        // The sockets are closed in finally, so a failing assertion does not leave the ports bound
        // for later tests.
        List<ServerSocket> controller = ControllerStandIn.start(443, 8443);
        try {
            host.start("ViaStartupActivity");
            assertEquals(ViaLoginActivity.class, host.current().getClass());
            host.type(R.id.via_login_server_url, "127.0.0.1");
            host.type(R.id.via_login_username, "alice");
            host.type(R.id.via_login_password, "wrong");
            host.click(R.id.login_button);
            // First login: Continue accepts the controller's certificate warning, Password picks
            // the auth profile, and the wrong password then gives Authentication failed.
            host.click(host.viewWithText("Continue"));
            host.click(host.viewWithText("Password"));
            assertTrue(host.screenText(), host.screenText().contains("Authentication failed."));
            host.click(host.viewWithText("OK"));

            // the certificate accepted once is not questioned again
            host.type(R.id.via_login_password, "alice-pass");
            // Only the password is typed again; server and username keep their values, and the
            // server is then saved as the login gateway.
            host.click(R.id.login_button);
            host.click(host.viewWithText("Password"));

            assertEquals(ViaArubaActivity.class, host.current().getClass());
            assertTrue(host.screenText(), host.screenText().contains("Stand-in controller"));
            assertEquals("127.0.0.1", new ViaPreferences(host.app).getLoginGateway());
        } finally {
            for (ServerSocket socket : controller) {
                socket.close();
            }
        }
    }

    @Test
    public void choosesTheAuthProfileAndClearsAllProfilesFromTheProfileList() throws Exception {
        storeProfile();
        host.start("ViaStartupActivity");
        // Each row is found from its text, two parents up, then its image view; the first click
        // opens the profile, the second opens the named controller's entry.
        host.click(((View) host.viewWithText("Profile").getParent().getParent()).findViewById(R.id.image));
        host.click(((View) host.viewWithText("Stand-in controller").getParent().getParent()).findViewById(R.id.image));
        host.click(host.viewWithText("Authentication profile"));
        host.click(host.viewWithText("Certificate"));
        // Choosing Certificate records index 1 in slot 0 of the profile indices, and the screen
        // shows the choice.
        assertEquals(1, ViaApplication.getInstance().getViaData().getProfileIndex(0));
        assertTrue(host.screenText(), host.screenText().contains("Certificate"));

        host.current().onBackPressed();
        host.settle();
        // Clear all confirmed with OK deletes the config file and sends the app back to the login
        // screen.
        host.click(R.id.clear_all_button);
        host.click(host.viewWithText("OK"));

        assertEquals(ViaLoginActivity.class, host.current().getClass());
        assertFalse(ConfigStorage.existsConfigFile(host.app));
    }

    @Test
    public void keepsAndAppliesTheLogLevelChosenInOptions() throws Exception {
        storeProfile();
        host.start("ViaStartupActivity");
        host.click(R.id.via_options_button);
        host.click(host.viewWithText("About"));
        assertTrue(host.screenText(), host.screenText().contains("Copyright 2026"));
        host.current().onBackPressed();
        host.settle();
        assertFalse(host.screenText(), host.screenText().contains("Copyright"));
        host.click(host.viewWithText("Log settings"));
        host.click(host.viewWithText("Warning"));

        // The tick is the image view in Warning's row; the level is checked both in the saved
        // preferences and in the live ViaData.
        View tick = ((View) host.viewWithText("Warning").getParent().getParent()).findViewById(R.id.image);
        assertEquals(View.VISIBLE, tick.getVisibility());
        assertEquals(LoggingLevel.WARNING, new ViaPreferences(host.app).getLoggingLevel());
        assertEquals(LoggingLevel.WARNING, ViaApplication.getInstance().getViaData().loggingLevel);
    }

    @Test
    public void showsTheConnectivityTestResult() throws Exception {
        storeProfile();
        host.start("ViaStartupActivity");
        host.click(R.id.via_options_button);
        assertFalse(host.screenText(), host.screenText().contains("Send Logs"));
        host.click(host.viewWithText("Diagnostics"));
        assertTrue(host.screenText(), host.screenText().contains("Send Logs"));
        host.click(host.viewWithText("Connectivity test"));
        host.type(R.id.hostAddress, "127.0.0.1");
        host.click(R.id.start_test_button);

        TextView result = host.view(R.id.resultsField);
        for (int i = 0; i < 100 && !result.getText().toString().contains("transmitted"); i++) {
            host.advance(100);
        }
        assertTrue(result.getText().toString(), result.getText().toString().contains("4 packets transmitted, 4 received"));
    }
}
