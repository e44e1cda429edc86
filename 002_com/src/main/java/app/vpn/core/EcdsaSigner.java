/*
 * Produces ECDSA signatures as DER-encoded SEQUENCE { r, s } byte arrays. The key must be given to
 * init before sign is called; the constructor only builds the engine and encoder. sign applies no
 * digest of its own: the input bytes go straight to the signing engine.
 */
package app.vpn.core;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.jce.provider.DSAEncoder;
import org.spongycastle.jce.provider.JCEECPrivateKey;
import org.spongycastle.jce.provider.asymmetric.ec.ECUtil;

/**
 * A simple ECDSA signer.
 */
public class EcdsaSigner {
    private final DSA signer;
    private final DSAEncoder encoder;

    /**
     * Package-private, so instances are created only within this package.
     */
    EcdsaSigner() {
        this.signer = new ECDSASigner();
        this.encoder = new DerSignatureEncoder();
    }

    /**
     * Rejects non-EC keys with InvalidKeyException. The true flag prepares the engine for signing,
     * not verification.
     */
    void init(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof ECKey)) {
            throw new InvalidKeyException("privateKey given to ECDSA based signer isn't instance of ECKey");
        }

        // ECUtil takes only this library's own EC keys, so a key of another provider is converted
        if (privateKey instanceof ECPrivateKey && !(privateKey instanceof org.spongycastle.jce.interfaces.ECPrivateKey)) {
            privateKey = new JCEECPrivateKey((ECPrivateKey) privateKey);
        }
        AsymmetricKeyParameter params = ECUtil.generatePrivateKeyParameter(privateKey);
        signer.init(true, params);
    }

    /**
     * generateSignature returns the pair {r, s}, which the encoder wraps as two DER INTEGERs.
     */
    public byte[] sign(byte[] input) throws SignatureException {
        try {
            BigInteger[] sig = signer.generateSignature(input);
            return encoder.encode(sig[0], sig[1]);
        } catch (IOException e1) {
            throw new SignatureException("failed to encode signature", e1);
        }
    }

    /**
     * The inverse of encode: decode expects a SEQUENCE whose first two elements are INTEGERs r and
     * s. Other input throws a ClassCastException, not an IOException.
     */
    private static class DerSignatureEncoder implements DSAEncoder {
        @Override
        public BigInteger[] decode(byte[] input) throws IOException {
            BigInteger[] out = new BigInteger[2];
            ASN1Sequence s = (ASN1Sequence)ASN1Object.fromByteArray(input);
            DERInteger r = (DERInteger)s.getObjectAt(0);
            DERInteger ss = (DERInteger)s.getObjectAt(1);
            out[0] = r.getValue();
            out[1] = ss.getValue();
            return out;
        }

        @Override
        public byte[] encode(BigInteger r, BigInteger s) throws IOException {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERInteger(r));
            v.add(new DERInteger(s));
            return new DERSequence(v).getEncoded("DER");
        }
    }
}
