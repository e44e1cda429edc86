/*
 * Produces DER-encoded ECDSA signatures with the Spongy Castle lightweight ECDSASigner. init has
 * to be called with an EC private key before sign. sign passes the input to the signer as given,
 * without hashing it. DerSignatureEncoder then packs the resulting r and s into an ASN.1 SEQUENCE
 * of two INTEGERs.
 */
package cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.ECKey;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERInteger;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.crypto.DSA;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.jce.provider.DSAEncoder;
import org.spongycastle.jce.provider.asymmetric.ec.ECUtil;

public class EcdsaSigner {

    private final DSA signer = new ECDSASigner();
    private final DSAEncoder encoder = new DerSignatureEncoder();


    EcdsaSigner() {
    }

    void init(PrivateKey privateKey) throws InvalidKeyException {
        // Rejects non-EC keys before conversion, so a wrong key type surfaces as
        // InvalidKeyException.
        if (!(privateKey instanceof ECKey)) {
            throw new InvalidKeyException(
                    "privateKey given to ECDSA based signer isn't instance of ECKey");
        }
        AsymmetricKeyParameter key = ECUtil.generatePrivateKeyParameter(privateKey);
        // true selects signing mode; this instance is never set up to verify.
        signer.init(true, key);
    }

    public byte[] sign(final byte[] input) throws SignatureException {
        try {
            final BigInteger[] sig = signer.generateSignature(input);
            // sig holds r at index 0 and s at index 1. Only encoding failures are wrapped as
            // SignatureException.
            return encoder.encode(sig[0], sig[1]);
        } catch (IOException ex) {
            throw new SignatureException("failed to encode signature", ex);
        }
    }


    private static class DerSignatureEncoder implements DSAEncoder {

        @Override
        public BigInteger[] decode(byte[] data) {
            // Expects exactly the layout encode writes; any other input fails with a cast or index
            // exception.
            ASN1Sequence sequence = (ASN1Sequence) ASN1Object.fromByteArray(data);
            return new BigInteger[] {
                    ((DERInteger) sequence.getObjectAt(0)).getValue(),        // r
                    ((DERInteger) sequence.getObjectAt(1)).getValue()        // s
            };
        }

        @Override
        public byte[] encode(BigInteger r, BigInteger rs) throws IOException {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERInteger(r));
                v.add(new DERInteger(rs));
                return new DERSequence(v).getEncoded("DER");
        }
    }
}
