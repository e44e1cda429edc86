/*
 * Stand-in for Android's platform security providers, which a desktop JVM lacks: "BC" (here the
 * real bcprov, for the KeyStore types UBER and PKCS12) and the "AndroidCAStore" KeyStore (the
 * device's trusted CA certificates, here the JVM's CA list, read-only). HostContext installs both
 * for every Robolectric run.
 */
package host;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Offers a provider named "HostCAStore" whose only service is an "AndroidCAStore" KeyStore, built
 * on each request. install() registers it together with a fresh BouncyCastle "BC" provider,
 * removing any copy of either first, so that repeated runs leave one copy of each. Each load fills
 * the store from the issuers that SunJSSE's default PKIX trust managers accept.
 */
public final class HostSecurity extends Provider {
    private static final String NAME = "HostCAStore";

    /** Registers "BC" and the AndroidCAStore provider with this sandbox's classes. */
    static synchronized void install() {
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.addProvider(new BouncyCastleProvider());
        Security.removeProvider(NAME);
        Security.addProvider(new HostSecurity());
    }

    private HostSecurity() {
        super(NAME, "1.0", "AndroidCAStore KeyStore backed by the JVM's CA list");
        putService(new Service(this, "KeyStore", "AndroidCAStore", CaStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new CaStore();
            }
        });
    }

    /** The JVM's trusted CA certificates under Android-like "system:" aliases; nothing can be changed. */
    static final class CaStore extends KeyStoreSpi {
        private final Map<String, X509Certificate> certs = new LinkedHashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certs.clear();
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        for (X509Certificate cert : ((X509TrustManager) manager).getAcceptedIssuers()) {
                            // Android names each system alias after the certificate's file in its
                            // CA directory; here the name is a running index in the JVM's list
                            // order, so aliases do not carry over between the two.
                            certs.put("system:" + certs.size(), cert);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the JVM's CA list", e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certs.get(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> entry : certs.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certs.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certs.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certs.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Android gives the certificate file's modification time here; this stub always
            // answers null.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore is read-only here");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore is read-only here");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore is read-only here");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("AndroidCAStore is read-only here");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidCAStore is read-only here");
        }
    }
}
