package app.vpn.core;

import static org.junit.Assert.assertTrue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

public class EcdsaSignerTest {

    @Test
    public void signatureVerifiesWithThePublicKey() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", bc);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("IKE AUTH".getBytes(StandardCharsets.UTF_8));

        EcdsaSigner signer = new EcdsaSigner();
        signer.init(pair.getPrivate());
        byte[] signature = signer.sign(digest);

        Signature verifier = Signature.getInstance("NONEwithECDSA", bc);
        verifier.initVerify(pair.getPublic());
        verifier.update(digest);
        assertTrue(verifier.verify(signature));
    }
}
