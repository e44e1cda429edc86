/*
 * Locates certificates and private keys for the client by searching an app-owned key storage first
 * and the system CA store second, and for aliases found in neither, the Android KeyChain. Subject
 * lookups split distinguished names on commas and rank candidates as full, CN-only or no match.
 * Found certificates can be chain-verified up to a self-signed root, encoded, or reduced to
 * CA-chain bytes. Key size, signature code and thumbprint helpers work from the certificate behind
 * an alias. A single instance is created lazily by getInstance and shared.
 */
package cert;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.Log;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.vpn.VpnState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public final class CertificateStore {
    /**
     * Outcome of comparing a reference DN with a candidate, ranked from worst to best; callers
     * prefer MATCH_ALL and fall back to MATCH_CN.
     */
    public enum SubjectMatch{
        SUBJECT_DONT_MATCH,
        SUBJECT_MATCH_CN,
        SUBJECT_MATCH_ALL
    }

    /**
     * App-owned storage; every lookup that uses it searches it before the system store.
     */
    private final CertStore privateKeyStorage;
    /**
     * System CA store, loaded once in the constructor and searched only after privateKeyStorage
     * misses.
     */
    private final KeyStore keyStore;
    private final Context context;

    /**
     * Stays null if construction failed, so the next getInstance call tries again.
     */
    private static CertificateStore instance;

    /**
     * Splits the reference subject on commas and delegates; the candidate is split the same way
     * inside matchSubjectDN.
     */
    public static SubjectMatch matchSubject(String refSubject, String otherSubject) {
        String[] refs = refSubject.split(",");
        return matchSubjectDN(refs, otherSubject);
    }

    /**
     * Every reference piece must equal some candidate piece, ignoring case but not surrounding
     * spaces. A missed CN piece ends the check at once with DONT_MATCH, while a missed non-CN
     * piece only downgrades the result. Example: reference {"CN=a","O=b"} against "CN=a,O=c" gives
     * CN found, O missing, so SUBJECT_MATCH_CN; against "CN=x,O=b" it gives SUBJECT_DONT_MATCH.
     */
    public static SubjectMatch matchSubjectDN(String[] refdns, String otherDN) {
        String[] otherDNs = otherDN.split(",");

        SubjectMatch res = SubjectMatch.SUBJECT_MATCH_ALL; /* Assume a perfect match */
        boolean CNMatch = false;

        for (int i = 0; i < refdns.length; i++) {
            // Records that the reference has a CN at all; because a missed CN returns early,
            // reaching the end with this set means every CN piece matched.
            boolean isCN = refdns[i].startsWith("CN=");
            if (isCN)
                CNMatch = true;
            boolean refMatch = false;

            for (int j = 0; j < otherDNs.length && !refMatch; j++) {
                refMatch = refdns[i].equalsIgnoreCase(otherDNs[j]);
            }

            if (!refMatch)
            {
                if (isCN)   //if non CN attributes will match but CN will not then return as mismatch CN 
                {
                    return SubjectMatch.SUBJECT_DONT_MATCH;
                }
                else
                {
                    res = SubjectMatch.SUBJECT_DONT_MATCH;
                }
            }
        }
        if(res == SubjectMatch.SUBJECT_MATCH_ALL) //if full match return all match
        {
            return res;
        }
        else
        {
            // A partial match counts as a CN match only when the reference has a CN; a reference
            // with no CN and one missed piece gives DONT_MATCH.
            if(CNMatch == true) //if cn match return cn match
            {
                return SubjectMatch.SUBJECT_MATCH_CN;
            }
            else
            {
                return SubjectMatch.SUBJECT_DONT_MATCH;
            }
        }
    }

    /**
     * Returns the first alias whose certificate fully matches the subject; otherwise the first
     * CN-only match seen, or null when nothing matches.
     */
    private X509Certificate findCertInStore(KeyStore ks, String subject) throws CertException {
        X509Certificate cnMatch = null;
        try {
            Enumeration<String> aliases = ks.aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // The cast assumes each alias in the store holds an X509Certificate.
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                String subjectDN = cert.getSubjectDN().getName();

                SubjectMatch res = matchSubject(subject, subjectDN);

                switch (res)
                {
                    case SUBJECT_MATCH_ALL:
                        return cert;
                    case SUBJECT_MATCH_CN:
                        //used only if no full match comes
                        if (cnMatch == null)
                            cnMatch = cert;
                        break;
                    default: //don't care
                        break;
                }
             }

            return cnMatch;

        } catch (KeyStoreException e) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", e);
        }
    }

    /**
     * Builds the instance on first use from the application context; on failure it logs and
     * returns null, so callers get null until a later call succeeds.
     */
    public static CertificateStore getInstance() {
        if (instance == null) {
            try {
                instance = new CertificateStore(ViaApplication.getInstance());
            } catch (CertException ce) {
                Log.w("ArubaVia", "Unable to get certificate storage ");
                ce.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Both stores are opened here, so any failure leaves no instance at all.
     */
    private CertificateStore(Context context) throws CertException {
        this.context = context;
        this.privateKeyStorage = new CertStore(context);

        try {
            // "AndroidCAStore" is the platform store of trusted CA certificates; it needs
            // load(null, null) before aliases or certificates can be read.
            keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
        } catch (Exception e) {
            Log.w("ArubaVia", "Failed to get system keyStore");
            throw new CertException("Failed to get system keyStore instance", e);
        }
    }

    /**
     * Private storage wins when it knows the alias; otherwise the key comes from KeyChain, whose
     * calls block and need the user to have granted access to the alias, so this must run off the
     * UI thread.
     */
    private PrivateKey getPrivateKey(String alias) throws CertException {
        if (privateKeyStorage.hasAlias(alias)) {
            return privateKeyStorage.getPrivateKey(alias);
        } else {
            try {
                PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
                return privateKey;
            } catch (KeyChainException kce) {
                Log.w("ArubaVia", "Getting privateKey from system store failed");
                throw new CertException("Getting privateKey from system store failed - probably user did not accept access to the given alias: " + alias, kce);
            } catch (InterruptedException guie) {
                Log.w("ArubaVia", "Getting privateKey from system store failed");
                throw new CertException("Getting PrivateKey from system store failed - probably called from UI thread", guie);
            }
        }
    }

    /**
     * Lists only aliases in the app-owned storage; system CA and KeyChain aliases are not
     * included.
     */
    public ArrayList<String> listAliases() throws CertException {
        try {
            KeyStore privateKeys = privateKeyStorage.getKeyStore();
            return Collections.list(privateKeys.aliases());
        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", kse);
        }
    }

    /**
     * True only for a key entry in the app-owned storage whose private key is an EC key;
     * certificate-only entries, other key types and unknown aliases give false.
     */
    public boolean isEcKeyAlias(String alias) throws CertException {
        try {
            KeyStore privateKeys = privateKeyStorage.getKeyStore();
            if (privateKeys.isKeyEntry(alias)) {
                PrivateKey key = privateKeyStorage.getPrivateKey(alias);
                if (key instanceof ECKey) {
                    return true;
                }
            }
            return false;
        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", kse);
        }
    }

    /**
     * Parses one X.509 certificate from the stream and verifies its chain; a parse failure throws
     * while a failed verification returns false.
     */
    public boolean loadCertificate(InputStream is) throws CertException {
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) f.generateCertificate(is);
            return verifyCertificate(cert);
        } catch (CertificateException ce) {
            Log.w("ArubaVia", "Certificate parsing failed", ce);
            throw new CertException("Certificate parsing failed", ce);
        }
    }
    /**
     * Recursive chain check: a certificate whose subject and issuer DN are equal is checked
     * against the certificate found under its issuer DN, and any other certificate first needs its
     * issuer found and itself verified, walking upward until a self-signed certificate ends the
     * recursion. Only then is the signature checked with the issuer's public key.
     */
    public boolean verifyCertificate(X509Certificate cert) throws CertException {
        String subjectDN = cert.getSubjectDN().getName();
        String issuerDN = cert.getIssuerDN().getName();

        X509Certificate issuer;

        if (issuerDN.equals(subjectDN)) {
            Log.d("ArubaVia", "Verify selfsigned certificate " + cert.getSubjectDN());
            // Even a self-signed certificate must be present in one of the stores; its signature
            // is then checked against the stored copy's key.
            issuer = findIssuerCertificate(issuerDN);
            if (issuer == null) {
                Log.w("ArubaVia", "Certificate verification failed, Certificate not found in the KeyStore for " + cert);
                return false;
            }
        } else {
            issuer = findIssuerCertificate(issuerDN);

            if (issuer == null) {
                Log.w("ArubaVia", "Certificate verification failed - issuer certificate not found in the KeyStore");
                return false;
            }

            // Recursing here makes trust depend on the whole chain up to the root, not only on the
            // immediate issuer.
            if (!verifyCertificate(issuer)) {
                Log.w("ArubaVia", "Certificate verification failed - issuer certificate isn't trusted");
                return false;
            }
            Log.d("ArubaVia", "Verify certificate " + cert.getSubjectDN() + " by " + issuer.getSubjectDN());
        }

        try {
            cert.verify(issuer.getPublicKey());
            Log.d("ArubaVia", "Certificate verification successful");
            return true;
        } catch (InvalidKeyException ike) {
            Log.w("ArubaVia", "Certificate verification failed", ike);
            return false;
        } catch (SignatureException se) {
            Log.w("ArubaVia", "Certificate verification failed", se);
            return false;
        } catch (GeneralSecurityException gse) {
            Log.w("ArubaVia", "Error during certificate verification", gse);
            throw new CertException("Error during certificate verification", gse);
        }

    }


    /**
     * Compares the RFC 2253 forms of subject and issuer, not the getSubjectDN strings used by
     * verifyCertificate; a null certificate counts as not self-signed.
     */
    public Boolean isSelfSigned(X509Certificate cert) {
        if (cert != null) {
            String subjectDN = cert.getSubjectX500Principal().getName();
            String issuerDN = cert.getIssuerX500Principal().getName();
            if (subjectDN.equals(issuerDN)) {
                return true;
            } else {
                return false;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Sets the pinned flag on the shared connection data from the certificate's SHA-256
     * thumbprint. A connected VPN pins unconditionally, a failed thumbprint unpins, and an unknown
     * non-empty thumbprint unpins and is stored as clientCertPath.
     */
    public void updateVpnState(X509Certificate cert) {
        ConnectionState viaData = ApplicationManager.getInstance().getViaData();
        String thumbPrint = CertificateStore.getInstance().getThumbprint(cert);

        // Checked before the thumbprint, so a connected tunnel is pinned even when the thumbprint
        // could not be computed.
        if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED) {
            viaData.pinned = true;
            return;
        }

        if (thumbPrint == null) {
            viaData.pinned = false;
            return;
        }

        // an unknown thumbprint is remembered and the certificate is not pinned
        if (!thumbPrint.isEmpty() && viaData.trustedHosts.contains(thumbPrint) == false) {
            viaData.pinned = false;
            ViaApplication.getInstance().getViaData().clientCertPath = thumbPrint;
        }
        else {
            // Reached for an empty thumbprint or one already in trustedHosts.
            viaData.pinned = true;
        }
    }

    /**
     * Same ranking as findCertInStore, except that a later CN-only match replaces an earlier one,
     * so the last CN match seen is returned when no full match exists; null means no match in this
     * store.
     */
    public String findAliasForSubjects(KeyStore ks, String[] subjects) throws CertException {
        StringBuilder sb = new StringBuilder();
        sb.append("Looking in ").append(ks.getType()).append(" for certificate : ");

        for (int j = 0; j < subjects.length; j++) {
            sb.append(subjects[j]);
            sb.append("; ");
        }

        Log.i("ArubaVia",sb.toString());
        Enumeration<String> aliases;
        String foundAlias = null;

        try {
            aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

                String subjectDN = cert.getSubjectDN().getName();
                SubjectMatch res = matchSubjectDN(subjects, subjectDN);
                switch (res)
                {
                    case SUBJECT_MATCH_ALL:
                        Log.i("ArubaVia", "Certificate found (all match): " + alias + " SubjectDN: " + subjectDN);
                        return alias;
                    // Remembered without returning, since a later alias may still match every
                    // attribute.
                    case SUBJECT_MATCH_CN:
                        //that's ok for us, but we wait maybe full match will come
                        foundAlias = alias;
                        break;
                    default: //don't care
                        break;
                }
            }
            if (foundAlias != null)
            {
                Log.i("ArubaVia", "Certificate found (CN match): " + foundAlias + " SubjectDN: " + ((X509Certificate) ks.getCertificate(foundAlias)).getSubjectDN().getName());
                return foundAlias;
            }
            else
            {
                Log.i("ArubaVia", "Certificate wasn't found in " + ks.getType() + " keystore");
                return null;
            }
        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "Signing failed with exception");
            throw new CertException("KeyStore is not initialized", kse);
        }
    }

    /**
     * Private storage is searched first, so an alias there wins even over a full match in the
     * system store.
     */
    public String findAlias(String[] subjects) throws CertException {
        /* search the private key storage first,
           if not found then the system keystore will be used
        */

        String alias = findAliasForSubjects(privateKeyStorage.getKeyStore(), subjects);

        if (alias == null)
            alias = findAliasForSubjects(keyStore, subjects);

        return alias;
    }

    /**
     * Resolves the alias from the private storage, then the system CA store, then KeyChain, whose
     * chain starts with the end-entity certificate.
     */
    public X509Certificate getCertificate2(String alias) throws CertException {
        try {
            if (privateKeyStorage.hasAlias(alias))
                return (X509Certificate)privateKeyStorage.getKeyStore().getCertificate(alias);

            if (keyStore.containsAlias(alias))
                return (X509Certificate)keyStore.getCertificate(alias);

            return KeyChain.getCertificateChain(context, alias)[0];

        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", kse);
        } catch (KeyChainException kce) {
            Log.w("ArubaVia", "Getting PrivateKey CertificateChain failed");
            kce.printStackTrace();
            throw new CertException("Getting PrivateKey CertificateChain failed - probably user did not accept access to the given alias: " + alias, kce);
        } catch (InterruptedException guie) {
            Log.w("ArubaVia", "Getting PrivateKey CertificateChain failed");
            throw new CertException("Getting PrivateKey CertificateChain failed - probably called from UI thread", guie);
        }
    }

    /**
     * Searches by subject DN, private storage first; null when neither store has a full or CN
     * match.
     */
    public X509Certificate findIssuerCertificate(String subject) throws CertException {
        X509Certificate foundCert = null;
        foundCert = findCertInStore(privateKeyStorage.getKeyStore(), subject);

        if (foundCert == null)
            foundCert = findCertInStore(keyStore, subject);
        return foundCert;
    }

    /**
     * Reads the certificate to report a missing alias, then reads it again through getSubjectDN2
     * to get the DN string that extractCommonName parses.
     */
    public String getCommonName(String alias) throws CertException {
        X509Certificate cert = getCertificate2(alias);
        if (cert == null) {
            Log.w("ArubaVia", "Unable to find certificate for alias " + alias);
            return null;
        }
        String subjectDN = getSubjectDN2(alias);

        if (subjectDN == null)
            return null;

        String cn = extractCommonName(cert, subjectDN);
        if (cn == null) {
            Log.e("ArubaVia", "Certificate for alias " + alias + "doesn't have common name attibute in subject "+subjectDN);
        }
        return cn;
    }
    
    /**
     * Takes the first CN piece that is not "Users". Examples: "CN=Users,CN=alice,O=x" gives
     * "alice"; "CN=Users,O=x" gives "Users"; a DN with no CN piece gives null; a null DN gives an
     * empty string.
     */
    public String extractCommonName(X509Certificate cert, String subjectDN) {

        String subjects[] = null;
        String cn = null;

        if (subjectDN != null)
            subjects = subjectDN.split(",");
        else
        {
            Log.e("ArubaVia", "Certificate subject is null");
            return "";
        }

        for (int i = 0; i < subjects.length; i++) {

            if (subjects[i].startsWith("CN=")) {
                cn = subjects[i].replaceFirst("CN=", "");

                if (cn.equals("Users")) {
                    /* skip the generic "Users" CN and keep searching */
                    continue;
                } else {
                    return cn;
                }
            }
        }

        // Holds the last CN seen, so here it is either null or "Users".
        return cn;
    }

    /**
     * Null when getCertificate2 yields no certificate; lookup failures are thrown as
     * CertException.
     */
    public String getSubjectDN2(String alias) throws CertException {
        X509Certificate cert = getCertificate2(alias);
        if (cert != null) {
            return cert.getSubjectDN().getName();
        } else {
            Log.w("ArubaVia", "Unable to find certificate for alias " + alias);
            return null;
        }
    }

    /**
     * Wraps the alias's private key in an EcdsaSigner; a missing key or one the signer rejects is
     * thrown as CertException rather than returned as null.
     */
    EcdsaSigner createEcDsaSigner(String alias) throws CertException {
        PrivateKey privateKey = getPrivateKey(alias);

        if (privateKey == null) {
            Log.w("ArubaVia", "Given alias not bound");
            throw new CertException("Given alias is not bound to a key entry");
        }

        EcdsaSigner ecDsaSigner = new EcdsaSigner();

        try {
            ecDsaSigner.init(privateKey);
            return ecDsaSigner;
        } catch (InvalidKeyException ike) {
            Log.w("ArubaVia", "Failed to init ViaEcDsaSigner");
            throw new CertException("Failed to init ViaEcDsaSigner by the given Key", ike);
        }
    }

    /**
     * Returns the DER bytes of the intermediate CAs in the alias's chain, taken from the same
     * three sources in the same order as getCertificate2, or null when there are none.
     */
    public byte[][] getCertificateChainBytes(String alias) throws CertException {
        Certificate[] certChainArray = null;

        try {
            if (privateKeyStorage.hasAlias(alias)) {
                certChainArray = privateKeyStorage.getKeyStore().getCertificateChain(alias);

            } else {
                if (keyStore.containsAlias(alias)) {
                    certChainArray = keyStore.getCertificateChain(alias);
                } else {
                    certChainArray = KeyChain.getCertificateChain(context, alias);
                }
            }
        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", kse);
        } catch (KeyChainException kce) {
            Log.w("ArubaVia", "Getting PrivateKey CertificateChain failed");
            kce.printStackTrace();
            throw new CertException("Getting PrivateKey CertificateChain failed - probably user did not accept access to the given alias: " + alias, kce);
        } catch (InterruptedException guie) {
            Log.w("ArubaVia", "Getting PrivateKey CertificateChain failed");
            throw new CertException("Getting PrivateKey CertificateChain failed - probably called from UI thread", guie);
        }

        // A chain of one certificate holds only the end entity, so there is nothing to send.
        if (certChainArray == null || certChainArray.length <= 1)
            return null;

        /* keep only the intermediate CAs: self signed certificates and
           the end entity certificate are left out */

        CertificateStore certificateStore = CertificateStore.getInstance();

        X509Certificate[] certChain = new X509Certificate[certChainArray.length];
        /* room for every certificate of the chain; only certCnt entries are used */
        int certCnt = 0;
        /* count the certificates until now */
        for (int i = 0; i < certChainArray.length; i++) {
            // Self-signed entries are dropped while the rest keep their order, so certChain[0]
            // stays the end-entity certificate.
            if (certificateStore.isSelfSigned((X509Certificate) certChainArray[i])) {
                /* self signed certificates are never part of the intermediate CA chain */
            } else {
                certChain[certCnt] = (X509Certificate) certChainArray[i];
                certCnt++;
            }
        }
        /* no intermediate CA left after skipping the end entity certificate */
        if (certCnt <= 1) {
            return null;
        }
        // pack DER encoded cert's CA chain into bytearray
        byte[][] certChainBytes = new byte[certCnt - 1][];

        // Copies certChain[1..certCnt-1]. Example: chain [leaf, intermediate, root] filters to
        // [leaf, intermediate], certCnt is 2, and the result holds only the intermediate.
        for (int i = 0; i < certChainBytes.length; i++) {
            try {
                certChainBytes[i] = certChain[i + 1].getEncoded();
            } catch (CertificateEncodingException e) {
                Log.w("ArubaVia", "failed to encode Certificate");
                throw new CertException("failed to encode Certificate at" + i + "in chain", e);
            }
            Log.i("ArubaVia", "CA cert encoded len at index " + i + " is " + certChainBytes[i].length);
        }
        Log.i("ArubaVia", "CA chain length is " + certChainBytes.length);
        return certChainBytes;
    }
    /*
  	 * Get the DER encoded end entity certficate of the client
  	 */
    public byte[] getCertificateEncoded(String alias) throws CertException {
        // Uses the same three-source lookup as getCertificate2; null means no certificate for the
        // alias.
        Certificate cert = getCertificate2(alias);
        if (cert != null) {
            try {
                return cert.getEncoded();
            } catch (CertificateEncodingException e) {
                Log.w("ArubaVia", "Certificate encoding failed");
                throw new CertException("Certificate encoding failed", e);
            }
        } else {
            Log.w("ArubaVia", "Unable to get certificate for alias " + alias);
            return null;
        }
    }

    /**
     * Null key gives null; a key with no exportable encoding throws, so callers can tell a missing
     * key from an unreadable one.
     */
    public byte[] getPrivateKeyEncoded(String alias) throws CertException {
        PrivateKey key = getPrivateKey(alias);
        byte[] keyBytes = null;
        if (key == null)
            return keyBytes;

        // getEncoded can return null for keys whose material cannot be exported, which is why it
        // is tested before use.
        if (key.getEncoded() != null) {
            keyBytes = key.getEncoded();
            return keyBytes;
        } else {
            throw new CertException("Encoding is not supported by this key.");
        }
    }

    /**
     * Scans the store for a certificate whose subject matches cert's issuer DN fully or by CN and
     * whose public key verifies cert's signature; the first such one is returned and null means
     * none verified.
     */
    public X509Certificate findIssuer(KeyStore ks, X509Certificate cert) throws CertException {
        SubjectMatch res;
        Enumeration<String> aliases;

        String aliasedCertsubject = cert.getIssuerDN().getName();

        try {
            aliases = ks.aliases();
            String alias;

            while (aliases.hasMoreElements()) {
                alias = aliases.nextElement();
                X509Certificate issueCa = (X509Certificate) ks.getCertificate(alias);

                String tempCertsubject = issueCa.getSubjectDN().getName();

                // Reference is the issued certificate's issuer DN, candidate is the stored
                // certificate's subject DN.
                res = matchSubject(aliasedCertsubject, tempCertsubject);
                switch (res)
                {
                    case SUBJECT_MATCH_ALL:
                    case SUBJECT_MATCH_CN:
                        // A failed check is only logged and the scan goes on, so a same-named CA
                        // with another key does not stop the search.
                        try {
                            cert.verify(issueCa.getPublicKey());

                        Log.d("ArubaVia", "CA/Issuer certificate found and verification successful");
                        return issueCa;
                        } catch (InvalidKeyException ike) {
                            Log.w("ArubaVia", "CA/Issuer certificate found and verification failed for the issued cert", ike);
                        } catch (SignatureException se) {
                            Log.w("ArubaVia", "CA/Issuer certificate found and verification failed for the issued cert", se);
                        } catch (GeneralSecurityException gse) {
                            Log.w("ArubaVia", "CA/Issuer certificate found and verification failed for the issued cert", gse);
                        }
                        break;
                    default: //don't care
                        break;
                }
            }
            return null;
        } catch (KeyStoreException kse) {
            Log.w("ArubaVia", "KeyStore is not initialized");
            throw new CertException("KeyStore is not initialized", kse);
        }
    }

    /**
     * Parses the given DER or PEM bytes, looks for a verifying issuer in the private storage and
     * then the system store, and returns its DER encoding or null.
     */
    public byte[] findIssuerEncoded(byte[] certBytes) throws CertException {

        try{
            ByteArrayInputStream caInputStream = new ByteArrayInputStream(certBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            Certificate caCert = certFactory.generateCertificate(caInputStream);

            X509Certificate foundCert = null;

            // The cast assumes the parsed certificate is X.509, which the X.509 factory produces.
            foundCert = findIssuer(privateKeyStorage.getKeyStore(), (X509Certificate) caCert);
            if (foundCert == null)
                foundCert = findIssuer(keyStore, (X509Certificate) caCert);

            if (foundCert != null) {
                return foundCert.getEncoded();
            }

            Log.e("ArubaVia", "Failed to find issuer CA " + ((X509Certificate) caCert).getIssuerDN() + " issuer of " + ((X509Certificate) caCert).getSubjectDN());
            return null;
        } catch (CertificateException ce) {
            Log.w("ArubaVia", "Certificate parsing failed");
            throw new CertException("Certificate parsing failed", ce);
        }

       
    }

    /**
     * Returns 0 when the certificate is missing or its key is neither EC nor RSA; callers read 0
     * as unknown.
     */
    public int getKeySizeBytes(String alias) throws CertException {
        Certificate cert = getCertificate2(alias);

        if (cert != null) {
            int keySizeBits;
            PublicKey pub = cert.getPublicKey();
            final String algo = pub.getAlgorithm();

            if (algo.equals("EC")) {

                ECPublicKey ecPub = (ECPublicKey) cert.getPublicKey();
                keySizeBits = ecPub.getParams().getCurve().getField().getFieldSize();
                // The field size is rounded up to whole bytes: 256 bits gives 32, 384 gives 48,
                // 521 gives (521 + 7) / 8 = 66.
                return (keySizeBits + 7) / 8;

            } else if (algo.equals("RSA")) {

                RSAPublicKey rsaPub = (RSAPublicKey) cert.getPublicKey();
                keySizeBits = rsaPub.getModulus().bitLength();
                // Modulus bits divided down to bytes: a 2048-bit key gives 256.
                return keySizeBits/8;

            } else {
                Log.w("ArubaVia", "unsupported key algo " + algo);
            }

        } else {
            Log.w("ArubaVia", "Unable to get certificate for alias " + alias);
        }

        return 0;
    }

    public PrivateKey getPrivateKeyHandle(String alias) throws CertException {
        PrivateKey prvK;
        Log.d("ArubaVia", "getPrivateKeyHdl called");
        prvK = getPrivateKey(alias);
        if (prvK != null) {
            return prvK;
        } else {
            return null;
        }
    }

    /**
     * Chooses the code from the byte size alone: 32, 48 and 64 or 66 select the ECDSA SHA-256,
     * SHA-384 and SHA-512 codes, and every other size, including 0 and RSA sizes such as 256,
     * falls back to RSA_PKCS1_SHA1.
     */
    public int getSignatureTypeCode(String alias) throws CertException {
        int keySizeBytes = getKeySizeBytes(alias);

        int sigAlgoIdx;
        if (keySizeBytes == 32) {
            sigAlgoIdx = ECDSA_SHA256;
        } else if (keySizeBytes == 48) {
            sigAlgoIdx = ECDSA_SHA384;
        } else if (keySizeBytes == 64 || keySizeBytes == 66) {
            sigAlgoIdx = ECDSA_SHA512;
        } else {
            sigAlgoIdx = RSA_PKCS1_SHA1;
        }
        return sigAlgoIdx;
    }

    public CertStore getPrivateKeyStorage() {
        return privateKeyStorage;
    }

    /**
     * Returns the signature algorithm name the certificate was signed with, or an empty string
     * when the alias has no certificate.
     */
    public String ViaCoreService_GetCertSigAlgoName(String alias) throws CertException {
        X509Certificate cert;
        final String sigAlgName;

        cert = getCertificate2(alias);

        if (cert != null) {
            sigAlgName = cert.getSigAlgName();
            Log.i("ArubaVia", "Certificate Signature algo  name  is:" + sigAlgName);
            return sigAlgName;
        } else {
            return "";
        }
    }

    /**
     * SHA-256 over the DER encoding, two hex digits per byte, so a 64-character lowercase string;
     * any failure, including a null certificate, gives null.
     */
    public String getThumbprint(X509Certificate ca) {
        byte[] digest;
        String shastring;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(ca.getEncoded());
            digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes as two digits, e.g. -1 prints as "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            shastring = hex.toString();
            return shastring.toLowerCase();
        } catch (Exception e) {
            Log.e("ArubaVia", "Error in getting certificate thumbprint", e);
            return null;
        }
    }

    /**
     * With checkValidity false this is loadCertificate; with it true the certificate must also be
     * valid at the current time, and an expired or not-yet-valid one returns false instead of
     * throwing.
     */
    public boolean loadCertificateWithFlag(InputStream is, boolean checkValidity) throws CertException {
        if (!checkValidity)
            return loadCertificate(is);
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) f.generateCertificate(is);
            // Runs before verifyCertificate, so an out-of-date certificate is rejected without any
            // store lookup.
            cert.checkValidity();
            return verifyCertificate(cert);
        } catch (CertificateExpiredException cee) {
            Log.w("ArubaVia", "Certificate has expired", cee);
            return false;
        } catch (CertificateNotYetValidException cnve) {
            Log.w("ArubaVia", "Certificate is not yet valid", cnve);
            return false;
        } catch (CertificateException ce) {
            Log.w("ArubaVia", "Certificate parsing failed", ce);
            throw new CertException("Certificate parsing failed", ce);
        }
    }

    /**
     * Byte-array form of loadCertificateWithFlag; the same results and exceptions apply.
     */
    public boolean parseCertificateBytes(byte[] certBytes, boolean checkValidity) throws CertException {
        ByteArrayInputStream caInputStream = new ByteArrayInputStream(certBytes);
        boolean ret = loadCertificateWithFlag(caInputStream, checkValidity);

        return ret;
    }

    /**
     * Codes returned by getSignatureTypeCode.
     */
    final static int RSA_PKCS1_SHA1 = 1;
    final static int ECDSA_SHA256 = 9;
    final static int ECDSA_SHA384 = 10;
    final static int ECDSA_SHA512 = 11;

}
