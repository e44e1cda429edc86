/*
 * Checks ViaKeyStore, the key helper that CertificateStore hands out, against PKCS#12 files this
 * class writes with Bouncy Castle. Each test starts from a fresh ViaHost application, imports one
 * or more files under chosen aliases, then opens a new ViaKeyStore on the same app so the check
 * covers what was saved, not only what is in memory. The tests cover a wrong password, a store
 * protected by ViaData credentials, removing one entry and all of them through the certificate
 * list adapter, an ECDSA signature made through CertificateProvider, and the size of a P-521 key.
 * writePkcs12 is shared with CertStorageActivityTest.
 */
package app.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ui.adapters.CertificatesListViewAdapter;

import host.ViaHost;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/** The app's private key store: PKCS#12 import, protection, remove, clear, signing with a stored key. */
@RunWith(RobolectricTestRunner.class)
public class ViaKeyStoreTest {
    private ViaApplication app;
    private ViaKeyStore store;

    @Before
    public void setUp() throws Exception {
        app = (ViaApplication) new ViaHost().app; // a fresh process: no store left from another test
        assertTrue(app.initialize());
        // Taken after initialize; the protected-store test fetches it again once the credentials
        // have changed.
        store = CertificateStore.getInstance().getKeyHelper();
    }

    @Test
    public void importedPkcs12IsListedAndSurvivesReload() throws Exception {
        store.importPkcs12File(pkcs12File("secret"), "secret", "vpn-user");

        assertTrue(CertificateStore.getInstance().listAliases().contains("vpn-user"));
        // A second ViaKeyStore reads the store anew, so the key entry must have been saved;
        // getCommonName then gives vpn-user from the certificate's CN.
        ViaKeyStore reloaded = new ViaKeyStore(app);
        assertTrue(reloaded.getKeyStore().isKeyEntry("vpn-user"));
        assertEquals("vpn-user", CertificateStore.getInstance().getCommonName("vpn-user"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // The file was written with secret, so guess cannot open it; the import throws
            // CertInstallException and leaves no entry behind.
            store.importPkcs12File(pkcs12File("secret"), "guess", "vpn-user");
            fail("imported with a wrong password");
        } catch (CertInstallException expected) {
            assertFalse(store.hasAlias("vpn-user"));
        }
    }

    @Test
    public void protectedStoreOpensAfterARestart() throws Exception {
        ViaData data = app.getViaData();
        // Credentials and auth name are set before the helper is fetched again and the import
        // runs, so the entry goes into the store as it is protected from then on.
        data.setCredentials("store-pw", "", app);
        data.setIkeAuthName("Protected", app);
        store = CertificateStore.getInstance().getKeyHelper();
        store.importPkcs12File(pkcs12File("secret"), "secret", "vpn-user");

        // Reloading ViaData from preferences plays a restart: the saved password must still match,
        // and a new ViaKeyStore must open the store and find the entry.
        data.loadFromPreferences(app);
        assertTrue(data.matchesPassword("store-pw"));
        assertTrue(new ViaKeyStore(app).hasAlias("vpn-user"));
    }

    @Test
    public void removeAndClearAllPersist() throws Exception {
        // Both imports read the same file, so the two entries differ only by alias; removing first
        // leaves size 1 in a reopened store.
        store.importPkcs12File(pkcs12File("secret"), "secret", "first");
        store.importPkcs12File(pkcs12File("secret"), "secret", "second");

        store.removeEntry("first");
        assertEquals(1, new ViaKeyStore(app).getKeyStore().size());

        // Clearing through the list adapter must persist too: a reopened store has 0 entries.
        new CertificatesListViewAdapter(app, R.layout.certificate_list_row_item).deleteAllCertificates();
        assertEquals(0, new ViaKeyStore(app).getKeyStore().size());
    }

    @Test
    public void signatureMadeThroughTheStoreVerifies() throws Exception {
        store.importPkcs12File(pkcs12File("secret"), "secret", "vpn-user");
        CertificateProvider provider = new CertificateProvider.CachedCertificateProvider();
        assertTrue(provider.setAlias("vpn-user"));

        // The SHA-256 digest is signed as it is; NONEwithECDSA verifies the raw input without
        // hashing it again, so the check passes only if the provider signed the digest bytes
        // themselves.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("IKE AUTH".getBytes("UTF-8"));
        byte[] signature = provider.sign(digest);

        Signature verifier = Signature.getInstance("NONEwithECDSA", "BC");
        verifier.initVerify(store.getCertificate("vpn-user").getPublicKey());
        verifier.update(digest);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void aP521KeyGetsItsFullSizeAndStrength() throws Exception {
        store.importPkcs12File(writePkcs12(new File(app.getCacheDir(), "p521.p12"), "secret", "secp521r1"), "secret", "p521");
        // 66 is 521 bits rounded up to whole bytes: (521 + 7) / 8 = 66.
        assertEquals(66, CertificateStore.getInstance().getKeySizeBytes("p521"));
        assertEquals(11, CertificateStore.getInstance().getKeyStrength("p521"));
    }

    private File pkcs12File(String password) throws Exception {
        return writePkcs12(new File(app.getCacheDir(), "client.p12"), password);
    }

    /** Writes a PKCS#12 file with an EC key pair and its self-signed certificate (CN=vpn-user). */
    @SuppressWarnings("deprecation")
    static File writePkcs12(File file, String password) throws Exception {
        // secp256r1 is the default curve; the three-argument form takes another one.
        return writePkcs12(file, password, "secp256r1");
    }

    static File writePkcs12(File file, String password, String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec(curve));
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=vpn-user, O=Test");
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        builder.setSerialNumber(BigInteger.ONE);
        // Issuer and subject are the same name, and the certificate is signed with its own private
        // key below, so it is self-signed.
        builder.setIssuerDN(name);
        builder.setSubjectDN(name);
        // Valid from one minute ago (60,000 ms) to one day ahead (86,400,000 ms), so the
        // certificate is already valid when the test reads it.
        builder.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000));
        builder.setPublicKey(pair.getPublic());
        builder.setSignatureAlgorithm("SHA256withECDSA");
        X509Certificate cert = builder.generate(pair.getPrivate(), "BC");

        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        // load(null, null) starts an empty key store; the key entry is protected with the same
        // password as the file, and its name client plays no part in the aliases the tests assert.
        p12.load(null, null);
        p12.setKeyEntry("client", pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            p12.store(out, password.toCharArray());
        }
        return file;
    }
}
