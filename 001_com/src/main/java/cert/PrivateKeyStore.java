/*
 * Keeps private keys and certificates in a password-protected Bouncy Castle UBER keystore held in
 * one app-private file. The constructor picks the password and then loads the file or starts
 * empty. Each install, import, delete and rename edits the in-memory KeyStore and then rewrites
 * the whole file through save; clear deletes the file instead. The password sits in a static field
 * shared by every instance, and imported key entries are re-protected with it. exists and
 * checkPassword inspect the file without creating an instance.
 */
package cert;

import android.content.Context;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.Log;
import com.cyletra.via.ViaApplication;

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

public class PrivateKeyStore {

	private final Context context;
	private KeyStore keyStore;

    /**
     * Being static, this is overwritten for every instance whenever one is constructed. It both
     * opens the file and protects each key entry.
     */
    private static char[] password;

    public PrivateKeyStore(Context context) throws CertException {
        this.context = context;

		ConnectionState connectionState = ViaApplication.getInstance().getViaData();
		// The connection's password is used only when its server name equals the literal shown,
		// ignoring case; otherwise the master password is used.
		String pass = (connectionState.serverName != null && connectionState.serverName.equalsIgnoreCase("Protected")) ?
				connectionState.password : ViaApplication.getInstance().getMasterPassword();
		if (pass == null) {
			throw new IllegalStateException("Via CertStorePassword is unavailble!");
		}

		setPassword(pass.toCharArray());

        // A missing file leaves fips null, and load with a null stream creates an empty store.
        FileInputStream fips = null;
        try {
            fips = context.openFileInput("keyStore.file");
        } catch (FileNotFoundException e) {
            // no file exists yet
        }
        try {
            keyStore = KeyStore.getInstance("UBER", "BC");
            // A wrong password or a corrupt file surfaces here as CertException.
            keyStore.load(fips, getPassword());
        } catch (Exception e) {
            throw new CertException("ViaPrivateKeyStore instantiating failed", e);
        } finally {
            closeQuietly(fips);
        }

    }

	public static boolean exists(Context context) {
		boolean retval = false;

		// This only checks that the file can be opened. The stream is closed right away.
		FileInputStream fips = null;
		try {
			// Opening is enough; neither the content nor the password is checked.
			fips = context.openFileInput("keyStore.file");
			retval = true;
			closeQuietly(fips);
		} catch (FileNotFoundException e) {
			Log.i("ArubaVia", "cert file not found , cert store does not exists ");
		}

		return retval;
	}

	public static boolean checkPassword(Context context, String enteredPass) {
        if (enteredPass == null)
			return false;

		FileInputStream fips = null;
		try {
			fips = context.openFileInput("keyStore.file");
		} catch (FileNotFoundException e) {
			// no file exists yet
			return false;
		}

		// Loads into a throwaway store, so any failure returns false, whether from a wrong
		// password or a damaged file.
		try {
			KeyStore store = KeyStore.getInstance("UBER", "BC");
			store.load(fips, enteredPass.toCharArray());

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(fips);
		}
	}

    private void save() throws CertException {
        try {
            // Mode 0 is Context.MODE_PRIVATE. The file is overwritten with the full store each
            // time.
            FileOutputStream fos = context.openFileOutput("keyStore.file", 0);
            keyStore.store(fos, getPassword());
            fos.close();
        } catch (GeneralSecurityException | IOException e) {
            throw new CertException("Failed to save private KeyStore", e);
        }
    }

    public void clear() throws CertException {
        try {
            // Resets memory to an empty store but doesn't write it out, so the file reappears only
            // at the next save.
            context.deleteFile("keyStore.file");

            keyStore = KeyStore.getInstance("UBER", "BC");

            keyStore.load(null, null);
        } catch (Exception e) {
            throw new CertException("Error during KeyStore clearing", e);
        }
    }

    /**
     * Checks, if the alias exists in the keystore.
     *
     * @throws CertException
     */
    public boolean hasAlias(String alias) throws CertException {
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new CertException("KeyStore is not initialized", e);
        }
    }

	public void deleteAlias(String alias) throws CertException {

		try {
			// The deletion is persisted right away by save below, which runs only if deleteEntry
			// didn't throw.
			keyStore.deleteEntry(alias);
			Log.i("ArubaVia", "Entry " + alias + " deleted");
		} catch (KeyStoreException e) {
            throw new CertException("Failed to delete " + alias + " entry", e);
		}

		save();
	}

    /**
     * Gets the {@code X509Certificate certificate} from a {@code PrivateKeyStore} under
     * {@code alias}.
     *
     * @param alias the alias name of the certificate.
     * @return the {@code X509Certificate certificate} with corresponding {@code alias} name.
     * @throws CertException
     */
    public X509Certificate getCertificate(String alias) throws CertException {
        try {
            // Returns null for an unknown alias; an entry holding another certificate type would
            // fail the cast.
            return (X509Certificate) keyStore.getCertificate(alias);
        } catch (GeneralSecurityException e) {
            throw new CertException("KeyStore is not initialized", e);
        }
    }

    /**
     * Returns the private key associated with the alias from the keystore. The key will be unprotected
     * with {@link PrivateKeyStore#password}.
     *
     * @param alias
     *            Alias of the {@code Key} key to be retrieved.
     * @return Requested {@code Key}, or {@code null} if the alias is not a key entry.
     * @throws CertException
     */
    PrivateKey getPrivateKey(String alias) throws CertException {
        try {
            // Key entries are stored under the shared password, so the same password unlocks them
            // here.
            if (keyStore.isKeyEntry(alias)) {
                return (PrivateKey) keyStore.getKey(alias, getPassword());
            }
            return null;
        } catch (GeneralSecurityException e) {
            throw new CertException("getting Key failed", e);
        }
    }

    /**
     * certPass is not used. The file is parsed as one X.509 certificate and stored as a
     * certificate entry under alias, or under the file name when alias is null.
     */
    public void installCertificateFile(File certFile, @SuppressWarnings("UnusedParameters") String certPass, String alias) throws CertException {
        InputStream in = null;
        try {
            if (alias == null)
                alias = certFile.getName();

            in = new FileInputStream(certFile);
            Log.i("ArubaVia", "Install certificate entry from " + certFile.getName());

            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            keyStore.setCertificateEntry(alias, cert);

            in.close();

        } catch (GeneralSecurityException | IOException e) {
            throw new CertException("KeyStore failed to install " + certFile.getName(), e);
        } finally {
            closeQuietly(in);
        }

        save();
    }

    /**
     * Works like installCertificateFile but reads from bytes, and alias is not defaulted here.
     */
    public void installCertificateBytes(byte[] input, @SuppressWarnings("UnusedParameters") String certPass, String alias) throws CertException {
        try {
            InputStream in = new ByteArrayInputStream(input);
            Log.i("ArubaVia", "Install certificate entry from " + alias);

            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            keyStore.setCertificateEntry(alias, cert);

            in.close();

        } catch (GeneralSecurityException | IOException e) {
            throw new CertException("KeyStore failed to install " + alias, e);
        }

        save();
    }


    /**
     * Copies every key and certificate entry of a PKCS#12 file into this store, re-protecting key
     * entries with the shared password. The first entry the enumeration yields is stored under
     * alias (the file name if null), and later ones keep their own names. For example, entries k1
     * and c2 with alias vpn become vpn and c2.
     */
    public void importPkcs12File(File certFile, String certPass, String alias) throws CertException {

        InputStream in = null;
        try {
            if (alias == null)
                alias = certFile.getName();

            in = new FileInputStream(certFile);
            Log.i("ArubaVia", "Load keyStore from " + certFile.getName());

            KeyStore tmpStore = KeyStore.getInstance("PKCS12", "BC");
            // certPass opens both the PKCS#12 file and each key inside it; a null certPass throws
            // NullPointerException.
            tmpStore.load(in, certPass.toCharArray());

            Key key;
            Certificate[] chain;
            Certificate cert;
            String loadAlias;
            String tmpAlias;

            int aliasIndex = 0;
            for(Enumeration<String> aliases = tmpStore.aliases(); aliases.hasMoreElements(); aliasIndex++) {
                tmpAlias = aliases.nextElement();
                loadAlias = (aliasIndex == 0) ? alias : tmpAlias;

                // Entries of neither kind are skipped but still use up index 0.
                if (tmpStore.isKeyEntry(tmpAlias)) {

                    Log.i("ArubaVia", "add loadded key entry " + tmpAlias + " from " + certFile.getName());

                    key = tmpStore.getKey(tmpAlias, certPass.toCharArray());
                    chain = tmpStore.getCertificateChain(tmpAlias);
                    keyStore.setKeyEntry(loadAlias, key, getPassword(), chain);

                } else if (tmpStore.isCertificateEntry(tmpAlias)) {
                    Log.i("ArubaVia", "add loadded certificate entry " + tmpAlias + " from " + certFile.getName());

                    cert = tmpStore.getCertificate(tmpAlias);
                    keyStore.setCertificateEntry(loadAlias, cert);
                }
            }

            in.close();

        } catch (GeneralSecurityException | IOException e) {
            throw new CertException("KeyStore failed to load " + certFile.getName(), e);
        } finally {
            closeQuietly(in);
        }

		// Runs only if the whole import succeeded. Entries copied before a failure stay in memory,
		// unsaved until some later save.
		save();

    }



    /**
     * Byte-array form of importPkcs12File with the same aliasing, except that a null alias is not
     * replaced by a name.
     */
    public void importPkcs12Bytes(byte[] pkcs12, String certPass, String alias) throws CertException {

        try {
            InputStream in = new ByteArrayInputStream(pkcs12);

            KeyStore tmpStore = KeyStore.getInstance("PKCS12", "BC");
            tmpStore.load(in, certPass.toCharArray());

            Key key;
            Certificate[] chain;
            Certificate cert;
            String loadAlias;
            String tmpAlias;

            int aliasIndex = 0;
            for(Enumeration<String> aliases = tmpStore.aliases(); aliases.hasMoreElements(); aliasIndex++) {
                tmpAlias = aliases.nextElement();
                loadAlias = (aliasIndex == 0) ? alias : tmpAlias;

                if (tmpStore.isKeyEntry(tmpAlias)) {

                    Log.i("ArubaVia", "add loadded key entry " + tmpAlias + " from ");

                    key = tmpStore.getKey(tmpAlias, certPass.toCharArray());
                    chain = tmpStore.getCertificateChain(tmpAlias);
                    keyStore.setKeyEntry(loadAlias, key, getPassword(), chain);

                } else if (tmpStore.isCertificateEntry(tmpAlias)) {
                    Log.i("ArubaVia", "add loadded certificate entry " + tmpAlias + " from ");

                    cert = tmpStore.getCertificate(tmpAlias);
                    keyStore.setCertificateEntry(loadAlias, cert);
                }
            }

            in.close();

        } catch (GeneralSecurityException | IOException e) {
            throw new CertException("KeyStore failed to load " + e);
        }

        save();

    }

	/**
	 * Copies the entry to newAlias and then deletes oldAlias, so if deletion fails both names
	 * remain in memory. save runs only after both steps succeed.
	 */
	public void renameAlias(String oldAlias, String newAlias) throws CertException {

		if (newAlias.equals(oldAlias)) {
			return;
		}

		try {

			if (keyStore.isKeyEntry(oldAlias)) {
				// getPrivateKey throws CertException, which passes through unchanged rather than
				// via the catch below.
				PrivateKey key = getPrivateKey(oldAlias);
				Certificate[] certificateChain = keyStore.getCertificateChain(oldAlias);

				keyStore.setKeyEntry(newAlias, key, getPassword(), certificateChain);

			} else if (keyStore.isCertificateEntry(oldAlias)) {
				Certificate cert = keyStore.getCertificate(oldAlias);

				keyStore.setCertificateEntry(newAlias, cert);
			}

			keyStore.deleteEntry(oldAlias);

		} catch (KeyStoreException e) {
			throw new CertException("Failed to rename " + oldAlias + " entry", e);
		}
		save();

	}

    /**
     * Returns the shared array itself, not a copy.
     */
    public static char[] getPassword() {
        return password;
    }

    public static void setPassword(char[] password) {
        PrivateKeyStore.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
