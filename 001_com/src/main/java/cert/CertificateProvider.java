/*
 * Supplies client certificates, ECDSA signatures and certificate verification through a provider
 * whose base methods all throw, so only a subclass is usable. CachedCertificateProvider keeps
 * three independent caches in fields. The first is the last encoded certificate found for a set of
 * acceptable issuers, with its subject. The second is the issuer name and public key from the last
 * chain verification, and the third is the chosen client alias with its signer. All lookups go
 * through the CertificateStore singleton, and setClientCertificate has to succeed before signData
 * returns anything but null.
 */
package cert;

import android.text.TextUtils;

import com.cyletra.via.Log;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateProvider {

    /**
     * Each base method throws NullPointerException unconditionally, so callers need an overriding
     * subclass.
     */
    public byte[] findEncodedCertificate(String[] acceptableIssuers) {
        throw new NullPointerException(); // only implemented by subclasses
    }

    public String getClientAlias() {
        throw new NullPointerException();
    }

    /**
     * @param alias alias of the client certificate, empty to clear it
     * @return true if the client certificate has been set.
     */
    public boolean setClientCertificate(String alias) {
        throw new NullPointerException(); // only implemented by subclasses
    }

    public byte[] signData(byte[] data) {
        throw new NullPointerException(); // only implemented by subclasses
    }

    /**
     *
     * @return true when selfsigned certificate is verified
     *         if there is issuer certificate - use internal certificate list
     *         false otherwise - cert. don't verify, or issuer cert is missing
     *         null if there is an error
     */
    public Boolean verifyCertificate(InputStream inputStream, boolean selfSigned) {
        throw new NullPointerException(); // only implemented by subclasses
    }

    /**
     * Fields fill lazily through the calls below. encodedCertificate is dropped on a subject
     * mismatch, and clientAlias and signer on an empty alias. The issuer cache is only ever
     * replaced, never cleared.
     */
    public static class CachedCertificateProvider extends CertificateProvider {

        /**
         * Holds the certificate's common name, not the alias passed to setClientCertificate.
         */
        private String clientAlias;
        private EcdsaSigner signer;

        /**
         * Paired with cachedSubject; both are set together and cleared together.
         */
        private byte[] encodedCertificate;
        private String cachedSubject;

        /**
         * Paired with cachedIssuer, the issuer DN string whose certificate supplied this key.
         */
        private PublicKey cachedPublicKey;
        private String cachedIssuer;

        public CachedCertificateProvider() {
        }

        @Override
        public byte[] findEncodedCertificate(String[] acceptableIssuers) {
            // A full or common-name match returns the cache without touching the store. A mismatch
            // clears the cache and falls through to the default case. Any other result keeps the
            // cache but still searches the store, and a hit there replaces the cache.
            if (encodedCertificate != null) { // clear local cache if needed
                switch (CertificateStore.matchSubjectDN(acceptableIssuers, cachedSubject)) {
                    case SUBJECT_MATCH_ALL:
                    case SUBJECT_MATCH_CN:
                        Log.d("ArubaVia", "Cached FoundCertificateEncoded is used: " + cachedSubject);
                        return encodedCertificate;
                    case SUBJECT_DONT_MATCH:
                        encodedCertificate = null;
                        cachedSubject = null;
                    default:
                        // continue
                }
            }

            try {
                final CertificateStore cs = CertificateStore.getInstance();

                // With no matching alias the method returns null, leaving the cache as the switch
                // above left it.
                final String alias = cs.findAlias(acceptableIssuers);
                if (alias != null) {
                    encodedCertificate = cs.getCertificateEncoded(alias);
                    cachedSubject = cs.getSubjectDN2(alias);
                    Log.w("ArubaVia", "FoundCertificateEncoded cache updated by " + cachedSubject);
                    return encodedCertificate;
                }
            } catch (CertException e) {
                Log.e("VIA bSecService", "Error during getting certificate", e);
            }

            return null;
        }

        @Override
        public boolean setClientCertificate(String alias) {
            // A null or empty alias clears both alias and signer and counts as success.
            if (TextUtils.isEmpty(alias)) {
                Log.i("VIA bSecService", "Client certificate is cleared");
                clientAlias = null;
                signer = null;
                return true;
            }

            final CertificateStore cs = CertificateStore.getInstance();
            final String previousAlias = clientAlias;
            try {
                // Only aliases backed by an EC key are accepted. The stored value is the
                // certificate's common name, and an empty name is rejected too.
                if (cs.isEcKeyAlias(alias)) {
                    clientAlias = cs.getCommonName(alias);
                } else {
                    clientAlias = null;
                }

                // On this return clientAlias is null or empty and the previous signer is kept.
                if (TextUtils.isEmpty(clientAlias)) {
                    Log.e("VIA bSecService", "Attempt to set invalid client certificate");
                    return false;
                }

                // If signer creation fails, the previous clientAlias is restored and the old signer
                // stays. The method still returns false.
                signer = cs.createEcDsaSigner(alias);
            } catch (CertException e) {
                Log.e("VIA bSecService", "Failed to setup client certificate", e);
                clientAlias = previousAlias;
                return false;
            }

            Log.i("VIA bSecService", "ViaServiceCachedCertificateProvider: client certificate is set");
            return true;

        }

        @Override
        public byte[] signData(byte[] data) {
            // signer is set only by a successful setClientCertificate.
            if (signer == null) {
                Log.e("VIA bSecService", "ViaServiceCachedCertificateProvider: Signer is not initialized");
                return null;
            }
            try {
                return signer.sign(data);
            } catch (SignatureException e) {
                Log.e("VIA bSecService", "Error during signing", e);
                return null;
            }
        }

        @Override
        public Boolean verifyCertificate(InputStream inStream, boolean selfSigned) {
            final CertificateStore cs = CertificateStore.getInstance();
            final X509Certificate cert;

            try {
                // A stream that doesn't parse as X.509 yields null, not false.
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                cert = (X509Certificate) certificateFactory.generateCertificate(inStream);
            } catch (CertificateException e) {
                Log.e("VIA bSecService", "Certificate parsing failed", e);
                return null;
            }

            Principal principal = cert.getSubjectDN();
            String subjectDN = principal.getName();

            principal = cert.getIssuerDN();
            String issuerDN = principal.getName();

            final PublicKey verificationKey;

            // Self-signed verification needs both the flag and equal issuer and subject DNs. With
            // the flag set but differing DNs, the issuer path below is used. DNs are compared as
            // exact getName strings.
            if (selfSigned && issuerDN.equals(subjectDN)) {
                Log.d("ArubaVia", "Verify selfsigned certificate " + subjectDN);
                verificationKey = cert.getPublicKey();
            } else if (issuerDN.equals(cachedIssuer)) {
                Log.d("ArubaVia", "Cached VerificationPublicKey is used: " + cachedIssuer);
                //noinspection UnnecessaryLocalVariable
                verificationKey = cachedPublicKey;
            } else { // get new issuer public key
                X509Certificate issuerCert;
                try {
                    issuerCert = cs.findIssuerCertificate(issuerDN);
                    // A missing issuer gives FALSE and leaves the previous cache intact.
                    if (issuerCert == null) {
                        Log.w("ArubaVia", "Certificate verification - issuer certificate unavailable");
                        return Boolean.FALSE;
                    }
                    // The cache is replaced before the signature check, so it keeps this issuer
                    // even if verification below fails.
                    cachedIssuer = issuerDN;
                    cachedPublicKey = issuerCert.getPublicKey();
                    Log.w("ArubaVia", "VerificationPublicKey cache updated by " + issuerDN);
                } catch (CertException e) {
                    Log.e("VIA bSecService", "Failed to get certificate", e);
                    return null;
                }
                verificationKey = cachedPublicKey;
            }

            try {
                // Validity is checked first, so an expired certificate returns false before its
                // signature is tested. Expiry, premature use, a wrong key or a bad signature give
                // false; any other security error falls through to null.
                cert.checkValidity();
                cert.verify(verificationKey);
                Log.d("ArubaVia", "Certificate verification successful");
                return true;
            } catch (CertificateExpiredException | CertificateNotYetValidException
                    | InvalidKeyException | SignatureException e) {
                Log.w("ArubaVia", "Certificate verification failed", e);
                return false;
            } catch (GeneralSecurityException e) {
                Log.e("VIA bSecService", "Failed to verify certificate", e);
            }

            return null;
        }

        @Override
        public String getClientAlias() {
            return clientAlias;
        }

    }

}
