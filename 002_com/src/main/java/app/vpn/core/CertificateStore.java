package app.vpn.core;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;

import com.cytalia.via.CipherUtil;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.common.utils.TextFormatUtils;
import com.cytalia.via.vpn.VpnState;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;

/**
 * Manage certificates and private keys in the system wide keystore and the app keystore.
 */
public final class CertificateStore {
    private static final String TAG = "VpnClient";
    private static CertificateStore instance;
    private final KeyStore androidStore;
    private final ViaKeyStore keyHelper;
    private final Context context;

    public enum SubjectMatch {
        SUBJECT_DONT_MATCH,
        SUBJECT_MATCH_CN,
        SUBJECT_MATCH_ALL
    }

    private CertificateStore(Context context) throws CertInstallException {
        this.context = context;
        keyHelper = new ViaKeyStore(context);
        try {
            androidStore = KeyStore.getInstance("AndroidCAStore");
            androidStore.load(null, null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get system keyStore", e);
            throw new CertInstallException("Failed to get system keyStore instance", e);
        }
    }

    /**
     * Get the instance of CertificateStore or create one is needed.
     * Don't throw exception again, log and return null on error.
     */
    public static CertificateStore getInstance() {
        if (instance == null) {
            try {
                instance = new CertificateStore(ViaApplication.getInstance());
            } catch (CertInstallException | IllegalStateException ex) {
                Log.e(TAG, "Unable to get certificate storage ", ex);
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Given a subject DN and a subject string containing one or more string
     * patterns (separated by comma (,)), check if the patterns are available in
     * the DN. Will be helpful in matching multiple patterns for a single
     * argument. For ex: Get a certificate that matches subject DN
     * CN=user1,CN=Users,DC=example,DC=local given the search string as
     * "CN=user1,CN=Users,DC=local"
     *
     * @param subject     subject pattern to search
     * @param subjectDn subject DN to match against. Usually a certificate's subject DN in the keystore.
     * @return how far the subject patterns match the subjectDn
     */
    public static SubjectMatch matchSubject(String subject, String subjectDn) {
        return matchSubjectList(subject.split(","), subjectDn);
    }

    // a missing CN pattern fails the match at once, any other missing pattern only downgrades it to a CN match
    public static SubjectMatch matchSubjectList(String[] subjects, String subjectDn) {
        boolean matchAll = true;
        boolean cnPresent = false;
        String[] dnArray = subjectDn.split(",");
        for (int i = 0; i < subjects.length; i++) {
            boolean isCn = subjects[i].startsWith("CN=");
            cnPresent = isCn ? isCn : cnPresent;
            boolean found = false;
            for (String s : dnArray) {
                if (subjects[i].equalsIgnoreCase(s)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                matchAll = false;
                if (isCn) {
                    return SubjectMatch.SUBJECT_DONT_MATCH;
                }
            }
        }
        if (matchAll) {
            return SubjectMatch.SUBJECT_MATCH_ALL;
        }
        if (cnPresent) {
            return SubjectMatch.SUBJECT_MATCH_CN;
        }
        return SubjectMatch.SUBJECT_DONT_MATCH;
    }

    private X509Certificate findCertificate(KeyStore keyStore, String subjectDn)
            throws CertInstallException {
        X509Certificate cnMatch = null;
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                final int subjectDnMatch = matchSubject(subjectDn, cert.getSubjectDN().getName()).ordinal();
                switch (subjectDnMatch) {
                    case 1: //CN match - remember first match, used only if no full match
                        if (cnMatch == null) {
                            cnMatch = cert;
                        }
                        break;
                    case 2: //full match
                        return cert;
                }
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }
        return cnMatch;
    }


    private String extractUpn(Object subjectAltName) {
        try {
            ASN1InputStream decoder = null;
            if (subjectAltName instanceof byte[]) {
                decoder = new ASN1InputStream((byte[]) subjectAltName);
            } else if (subjectAltName instanceof String) {
                return (String) subjectAltName;
            }
            if (decoder == null) {
                return "";
            }
            DERObject derObject = decoder.readObject();
            String UPN = "";
            if (derObject != null) {
                DERTaggedObject taggedObject = (DERTaggedObject) derObject;
                DERSequence sequence = (DERSequence) taggedObject.getObject();
                // OID of the Microsoft user principal name
                if (sequence.getObjectAt(0).toString().equals("1.3.6.1.4.1.311.20.2.3")) {
                    sequence = (DERSequence) (taggedObject.getObject());
                    //skip OID entry
                    taggedObject = (DERTaggedObject) sequence.getObjectAt(1);
                    DERUTF8String utf8Name = (DERUTF8String) taggedObject.getObject();
                    UPN = utf8Name.getString();
                    Log.i(TAG, "Subject Alternative Name UPN: " + TextFormatUtils.maskString(UPN, null));
                }
            } else {
                Log.e(TAG, "Failed to read ASN1 object - decoder returned null");
                return "";
            }
            return UPN;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error decoding subjectAltName" + e.getLocalizedMessage(), e);
            return "";
        } catch (Exception e) {
            Log.e(TAG, "Error decoding subjectAltName" + e.getLocalizedMessage(), e);
            return "";
        }
    }

    private PrivateKey getPrivateKey(String alias) throws CertInstallException {
        if (keyHelper.hasAlias(alias)) {
            return keyHelper.getPrivateKey(alias);
        } else {
            try {
                return KeyChain.getPrivateKey(context, alias);
            } catch (KeyChainException e) {
                Log.e(TAG, "Getting privateKey from system store failed", e);
                throw new CertInstallException("Getting privateKey from system store failed - probably user did not accept access to the given alias: " + alias, e);
            } catch (InterruptedException e) {
                Log.e(TAG, "Getting privateKey from system store failed", e);
                throw new CertInstallException("Getting PrivateKey from system store failed - probably called from UI thread", e);
            }
            catch (Exception e) {
                Log.w(TAG, "Getting privateKey from system store failed", e);
                throw new CertInstallException("Getting PrivateKey from system store failed", e);
            }
        }
    }

    public String getThumbprint(X509Certificate cert) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(cert.getEncoded());
            byte[] out = digest.digest();
            return CipherUtil.bytesToHex(out).toLowerCase();
        } catch (Exception e) {
            Log.e(TAG, "Error in getting certificate thumbprint", e);
        }
        return null;
    }

    /**
     * Return the KeyStore helper instance used by this instance.
     */
    public ViaKeyStore getKeyHelper() {
        return keyHelper;
    }
    
    /**
     * Get all aliases of the app keystore as list.
     * 
     * Could be useful for discovery, but normally applications should
     * use {@link #findAlias(String[])} to find the alias used to identify
     * keys and certificates.
     */
    public ArrayList listAliases() throws CertInstallException {
       try  {
        return Collections.list(keyHelper.getKeyStore().aliases());
      } catch (KeyStoreException e) {
          Log.w(TAG, "KeyStore is not initialized", e);
          throw new CertInstallException("KeyStore is not initialized", e);
      }
    }
    

    /**
     * Check if given alias has a key entry with key of type Eliptic curve.
     */
    public boolean hasEcKeyEntry(String alias) throws CertInstallException {
        try {
            return keyHelper.getKeyStore().isKeyEntry(alias) && keyHelper.getPrivateKey(alias) instanceof ECKey;
        } catch (KeyStoreException e) {
            Log.w(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }
    }

    /**
     * Create a certificate from the give input stream and check:
     * * if its signed by any of the certificates in the app or system keystore.
     *
     * @param stream   containing the raw certificate.
     * @return True if verification succeeds, otherwise false.
     */
    public boolean verifyStream(InputStream stream) throws CertInstallException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(stream);
            return verifyChain(certificate);
        } catch (CertificateException e) {
            Log.e(TAG, "Certificate parsing failed", e);
            throw new CertInstallException("Certificate parsing failed", e);
        }
    }

    /**
     * Create a certificate from the given input stream and check it against the stores.
     *
     * @param stream     containing the raw certificate.
     * @param dummyParam ignored
     * @return True if verification succeeds, otherwise false.
     */
    public boolean verifyStreamFlagged(InputStream stream, boolean dummyParam) throws CertInstallException {
        return verifyStream(stream);
    }

    /**
     * Verify certificate using existing certificates in the app keystore and the system keystore.
     */
    public boolean verifyChain(X509Certificate certificate) throws CertInstallException {
        try {
            certificate.checkValidity();
        } catch (CertificateException e) {
            Log.w(TAG, "Certificate verification failed - certificate is not within its validity period: " + certificate.getSubjectDN(), e);
            return false;
        }
        String subjectName = certificate.getSubjectDN().getName();
        String issuerName = certificate.getIssuerDN().getName();
        // if selfsigned find certificate in storage
        final X509Certificate issuer;
        if (issuerName.equals(subjectName)) {
            Log.d(TAG, "Verify selfsigned certificate " + certificate.getSubjectDN());
            //check if certificate is in storage
            issuer = findIssuerCertificate(issuerName);
            if (issuer == null) {
                Log.w(TAG, "Certificate verification failed, Certificate not found in the KeyStore for " + certificate);
                return false;
            }
        } else {
            issuer = findIssuerCertificate(issuerName);
            if (issuer == null) {
                Log.w(TAG, "Certificate verification failed - issuer certificate not found in the KeyStore");
                return false;
            }

            // verify the issuer recursively up to a stored selfsigned certificate
            if (!verifyChain(issuer)) {
                Log.w(TAG, "Certificate verification failed - issuer certificate isn't trusted");
                return false;
            }
            Log.d(TAG, "Verify certificate " + certificate.getSubjectDN() + " by " + issuer.getSubjectDN());
        }
        //check if certificate's signature is signed with the issuer key
        try {
            certificate.verify(issuer.getPublicKey());
            Log.d(TAG, "Certificate verification successful");
            return true;
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Certificate verification failed", e);
        } catch (SignatureException e) {
            Log.e(TAG, "Certificate verification failed", e);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Error during certificate verification", e);
            throw new CertInstallException("Error during certificate verification", e);
        }
        return false;
    }

    /**
     * This API takes a certificate byte stream and checks to see if the CA has signed it.
     *
     * @param certificate   byte stream of the certificate
     * @param dummyParam    ignored
     * @return True if verification succeeds, otherwise false.
     */
    public boolean verifyBytes(byte[] certificate, boolean dummyParam) throws CertInstallException {
        final InputStream stream = new ByteArrayInputStream(certificate);
        return verifyStreamFlagged(stream, dummyParam);
    }


    /**
     * This method is to find if the certificate is self signed or not
     */
    public Boolean isSelfSigned(X509Certificate cert) {

        Boolean selfSigned = false;

        if (cert != null) {
            String subject = cert.getSubjectX500Principal().getName();
            String issuer = cert.getIssuerX500Principal().getName();

            selfSigned = subject.equals(issuer);
        }

        return selfSigned;
    }

    public void applyCertificateStatus(X509Certificate certificate) {
        ViaData viaData = ApplicationManager.getInstance().getViaData();
        final CertificateStore certificateStore = CertificateStore.getInstance();
        String thumbprint = certificateStore.getThumbprint(certificate);
        if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED) {
            viaData.pinned = true;
        } else if (thumbprint == null) {
            viaData.pinned = false;
        } else if (thumbprint.isEmpty() || viaData.acceptedThumbprints.contains(thumbprint)) {
            viaData.pinned = true;
        } else {
            viaData.pinned = false;
            ViaApplication.getInstance().getViaData().pendingThumbprint = thumbprint;
        }
    }

    /**
     * Trying to find given aliases in the given keystore.
     * <p/>
     * Uses previously defined subject matching but insist on finding at least one alias matching all.
     * The last partial CN match is used only if no match all is found.
     *
     * @param keyStore keyStore to search from
     * @param subjects subjects to search for
     * @return alias that matched all or CN or null if nothing found
     * @throws CertInstallException if accessing the KeyStore fails
     */
    public String findAliasInStore(KeyStore keyStore, String[] subjects) throws CertInstallException {
        StringBuilder subjectStringTag = new StringBuilder();
        subjectStringTag.append("Looking in ").append(keyStore.getType()).append(" for certificate : ");
        for (int i = 0; i < subjects.length; i++) {
            subjectStringTag.append(subjects[i]).append("; ");
        }
        Log.i(TAG, subjectStringTag.toString());
        String aliasMatchCN = null;
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                String certDN = cert.getSubjectDN().getName();
                final int matchAll = matchSubjectList(subjects, certDN).ordinal();
                switch (matchAll) {
                    case 1: //match CN only, remember the last found
                        aliasMatchCN = alias;
                        break;
                    case 2: //case match all - no search any further
                        Log.i(TAG, "Certificate found (all match): " + alias + " SubjectDN: " + certDN);
                        return alias;
                }
            }
            //only CN matched
            if (aliasMatchCN != null) {
                final Certificate certificateByAlias = keyStore.getCertificate(aliasMatchCN);
                Log.i(TAG, "Certificate found (CN match): " + aliasMatchCN + " SubjectDN: " + ((X509Certificate) certificateByAlias).getSubjectDN().getName());
                return aliasMatchCN;
            }
            Log.i(TAG, "Certificate wasn't found in " + keyStore.getType() + " keystore");
            return null;
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }

    }

    public String findAlias(String[] subjects) throws CertInstallException {
        String alias = findAliasInStore(keyHelper.getKeyStore(), subjects);
        if (alias == null) {
            alias = findAliasInStore(androidStore, subjects);
        }
        return alias;
    }

    /**
     * If the CN matches, what length of shared secret can be supported.
     *
     * @param alias certificate alias
     * @return gives which shared secret type the private key supports.
     */
    public int getKeyStrength(String alias) throws CertInstallException {
        int keyStrength = 1;
        int keyLengthIbytes = getKeySizeBytes(alias);
        switch (keyLengthIbytes) {
            case 32:
                keyStrength = 9;
                break;
            case 48:
                keyStrength = 10;
                break;
            case 64:
            case 66:
                keyStrength = 11;
                break;
        }
        return keyStrength;
    }

    /**
     * Get the X509 certificate for this key. Accept null if there is no certificate.
     *
     * @return null if there is no certificate
     */
    public X509Certificate getCertificate2(String alias) throws CertInstallException {
        X509Certificate cert = null;
        try {
            if (keyHelper.hasAlias(alias)) {
                cert = (X509Certificate) keyHelper.getKeyStore().getCertificate(alias);
            } else if (androidStore.containsAlias(alias)) {
                cert = (X509Certificate) androidStore.getCertificate(alias);
            } else {
                X509Certificate[] certChain = KeyChain.getCertificateChain(context, alias);
                if (certChain == null || certChain.length <= 0) {
                    throw new CertInstallException("Certificate chain is null or empty for alias: " + alias);
                }
                cert = certChain[0];
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        } catch (KeyChainException e) {
            Log.e(TAG, "Getting PrivateKey CertificateChain failed", e);
            e.printStackTrace();
            throw new CertInstallException("Getting PrivateKey CertificateChain failed - probably user did not accept access to the given alias: " + alias, e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Getting PrivateKey CertificateChain failed", e);
            throw new CertInstallException("Getting PrivateKey CertificateChain failed - probably called from UI thread", e);
        }
        return cert;
    }

    /**
     * Get the certificate whose subject matches the given DN. The app keystore is searched first,
     * then the system keystore.
     *
     * @param subjectDN the name to find the certificate for.
     */
    public X509Certificate findIssuerCertificate(String subjectDN) throws CertInstallException {
        X509Certificate cert = findCertificate(keyHelper.getKeyStore(), subjectDN);
        if (cert == null) {
            cert = findCertificate(androidStore, subjectDN);
        }
        return cert;
    }

    /**
     * Get the common name of requested certificate or null if not found.
     */
    public String getCommonName(String alias) throws CertInstallException {
        X509Certificate cert = getCertificate2(alias);
        if (cert == null) {
            Log.e(TAG, "Unable to find certificate for alias " + alias);
            return null;
        }
        String subject = getSubjectDn(alias);
        if (subject == null) {
            return null;
        }
        String cn = parseCommonName(cert, subject);
        if (cn == null) {
            Log.e(TAG, "Certificate for alias " + alias + "doesn't have common name attibute in subject " + subject);
        }
        return cn;
    }

    public String parseCommonName(X509Certificate cert, String subject) throws CertInstallException {
        String cn = null;
        if (subject != null) {
            String[] subns = subject.split(",");
            for (int i = 0; i < subns.length; i++) {
                if (subns[i].startsWith("CN=")) {
                    cn = subns[i].replaceFirst("CN=", "");
                    if (!cn.equals("Users")) {
                        return cn;
                    }
                }
            }
        } else {
            Log.e(TAG, "Certificate subject is null");
            return "";
        }
        return cn;
    }

    public String getSubjectDn(String alias) throws CertInstallException {
        X509Certificate cert = getCertificate2(alias);
        if (cert != null) {
            return cert.getSubjectDN().getName();
        } else {
            Log.w(TAG, "Unable to find certificate for alias " + alias);
        }
        return null;
    }

    /**
     * Create an ECDSA signer initialized with the private key of the given alias.
     */
    EcdsaSigner createSigner(String alias) throws CertInstallException {
        PrivateKey pkey = getPrivateKey(alias);
        if (pkey == null) {
            Log.w(TAG, "Given alias not bound");
            throw new CertInstallException("Given alias is not bound to a key entry");
        }
        EcdsaSigner viaEcDsaSigner = new EcdsaSigner();
        try {
            viaEcDsaSigner.init(pkey);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Failed to init ViaEcDsaSigner");
            throw new CertInstallException("Failed to init ViaEcDsaSigner by the given Key", e);
        }
        return viaEcDsaSigner;
    }

    /**
     * Get DER encoded CA chain for given alias or null
     * if there is no CA certificate in given certificate chain for given private key.
     *
     * @return Array of X509Certificate encoded CAs without certificate it self.
     * @throws CertInstallException if cant' access key store or there is no requested alias bound
     */
    public byte[][] getCaChain(String alias) throws CertInstallException {
        Certificate[] chain = null;
        try {
            if (keyHelper.hasAlias(alias)) {
                chain = keyHelper.getKeyStore().getCertificateChain(alias);
            } else if (androidStore.containsAlias(alias)) {
                chain = androidStore.getCertificateChain(alias);
            } else {
                chain = KeyChain.getCertificateChain(context, alias);
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        } catch (KeyChainException e) {
            Log.e(TAG, "Getting PrivateKey CertificateChain failed", e);
            e.printStackTrace();
            throw new CertInstallException("Getting PrivateKey CertificateChain failed - probably user did not accept access to the given alias: " + alias, e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Getting PrivateKey CertificateChain failed", e);
            throw new CertInstallException("Getting PrivateKey CertificateChain failed - probably called from UI thread", e);
        }

        //lets filter client and root/self signed and keys
        if (chain == null || chain.length <= 1) {
            return null;
        }
        byte[][] chainBytes;
        CertificateStore certStore = CertificateStore.getInstance();
        X509Certificate[] caCerts = new X509Certificate[chain.length];
        int caCertNum = 0;
        for (int i = 0; i < chain.length; i++) {
            if (!certStore.isSelfSigned((X509Certificate) chain[i]))//including certificate it self
            {
                caCerts[caCertNum++] = (X509Certificate) chain[i];
            }
        }

        // the first collected certificate is the certificate itself
        if (caCertNum <= 1) {
            return null;
        }
        chainBytes = new byte[caCertNum - 1][];
        for (int j = 0; j < chainBytes.length; j++) {
            try {
                chainBytes[j] = caCerts[j + 1].getEncoded();
                Log.i(TAG, "CA cert encoded len at index " + j + " is " + chainBytes[j].length);
            } catch (CertificateEncodingException e) {
                Log.e(TAG, "failed to encode Certificate", e);
                throw new CertInstallException("failed to encode Certificate at" + j + "in chain", e);
            }
        }
        Log.i(TAG, "CA chain length is " + chainBytes.length);
        return chainBytes;
    }

    /**
     * Get certificate binary encoded - in default format - presumably X509 v3
     *
     * @return Certificate encoded, null if there is a key without certificate.
     */
    public byte[] getCertificateEncoded(String alias) throws CertInstallException {
        Certificate cert = getCertificate2(alias);
        if (cert != null) {
            try {
                return cert.getEncoded();
            } catch (CertificateEncodingException e) {
                Log.e(TAG, "Certificate encoding failed", e);
                throw new CertInstallException("Certificate encoding failed", e);

            }
        } else {
            Log.w(TAG, "Unable to get certificate for alias " + alias);
        }
        return null;
    }

    /**
     * Get PrivateKey binary in its default encoding.
     *
     * @return null if there is no key.
     * @throws CertInstallException if encoding is not supported by this key.
     */
    public byte[] getPrivateKeyEncoded(String alias) throws CertInstallException {
        Key k = getPrivateKey(alias);
        if (k == null) {
            return null;
        }
        byte[] encoded = k.getEncoded();
        if (encoded == null) {
            throw new CertInstallException("Encoding is not supported by this key.");
        }
        return encoded;
    }

    public X509Certificate findIssuer(KeyStore keyStore, X509Certificate cert) throws CertInstallException {
        String issuerName = cert.getIssuerDN().getName();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                X509Certificate issuer = (X509Certificate) keyStore.getCertificate(alias);
                final int subjectDnMatch = matchSubject(issuerName, issuer.getSubjectDN().getName()).ordinal();
                switch (subjectDnMatch) {
                    //return the matching certificate only if it verifies the given one, else keep searching
                    case 1: //CN match
                    case 2: //full match
                        try {
                            cert.verify(issuer.getPublicKey());
                            Log.d(TAG, "CA/Issuer certificate found and verification successful");
                            return issuer;
                        } catch (InvalidKeyException e) {
                            Log.e(TAG, "CA/Issuer certificate found and verification failed for the issued cert", e);
                        } catch (SignatureException e) {
                            Log.e(TAG, "CA/Issuer certificate found and verification failed for the issued cert", e);
                        } catch (GeneralSecurityException e) {
                            Log.e(TAG, "CA/Issuer certificate found and verification failed for the issued cert", e);
                        }
                        break;
                }
            }
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore is not initialized", e);
            throw new CertInstallException("KeyStore is not initialized", e);
        }
        return null;
    }

    /**
     * Given a DER encoded buffer containing a certificate, search
     * the app keystore and then the system keystore for its issuing CA.
     *
     * @param certificateByte the bytes containing the certificate.
     * @return issuers X.509 certificate DER encoded, or null if issuer not found.
     * @throws CertInstallException if the certificate can't be parsed or the keystore can't be accessed.
     */
    public byte[] getIssuerEncoded(byte[] certificateByte) throws CertInstallException {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(certificateByte);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Certificate cert = factory.generateCertificate(stream);
            Certificate issuer = findIssuer(keyHelper.getKeyStore(), (X509Certificate) cert);
            if (issuer == null) //try to find in android alias
            {
                issuer = findIssuer(androidStore, (X509Certificate) cert);
            }

            if (issuer != null) {
                return issuer.getEncoded();
            }
            Log.e(TAG, "Failed to find issuer CA " + ((X509Certificate) cert).getIssuerDN() + " issuer of " + ((X509Certificate) cert).getSubjectDN());
            return null;
        } catch (CertificateException e) {
            Log.w(TAG, "Certificate parsing failed", e);
            throw new CertInstallException("Certificate parsing failed", e);
        }
    }

    /**
     * This method will return the key size in bytes derived from the certificate's public key.
     */
    public int getKeySizeBytes(String alias) throws CertInstallException {
        int keySizeBytes = 0;
        Certificate cert = getCertificate2(alias);
        if (cert != null) {
            PublicKey publicKey = cert.getPublicKey();
            if (publicKey.getAlgorithm().equals("EC")) {
                ECPublicKey ecPublicKey = (ECPublicKey) (cert.getPublicKey());
                int countbase = ecPublicKey.getParams().getCurve().getField().getFieldSize();
                keySizeBytes = (countbase + 7) / 8;
            } else if (publicKey.getAlgorithm().equals("RSA")) {
                RSAPublicKey rsaKey = (RSAPublicKey) (cert.getPublicKey());
                keySizeBytes = rsaKey.getModulus().bitLength() / 8;
            } else {
                Log.w(TAG, "unsupported key algo " + publicKey.getAlgorithm());
            }
        } else {
            Log.w(TAG, "Unable to get certificate for alias " + alias);
        }
        return keySizeBytes;
    }

    public PrivateKey getPrivateKeyHandle(String alias) throws CertInstallException {
        Log.d(TAG, "getPrivateKeyHdl called");
        PrivateKey pkey = getPrivateKey(alias);
        if (pkey == null) {
            return null;
        }
        return pkey;
    }

    public String getSignatureAlgorithm(String alias) throws CertInstallException {
        String sigAlgoName = "";
        X509Certificate cert = getCertificate2(alias);
        if (cert != null) {
            sigAlgoName = cert.getSigAlgName();
            Log.i(TAG, "Certificate Signature algo  name  is:" + sigAlgoName);
        }
        return sigAlgoName;
    }

    public String getSubjectAltNameUpn(String alias) throws CertInstallException {
        X509Certificate cert = getCertificate2(alias);
        String upNameStr = "";
        if (cert == null) {
            Log.e(TAG, "Unable to find certificate for alias " + alias);
            return null;
        }
        try {
            Collection SubjectAltNameCollection = cert.getSubjectAlternativeNames();

            if (SubjectAltNameCollection == null) {
                Log.d(TAG, "No Subject Alternative Names found.");
                return upNameStr;
            }
            Iterator<List> iterator = SubjectAltNameCollection.iterator();
            while (iterator.hasNext()) {
                List certSubjectAltName = iterator.next();
                Integer nameType = (Integer) certSubjectAltName.get(0);
                Object nameValue = certSubjectAltName.get(1);
                // 0 is the otherName general name type
                if (nameType.intValue() == 0) {
                    return extractUpn(nameValue);
                }
            }
        } catch (CertificateParsingException e) {
            Log.e(TAG, "Unable to find certificate subject alternative name " + e.getMessage());
        }
        return upNameStr;
    }
}
