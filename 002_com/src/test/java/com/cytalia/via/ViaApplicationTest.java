/*
 * Exercises ViaApplication start-up and the profile state it keeps in ViaData. The first two tests
 * store a profile with ConfigStorage before initialize: one valid, one that cannot be read. The
 * third tests applyConfig and clearProfile from ViaHelper against stored preferences and files. It
 * checks what each clearProfile flag combination removes: in-memory state only, or also the stored
 * files and settings.
 */
package com.cytalia.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViaApplicationTest {

    /**
     * The application Robolectric created for the test, cast because the manifest names
     * ViaApplication.
     */
    private final ViaApplication app = (ViaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void initialisesThroughTheEngineWithTheStoredProfile() throws Exception {
        try (InputStream profile = new FileInputStream("stubs/controller/data/via_config.xml")) {
            ConfigStorage.saveConfig(app, profile);
        }

        assertTrue(app.initialize());
        assertTrue(app.isInited());
        // Comparing names shows that the data's config was read from the stored profile.
        assertEquals(ConfigStorage.readConfig(app).name, app.getViaData().viaConfig.name);
    }

    @Test
    public void startsWithAnUnreadableStoredProfile() throws Exception {
        // A bare root element still lets initialize succeed, but it leaves viaConfig null.
        ConfigStorage.saveConfig(app, new ByteArrayInputStream("<via_profile/>".getBytes(StandardCharsets.UTF_8)));

        assertTrue(app.initialize());
        assertNull(app.getViaData().viaConfig);
    }

    @Test
    public void appliesAndClearsTheProfile() throws Exception {
        assertTrue(app.initialize());
        Context context = app;
        ViaPreferences prefs = new ViaPreferences(context);
        prefs.setLoginSettings("vpn.example.com", "alice", "secret", "employees");
        prefs.setIkeCredentials("alice-ike", "ike-secret");
        ConfigStorage.saveConfig(context, new ByteArrayInputStream("<via_profile/>".getBytes(StandardCharsets.UTF_8)));

        ViaData data = app.getViaData();
        // Copies the stored settings into the data object, including the IKE credentials set
        // above.
        data.loadFromPreferences(context);
        // the IKE credentials land where the credential dialogs read them
        assertEquals("alice-ike", data.ikeUsername);
        assertEquals("ike-secret", data.ikePassword);

        ViaConfig config = new ViaConfig();
        config.controllerCount = 2; // two controllers
        ViaHelper.applyConfig(config);
        assertSame(config, data.viaConfig);
        // Selecting server 1 stores controller 1 in the preferences. Selecting auth profile 3
        // makes ikeProfileIndexes hold 0 and 3.
        data.selectServer(1);
        data.selectAuthProfile(3);
        assertEquals(Arrays.asList(0, 3), data.ikeProfileIndexes);
        assertEquals(1, prefs.getController());

        // before a new profile is applied: state goes, stored login and files stay
        ViaHelper.clearProfile(false, false);
        assertNull(data.viaConfig);
        assertNull(data.ikeProfileIndexes);
        assertEquals(0, data.selectedProfile);
        assertTrue(ConfigStorage.existsConfigFile(context));
        assertEquals("vpn.example.com", prefs.getLoginGateway());

        // clear all: files and stored settings go too
        ViaHelper.applyConfig(config);
        // The config is applied again first, so the full clear has state to remove. Both true
        // flags then also delete the profile file and the stored login, IKE and controller
        // settings.
        ViaHelper.clearProfile(true, true);
        assertNull(data.viaConfig);
        assertFalse(ConfigStorage.existsConfigFile(context));
        assertNull(prefs.getLoginGateway());
        assertNull(prefs.getIkeAuthProfiles());
        assertEquals(0, prefs.getController());
        assertNull(data.loginServer);
    }
}
