/*
 * Stand-in for Android's KeyChain (the system credential store and its alias chooser), as a
 * Robolectric shadow registered in robolectric.properties. The host holds one client key pair
 * (EC P-256) with a self-signed certificate, made at first use: the chooser picks its alias and
 * posts the answer on the main looper, and getPrivateKey (a key without encoding, as the device's
 * store hands out) and getCertificateChain answer for it.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

@Implements(KeyChain.class)
public class HostKeyChain {
    /** The alias of the key pair the host holds. */
    public static final String ALIAS = "host-client";
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    /** The host's certificate (made at first use). */
    @SuppressWarnings("deprecation")
    public static synchronized X509Certificate certificate() {
        if (certificate == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                X500Principal name = new X500Principal("CN=" + ALIAS + ", O=Robolectric host");
                long now = System.currentTimeMillis();
                X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
                builder.setSerialNumber(BigInteger.valueOf(now));
                builder.setIssuerDN(name);
                builder.setSubjectDN(name);
                builder.setNotBefore(new Date(now - 86_400_000L));
                builder.setNotAfter(new Date(now + 365 * 86_400_000L));
                builder.setPublicKey(pair.getPublic());
                builder.setSignatureAlgorithm("SHA256withECDSA");
                certificate = builder.generate(pair.getPrivate(), "BC");
                keyPair = pair;
            } catch (Exception e) {
                throw new IllegalStateException("cannot make the host's key pair", e);
            }
        }
        return certificate;
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response,
            String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
        certificate();
        new Handler(Looper.getMainLooper()).post(() -> response.alias(ALIAS));
    }

    /** As on a device, the key signs but does not leave the store: it has no encoding. */
    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        if (!ALIAS.equals(alias)) {
            return null;
        }
        ECPrivateKey key = (ECPrivateKey) keyPairOf().getPrivate();
        return new ECPrivateKey() {
            public BigInteger getS() { return key.getS(); }
            public ECParameterSpec getParams() { return key.getParams(); }
            public String getAlgorithm() { return "EC"; }
            public String getFormat() { return null; }
            public byte[] getEncoded() { return null; }
        };
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        return ALIAS.equals(alias) ? new X509Certificate[] {certificate()} : null;
    }

    /** The key pair itself, as a PKCS#12 file made from it carries it. */
    public static KeyPair keyPairOf() {
        certificate();
        return keyPair;
    }
}
