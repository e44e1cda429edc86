/*
 * Keeps the app's certificates and private keys in a "UBER" KeyStore from the "BC" provider,
 * stored in the private app file "keyStore.file". The constructor picks the store password and
 * loads the file. The password comes from the app data when its store type is "Protected", and
 * from the master password otherwise. That password sits in a static field, so every instance, and
 * every key entry's protection, uses whichever password was set last. Each method that changes
 * entries first edits the in-memory store and then calls save, which rewrites the whole file.
 * verifyPassword and certStoreExists work on the file directly without an instance.
 */
package app.vpn.core;

import android.content.Context;
import android.util.Log;

import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class ViaKeyStore {
    private final Context context;
    /**
     * Static and shared: it is used both for the file and for protecting each key entry, so
     * changing it through setPassword affects saves and key reads of all instances.
     */
    private static char[] password;
    private KeyStore keyStore;

    /**
     * Create key store protected by the password taken from the application
     * data or the master password.
     *
     * @param context
     *            Android application context
     * @throws CertInstallException
     *             If key store initialization failed
     * @throws IllegalStateException
     *             If no key store password is available
     */
    public ViaKeyStore(Context context) throws CertInstallException {
        // The type-store check ignores case, so "protected" also selects the app data password.
        this.context = context;

            ViaData data =  ViaApplication.getInstance().getViaData();
            String password;
            if (data.certStoreType != null && data.certStoreType.equalsIgnoreCase("Protected")) {
                password =  data.certStorePassword;
            }
            else {
                password = ViaApplication.getInstance().getMasterPassword();
            }

        // Only a null password is rejected here. An empty string is accepted.
        if (password == null) {
            throw new IllegalStateException("Via CertStorePassword is unavailble!");
        }

        setPassword(password.toCharArray());

        // Init new key store
        FileInputStream certFinput = null;
        try {
            // A missing file is only logged. certFinput stays null, and load(null, ...) below then
            // starts an empty store.
            certFinput = context.openFileInput("keyStore.file");
        } catch (FileNotFoundException e) {
            Log.e("SecureTunnel", "Key store file not found: keyStore.file", e);
        }

        try {
            keyStore = KeyStore.getInstance("UBER", "BC");
            // A wrong password or a damaged file makes load throw, which is reported as
            // CertInstallException.
            keyStore.load(certFinput, getPassword());
        } catch (Exception e) {
            throw new CertInstallException("ViaPrivateKeyStore instantiating failed", e);
        } finally {
            if (certFinput != null) {
                try {
                    certFinput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Get instance password
     *
     * @return Keystore password
     */
    public static char[] getPassword() {
        return password;
    }

    /**
     * Check for existence of cert store file
     *
     * Doesn't check content/validity
     *
     * @param context
     *            Android application context
     * @return true/false
     */
    public static boolean certStoreExists(Context context) {
        // Only checks that the file can be opened. A failure to close it still counts as existing,
        // because the open succeeded.
        try {
            context.openFileInput("keyStore.file").close();
            return true;
        } catch (FileNotFoundException e) {
            Log.i("SecureTunnel", "cert file not found , cert store does not exists ");
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Loads the file into a throwaway store, so the result is true only when the password opens
     * it. A missing file, a wrong password or a corrupt file all give false. The shared static
     * password is not changed.
     */
    public static boolean verifyPassword(Context context, String pwd) {
        boolean result;

        if (pwd == null) {
            return false;
        }
        char[] certFilePassword = pwd.toCharArray();

        try {
            try (FileInputStream certFinput = context.openFileInput("keyStore.file")) {
                KeyStore.getInstance("UBER", "BC").load(certFinput, certFilePassword);
            }

            // if no exception thrown , password is verified
            result = true;
        } catch (FileNotFoundException e) {
            Log.e("SecureTunnel", "Key store file not found during password verification: keyStore.file", e);

            result = false;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
    /**
     * MODE_PRIVATE replaces the whole file. If this throws, the in-memory store keeps changes that
     * the file lacks.
     */
    private void save() throws CertInstallException {
        try (FileOutputStream certFfos = context.openFileOutput("keyStore.file", Context.MODE_PRIVATE)) {
            keyStore.store(certFfos, getPassword());
        } catch (GeneralSecurityException e) {
            Log.w("SecureTunnel", "Failed to save private KeyStore", e);
            throw new CertInstallException("Failed to save private KeyStore", e);
        } catch (IOException e) {
            Log.w("SecureTunnel", "Failed to save private KeyStore due to I/O exception: " + e.getMessage(), e);
            throw new CertInstallException("Failed to save private KeyStore", e);
        }
    }

    /**
     * Set instance password
     *
     * @param password
     *            Keystore password
     */
    public static void setPassword(char[] password) {
        ViaKeyStore.password = password;
    }

    /**
     * Reset key store
     *
     * @throws CertInstallException
     *             If key store clearing failed
     */
    public void reset() throws CertInstallException {
        // The new empty store is not saved, so the file stays absent until the next change calls
        // save. The static password is kept.
        try {
            context.deleteFile("keyStore.file");
            keyStore = KeyStore.getInstance("UBER", "BC");
            keyStore.load(null, null);
        } catch (Exception e) {
            throw new CertInstallException("Error during KeyStore clearing", e);
        }
    }

    /**
     * Check existence of specified alias/entry
     *
     * @param alias
     *            Key store alias for checking
     * @return true/false
     * @throws CertInstallException
     *             If {@link #keyStore} is not initialized
     */
    public boolean hasAlias(String alias) throws CertInstallException {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            Log.e("SecureTunnel", "Error checking alias existence", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }
    }

    /**
     * Remove key store entry
     *
     * @param alias
     *            Key store alias for removing
     * @throws CertInstallException
     *             If removing inner key store entry failed
     */
    public void removeEntry(String alias) throws CertInstallException {
        try {
            keyStore.deleteEntry(alias);
            Log.i("SecureTunnel", "Entry " + alias + " deleted");
        } catch (KeyStoreException e) {
            Log.e("SecureTunnel", "Error deleting entry " + alias, e);
            throw new CertInstallException("Failed to delete " + alias + " entry", e);
        }

        save();
    }

    /**
     * Get certificate by specified alias
     *
     * @param alias
     *            Key store alias for loading certificate
     * @return loaded certificate or null
     * @throws CertInstallException
     *             If loading certificate process failed
     */
    public X509Certificate getCertificate(String alias) throws CertInstallException {
        try {
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error getting certificate for alias: " + alias, e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Returns null for a certificate-only entry or an unknown alias. A key entry is read with the
     * shared store password.
     */
    PrivateKey getPrivateKey(String alias) throws CertInstallException {
        try {
            if (keyStore.isKeyEntry(alias)) {
                return (PrivateKey) keyStore.getKey(alias, getPassword());
            }
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error getting private key for alias " + alias, e);
            throw new CertInstallException("getting Key failed", e);
        }
        return null;
    }

    public void renameAlias(String oldAlias, String newAlias) throws CertInstallException {
        // Renaming to the same alias returns at once, so the deleteEntry below cannot remove the
        // only copy.
        if (newAlias.equals(oldAlias)) {
            return;
        }

        try {
            // Copies the key with its chain, or the certificate, to the new alias; an existing
            // entry under newAlias is overwritten. If oldAlias holds neither, nothing is copied
            // and the delete and save still run.
            if (keyStore.isKeyEntry(oldAlias)) {
                PrivateKey key = getPrivateKey(oldAlias);
                Certificate[] certChain = keyStore.getCertificateChain(oldAlias);
                keyStore.setKeyEntry(newAlias, key, getPassword(), certChain);
            } else if (keyStore.isCertificateEntry(oldAlias)) {
                keyStore.setCertificateEntry(newAlias, keyStore.getCertificate(oldAlias));
            }
            keyStore.deleteEntry(oldAlias);
        } catch (KeyStoreException e) {
            Log.e("SecureTunnel", "Error renaming entry " + oldAlias, e);
            throw new CertInstallException("Failed to rename " + oldAlias + " entry", e);
        }

        save();
    }

    public void installCertificateFile(File certFile, String certFilePassword, String itemAlias) throws CertInstallException {
        // With no alias given, the file name, such as "ca.crt", becomes the alias.
        String alias = (itemAlias != null) ? itemAlias : certFile.getName();

        try (InputStream fis = new FileInputStream(certFile)) {
            // add loaded certificate to keyStore
            Log.i("SecureTunnel", "Install certificate entry from " + certFile.getName());
            // generateCertificate reads one certificate, so only the first of several in a file is
            // installed.
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(fis);
            keyStore.setCertificateEntry(alias, cert);
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error installing certificate from binary", e);
            throw new CertInstallException("KeyStore failed to install " + certFile.getName(), e);
        } catch (IOException e) {
            throw new CertInstallException("KeyStore failed to install " + certFile.getName(), e);
        }

        save();
    }

    public void installCertificateBytes(byte[] data, String certPassword, String alias) throws CertInstallException {
        try {
            InputStream fis = new ByteArrayInputStream(data);

            Certificate cert;
            // add loaded certificate to keyStore
            Log.i("SecureTunnel", "Install certificate entry from " + alias);
            // The stream is not closed when parsing fails, but as a byte array stream it holds no
            // system resource.
            cert = CertificateFactory.getInstance("X.509").generateCertificate(fis);
            keyStore.setCertificateEntry(alias, cert);
            fis.close();
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error installing certificate from binary", e);
            throw new CertInstallException("KeyStore failed to install " + alias, e);
        } catch (IOException e) {
            throw new CertInstallException("KeyStore failed to install " + alias, e);
        }

        save();
    }

    public void importPkcs12File(File certFile, String certFilePassword, String itemAlias) throws CertInstallException {
        //certFile is PKCS12 format, convert it to keyStore format and save the new one
        try {
            // Unlike importPkcs12Bytes, a null itemAlias falls back to the file name.
            String alias = (itemAlias != null) ? itemAlias : certFile.getName();

            try (InputStream fis = new FileInputStream(certFile)) {
                Log.i("SecureTunnel", "Load keyStore from " + certFile.getName());
                KeyStore pfxKeystore = KeyStore.getInstance("PKCS12", "BC");
                pfxKeystore.load(fis, certFilePassword.toCharArray());

                Enumeration<String> entries = pfxKeystore.aliases();
                int i = 0;
                while (entries.hasMoreElements()) {
                    String pAlias = entries.nextElement();
                    // Only the first entry in the PKCS12 enumeration takes the caller's alias;
                    // later entries keep their own. For "me.p12" holding "key1" and "ca" in that
                    // order, with no alias given, the results are "me.p12" and "ca".
                    String keyStoreAlias = (i == 0) ? alias : pAlias;
                    if (pfxKeystore.isKeyEntry(pAlias)) {
                        Log.i("SecureTunnel", "add loadded key entry " + pAlias + " from " + certFile.getName());
                        Key key = pfxKeystore.getKey(pAlias, certFilePassword.toCharArray());
                        Certificate[] certChain = pfxKeystore.getCertificateChain(pAlias);
                        // The key is protected again with the shared store password, not the
                        // PKCS12 password, so getPrivateKey can read it.
                        keyStore.setKeyEntry(keyStoreAlias, key, getPassword(), certChain);
                    } else if (pfxKeystore.isCertificateEntry(pAlias)) {
                        Log.i("SecureTunnel", "add loadded certificate entry " + pAlias + " from " + certFile.getName());
                        Certificate cert = pfxKeystore.getCertificate(pAlias);
                        keyStore.setCertificateEntry(keyStoreAlias, cert);
                    }
                    ++i;
                }
            }
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error loading P12 certificates from file " + certFile.getName(), e);
            throw new CertInstallException("KeyStore failed to load " + certFile.getName(), e);
        } catch (IOException e) {
            Log.e("SecureTunnel", "Error loading P12 certificates from file " + certFile.getName(), e);
            throw new CertInstallException("KeyStore failed to load " + certFile.getName(), e);
        }

        // Saved only after every entry is copied. An exception part way leaves earlier entries in
        // memory but not in the file.
        save();
    }

    public void importPkcs12Bytes(byte[] data, String certFilePassword, String itemAlias) throws CertInstallException {
        //data is PKCS12 format, convert it to keyStore format and save the new one
        try {
            // The alias comes only from the caller and has no file-name fallback.
            String alias = itemAlias;

            InputStream fis = new ByteArrayInputStream(data);

            KeyStore pfxKeystore = KeyStore.getInstance("PKCS12", "BC");
            pfxKeystore.load(fis, certFilePassword.toCharArray());

            Enumeration<String> entries = pfxKeystore.aliases();
            int i = 0;
            while (entries.hasMoreElements()) {
                String pAlias = entries.nextElement();
                // Aliasing works as in importPkcs12File: the first entry is stored under alias,
                // the rest under their own PKCS12 aliases.
                String keyStoreAlias = (i == 0) ? alias : pAlias;
                if (pfxKeystore.isKeyEntry(pAlias)) {
                    Log.i("SecureTunnel", "add loadded key entry " + pAlias + " from ");
                    Key key = pfxKeystore.getKey(pAlias, certFilePassword.toCharArray());
                    Certificate[] certChain = pfxKeystore.getCertificateChain(pAlias);
                    // As in importPkcs12File, the key is stored under the shared store password.
                    keyStore.setKeyEntry(keyStoreAlias, key, getPassword(), certChain);
                } else if (pfxKeystore.isCertificateEntry(pAlias)) {
                    Log.i("SecureTunnel", "add loadded certificate entry " + pAlias + " from ");
                    Certificate cert = pfxKeystore.getCertificate(pAlias);
                    keyStore.setCertificateEntry(keyStoreAlias, cert);
                }
                ++i;
            }

            fis.close();
        } catch (GeneralSecurityException e) {
            Log.e("SecureTunnel", "Error loading P12 certificates from binary", e);
            throw new CertInstallException("KeyStore failed to load " + e);
        } catch (IOException e) {
            Log.e("SecureTunnel", "Error loading P12 certificates from binary", e);
            throw new CertInstallException("KeyStore failed to load " + e);
        }

        // As in importPkcs12File, this save runs only when every entry was copied without an
        // exception.
        save();
    }
}
