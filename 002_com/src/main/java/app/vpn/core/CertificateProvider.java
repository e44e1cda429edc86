/*
 * Defines the certificate operations used by the tunnel code and gives one implementation that
 * caches results between calls. CachedCertificateProvider keeps one matched server certificate
 * with its subject, and one issuer DN with its public key, so repeated lookups avoid the
 * CertificateStore singleton. setAlias must succeed before sign can return a signature, because it
 * builds the EcdsaSigner that sign uses. verify parses the certificate, takes the issuer key from
 * the cache or the store, then checks the validity dates and the signature.
 */
package app.vpn.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate provider
 */
public abstract class CertificateProvider {
    /**
     * Find certificate applicable to subject list provided
     *
     * @param subjectList
     *            List of subjects to be matched
     *
     * @return Encoded certificate matching the subjects, else null
     *
     * @see CertificateStore#matchSubjectList(String[], String)
     */
    public abstract byte[] findCertificate(String[] subjectList);


    /**
     * Verify certificate signature
     *
     * @param certStream
     *            certificate
     * @param useCrl
     *            use certificate revocation list (CRL) indicator
     *
     * @return Certificate verification result: true - verification result is
     *         SUCCEEDED false - verification result is FAILED null - can not
     *         get public key for specified certificate
     */
    public abstract Boolean verify(InputStream certStream, boolean useCrl);

    /**
     * Sign using provided client certificate
     *
     * @param input
     *            Data for signing
     * @return Signed data or null if client certificate not set, or some
     *         unknown errors
     */
    public abstract byte[] sign(byte[] input);

    /**
     * Set client certificate to be used for signing
     *
     * @param alias
     *            Client certificate alias for keystore
     * @return Is client certificate specified and set
     */
    public abstract boolean setAlias(String alias);

    /**
     * Get client certificate name
     *
     * @return Client certificate name
     */
    public abstract String getAlias();

    /**
     * Not synchronized: the two caches and the signer are plain fields, read and replaced without
     * locking.
     */
    public static class CachedCertificateProvider extends CertificateProvider {
        /**
         * Holds the common name read from the store, not the alias passed to setAlias; getAlias
         * returns this name.
         */
        private String clientAlias;
        private EcdsaSigner signer;

        /**
         * Subject DN of cachedCertificate. The two fields are set and cleared together.
         */
        private String cachedSubject;
        private byte[] cachedCertificate;

        /**
         * Only the most recent issuer is cached. A certificate from a different issuer replaces
         * the cached key.
         */
        private String cachedIssuer;
        private PublicKey cachedPublicKey;

        @Override
        public byte[] findCertificate(String[] subjectList) {
            CertificateStore.SubjectMatch result;
            byte[] ret = null;

            // A cached certificate is reused when the requested subjects match all fields or just
            // the CN. A clear mismatch drops the cache. Any other match result keeps the cache but
            // still falls through to a store lookup.
            if (cachedCertificate != null) {
                result = CertificateStore.matchSubjectList(subjectList, cachedSubject);
                switch (result) {
                case SUBJECT_MATCH_ALL:
                case SUBJECT_MATCH_CN:
                    Log.d("SecureTunnel", "Cached FoundCertificateEncoded is used: " + cachedSubject);
                    return cachedCertificate;
                case SUBJECT_DONT_MATCH:
                    cachedCertificate = null;
                    cachedSubject = null;
                    break;
                default:
                    break;
                }
            }

            // If the store finds no alias, null is returned and the cache keeps whatever it held
            // before.
            try {
                CertificateStore store = CertificateStore.getInstance();
                String alias = store.findAlias(subjectList);
                if (alias != null) {
                    cachedCertificate = store.getCertificateEncoded(alias);
                    cachedSubject = store.getSubjectDn(alias);
                    ret = cachedCertificate;
                    Log.w("SecureTunnel", "FoundCertificateEncoded cache updated by " + cachedSubject);
                }
            } catch (CertInstallException e) {
                Log.e("VIA bSecService", "Error during getting certificate", e);
                return null;
            }

            return ret;
        }

        @Override
        public String getAlias() {
            return clientAlias;
        }

        @Override
        public boolean setAlias(String alias) {
            // Null or empty input clears the client identity and reports success, so sign returns
            // null afterwards.
            if (TextUtils.isEmpty(alias)) {
                Log.i("VIA bSecService", "Client certificate is cleared");

                clientAlias = null;
                signer = null;

                return true;
            }

            CertificateStore store = CertificateStore.getInstance();
            // The old signer is dropped before validation, so any failure below leaves signing
            // disabled rather than using the previous certificate.
            signer = null;

            try {
                // Only EC key entries are accepted. Any other entry type, or an empty common name,
                // gives false.
                if (store.hasEcKeyEntry(alias)) {
                    clientAlias = store.getCommonName(alias);
                } else {
                    clientAlias = null;
                }
                if (TextUtils.isEmpty(clientAlias)) {
                    Log.e("VIA bSecService", "Attempt to set invalid client certificate");
                    return false;
                }

                signer = store.createSigner(alias);
            } catch (CertInstallException e) {
                Log.e("VIA bSecService", "Failed to setup client certificate", e);
                // Clears the name so getAlias never reports a certificate without a working
                // signer.
                clientAlias = null;
                return false;
            }

            Log.i("VIA bSecService", "ViaServiceCachedCertificateProvider: client certificate is set");

            return true;
        }

        @Override
        public byte[] sign(byte[] input) {
            // Returns null both when no signer is set and when signing fails, so callers cannot
            // tell the two apart.
            if (signer != null) {
                try {
                    return signer.sign(input);
                } catch (SignatureException e) {
                    Log.e("VIA bSecService", "Error during signing", e);

                    return null;
                }
            } else {
                Log.e("VIA bSecService", "ViaServiceCachedCertificateProvider: Signer is not initialized");
                return null;
            }
        }

        @Override
        public Boolean verify(InputStream certStream, boolean useCrl) {
            CertificateStore store = CertificateStore.getInstance();
            X509Certificate cert;

            try {
                // Returns null on a parse failure, so null means "could not check" and false means
                // "checked and rejected".
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certStream);
            } catch (CertificateException e) {
                Log.e("VIA bSecService", "Certificate parsing failed", e);
                return null;
            }

            String certSbj = cert.getSubjectDN().getName();
            String certIss = cert.getIssuerDN().getName();

            PublicKey issuerPublicKey = null;
            // A self-signed certificate is only logged; its issuer key is still looked up by
            // issuer DN below.
            if (certIss.equals(certSbj)) {
                Log.d("SecureTunnel", "Verify selfsigned certificate " + certSbj);
            }
            // The cache is matched by the issuer DN string, so a second certificate from the same
            // issuer skips the store lookup.
            if (certIss.equals(cachedIssuer)) {
                Log.d("SecureTunnel", "Cached VerificationPublicKey is used: " + cachedIssuer);
                issuerPublicKey = cachedPublicKey;
            } else {
                try {
                    Certificate iss = store.findIssuerCertificate(certIss);
                    // A missing issuer counts as a rejection (false), not as a lookup error
                    // (null).
                    if (iss == null) {
                        Log.w("SecureTunnel", "Certificate verification - issuer certificate unavailable");
                        return false;
                    }

                    cachedIssuer = certIss;
                    cachedPublicKey = iss.getPublicKey();
                    issuerPublicKey = cachedPublicKey;
                    Log.w("SecureTunnel", "VerificationPublicKey cache updated by " + cachedIssuer);
                } catch (CertInstallException e) {
                    Log.e("VIA bSecService", "Failed to get certificate", e);
                    return null;
                }
            }

            try {
                // The dates are checked before the signature, so an expired certificate fails even
                // when its signature is good.
                cert.checkValidity();
                cert.verify(issuerPublicKey);
                Log.d("SecureTunnel", "Certificate verification successful");

                return true;
            } catch (InvalidKeyException e) {
                Log.e("SecureTunnel", "Certificate verification failed", e);

                return false;
            } catch (SignatureException | CertificateExpiredException | CertificateNotYetValidException e) {
                Log.e("SecureTunnel", "Certificate verification failed", e);

                return false;
            } catch (GeneralSecurityException e) {
                Log.e("VIA bSecService", "Failed to verify certificate", e);
                return null;
            }
        }
    }
}
