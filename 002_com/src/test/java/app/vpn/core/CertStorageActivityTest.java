package app.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;

import host.ViaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** The certificate storage screen: install from a file, list, details, rename, remove. */
@RunWith(RobolectricTestRunner.class)
public class CertStorageActivityTest {

    @Test
    public void installRenameAndRemoveOnTheStorageScreen() throws Exception {
        ViaHost host = new ViaHost();
        ViaApplication app = (ViaApplication) host.app;
        assertTrue(app.initialize());
        // each test is a fresh process: no store left from another test's application
        Field instance = CertificateStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ViaKeyStoreTest.writePkcs12(new File(downloads, "vpn-user.p12"), "secret");

        CertStorageActivity screen = (CertStorageActivity) host.launch(new Intent(app, CertStorageActivity.class));
        host.click(R.id.install_button);
        host.type(R.id.cert_installer_credentials_dlg_password, "secret");
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(host.screenText(), host.screenText().contains("vpn-user"));
        assertTrue(new ViaKeyStore(app).hasAlias("vpn-user"));

        screen.getListView().performItemClick(null, 0, 0);
        host.settle();
        host.type(R.id.cert_details_dlg_alias, "vpn-renamed");
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(host.screenText(), host.screenText().contains("vpn-renamed"));
        assertFalse(new ViaKeyStore(app).hasAlias("vpn-user"));

        screen.getListView().performItemClick(null, 0, 0);
        host.settle();
        host.click(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(host.screenText(), host.screenText().contains("vpn-renamed"));
        assertEquals(0, new ViaKeyStore(app).getKeyStore().size());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
