/*
 * Drives the certificate screens end to end on Robolectric through ViaHost, which launches
 * activities, types into fields and clicks buttons, while ViaKeyStore instances opened afresh show
 * what reached the store. The first test writes a PKCS#12 file into Downloads with
 * ViaKeyStoreTest.writePkcs12, installs it from the storage screen, renames the entry and removes
 * it. The second opens a cache file through a VIEW intent sent to the startup activity, then a
 * content URI whose display name equals the app's key store file. Buttons are reached through the
 * latest dialog shown, so each click must come after the step that opens that dialog.
 */
package app.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import android.net.Uri;
import android.provider.OpenableColumns;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaStartupActivity;

import host.HostKeyChain;
import host.ViaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.ByteArrayInputStream;

/**
 * Certificate jobs on the screen: install from a file on the storage screen (list, details,
 * rename, remove) and from a VIEW intent that opens a certificate file with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CertStorageActivityTest {
    /**
     * One host per test instance; app is its application, used as the context for intents and for
     * opening stores.
     */
    private final ViaHost host = new ViaHost();
    private final ViaApplication app = (ViaApplication) host.app;

    @Test
    public void installRenameAndRemoveOnTheStorageScreen() throws Exception {
        assertTrue(app.initialize());
        // The file goes into the public Downloads directory, so external storage is marked mounted
        // before that directory is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The alias asserted below, vpn-user, is this file name without .p12; the certificate's CN
        // is vpn-user as well.
        ViaKeyStoreTest.writePkcs12(new File(downloads, "vpn-user.p12"), "secret");

        CertStorageActivity screen = (CertStorageActivity) host.launch(new Intent(app, CertStorageActivity.class));
        host.click(R.id.install_button);
        host.type(R.id.cert_installer_credentials_dlg_password, "secret");
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(host.screenText(), host.screenText().contains("vpn-user"));
        assertTrue(new ViaKeyStore(app).hasAlias("vpn-user"));

        // Row 0 is the only entry; clicking it opens its details dialog, and settle lets the
        // dialog show before the new alias is typed.
        screen.getListView().performItemClick(null, 0, 0);
        host.settle();
        host.type(R.id.cert_details_dlg_alias, "vpn-renamed");
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(host.screenText(), host.screenText().contains("vpn-renamed"));
        assertFalse(new ViaKeyStore(app).hasAlias("vpn-user"));

        screen.getListView().performItemClick(null, 0, 0);
        host.settle();
        // Neutral asks to remove the entry and the following positive confirms it, after which the
        // store holds 0 entries.
        host.click(latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(host.screenText(), host.screenText().contains("vpn-renamed"));
        assertEquals(0, new ViaKeyStore(app).getKeyStore().size());
    }

    @Test
    public void installFromAViewIntent() throws Exception {
        // Here the file name gives mail-attachment while the certificate's CN is still vpn-user,
        // so the asserted alias shows that the name comes from the file.
        File file = ViaKeyStoreTest.writePkcs12(new File(app.getCacheDir(), "mail-attachment.p12"), "secret");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-pkcs12");

        host.launch(view.setClass(app, ViaStartupActivity.class));
        host.type(R.id.cert_installer_credentials_dlg_password, "secret");
        host.click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertTrue(new ViaKeyStore(app).hasAlias("mail-attachment"));
        // The cache file that was opened is gone once the install is done.
        assertFalse(file.exists());

        // a shared attachment whose name is that of the app's own store file leaves the store whole
        Uri shared = Uri.parse("content://mail/attachment/2");
        // The fake cursor answers DISPLAY_NAME at column 0 with keyStore.file and -1 for any other
        // column; the stream registered next holds a DER certificate from HostKeyChain.
        shadowOf(app.getContentResolver()).setCursor(shared, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
            @Override public String getString(int column) { return "keyStore.file"; }
            @Override public void close() { }
        });
        shadowOf(app.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(HostKeyChain.certificate().getEncoded()));
        host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "application/x-x509-ca-cert").setClass(app, ViaStartupActivity.class));

        assertTrue(host.screenText(), new ViaKeyStore(app).hasAlias("mail-attachment"));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
