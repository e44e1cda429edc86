/*
 * Part of the stand-in for the BSec supplicant daemon (bsec_supplicant): the calls the supplicant
 * makes to the app's callback listener (the port given in ATTACH) during an EAP exchange, framed
 * like the app's requests: int32 length, u8 command, u16 magic, payload, little-endian; replies
 * carry command + 1 and a result byte. NOTIFY gets no reply.
 */
package bsec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

class AppCallbacks {
    static final byte FIND_CERT = 16;
    static final byte VERIFY = 18;
    static final byte SIGN_HASH = 20;
    static final byte NOTIFY = 22;
    static final short SESSION_READY = 0;
    static final short SESSION_TERMINATED = 1;

    /** RDN attribute types on the wire, by index: CN 0, C 1, ST 2, L 3, O 4, OU 5. */
    private static final String[] RDN_TYPES = {"CN", "C", "ST", "L", "O", "OU"};
    private static final int MAX_SIGNATURE_SIZE = 512;
    private static final int TIMEOUT_MS = 10000;

    private final int mPort;

    AppCallbacks(int port) {
        mPort = port;
    }

    /**
     * The certificate part of an EAP exchange: for TLS, FIND_CERT for the client certificate,
     * VERIFY of the server certificate, SIGN_HASH over the handshake with the client key (the
     * signature is checked against the certificate); for PEAP only VERIFY.
     *
     * @return true when every reply was well-formed and successful
     */
    boolean authenticate(boolean tls, byte[] bssid, byte[] mac, String alias, byte[] storedCertificate,
            byte[] serverCertificate) {
        try {
            X509Certificate clientCertificate = null;
            if (tls) {
                clientCertificate = findCertificate(storedCertificate, alias);
                if (clientCertificate == null) {
                    return false;
                }
            }
            byte[] toVerify = serverCertificate != null ? serverCertificate
                    : storedCertificate != null ? storedCertificate
                    : clientCertificate != null ? clientCertificate.getEncoded() : null;
            if (toVerify != null && !verify(toVerify)) {
                return false;
            }
            return !tls || signHash(clientCertificate, bssid, mac);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            SupplicantStandIn.log("EAP exchange failed: " + e);
            return false;
        }
    }

    private X509Certificate findCertificate(byte[] storedCertificate, String alias)
            throws IOException, GeneralSecurityException {
        List<String[]> rdns = new ArrayList<>();
        if (storedCertificate != null) {
            X500Principal subject = parse(storedCertificate).getSubjectX500Principal();
            try {
                List<Rdn> names = new LdapName(subject.getName(X500Principal.RFC2253)).getRdns();
                for (int i = names.size() - 1; i >= 0; i--) {
                    rdns.add(new String[] {names.get(i).getType(), names.get(i).getValue().toString()});
                }
            } catch (InvalidNameException e) {
                throw new GeneralSecurityException(e);
            }
        } else if (alias != null && !alias.isEmpty()) {
            rdns.add(new String[] {"CN", alias});
        }
        ByteBuffer payload = ByteBuffer.allocate(2 + rdns.size() * (4 + 1024)).order(ByteOrder.LITTLE_ENDIAN);
        short count = 0;
        payload.putShort((short) 0);
        for (String[] rdn : rdns) {
            for (short type = 0; type < RDN_TYPES.length; type++) {
                if (RDN_TYPES[type].equalsIgnoreCase(rdn[0])) {
                    byte[] value = rdn[1].getBytes(StandardCharsets.UTF_8);
                    payload.putShort(type).putShort((short) value.length).put(value);
                    count++;
                }
            }
        }
        if (count == 0) {
            SupplicantStandIn.log("FIND_CERT: no client certificate name to ask for");
            return null;
        }
        payload.putShort(0, count);
        ByteBuffer reply = call(FIND_CERT, payload);
        if (!resultOk(reply, "FIND_CERT")) {
            return null;
        }
        byte[] der = sized(reply, reply.getInt());
        X509Certificate certificate = parse(der);
        SupplicantStandIn.log("FIND_CERT: " + certificate.getSubjectX500Principal().getName());
        return certificate;
    }

    private boolean verify(byte[] certificate) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(1 + 4 + certificate.length).order(ByteOrder.LITTLE_ENDIAN);
        payload.put((byte) 1).putInt(certificate.length).put(certificate);
        ByteBuffer reply = call(VERIFY, payload);
        if (!resultOk(reply, "VERIFY") || reply.remaining() != 1) {
            return false;
        }
        boolean trusted = reply.get() != 0;
        SupplicantStandIn.log("VERIFY: " + (trusted ? "trusted" : "untrusted"));
        return trusted;
    }

    private boolean signHash(X509Certificate certificate, byte[] bssid, byte[] mac)
            throws IOException, GeneralSecurityException {
        byte[] handshake = new byte[32 + 2 * SupplicantStandIn.MAC_LEN];
        new SecureRandom().nextBytes(handshake);
        System.arraycopy(bssid, 0, handshake, 32, bssid.length);
        System.arraycopy(mac, 0, handshake, 32 + bssid.length, mac.length);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(handshake);
        ByteBuffer payload = ByteBuffer.allocate(4 + 4 + hash.length).order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(MAX_SIGNATURE_SIZE).putInt(hash.length).put(hash);
        ByteBuffer reply = call(SIGN_HASH, payload);
        if (!resultOk(reply, "SIGN_HASH")) {
            return false;
        }
        int length = reply.getInt();
        if (length <= 0 || length > MAX_SIGNATURE_SIZE) {
            throw new IOException("SIGN_HASH: signature length " + length);
        }
        byte[] signature = sized(reply, length);
        // The app signs the hash itself (raw ECDSA, DER-encoded r and s)
        if ("EC".equals(certificate.getPublicKey().getAlgorithm())) {
            Signature verifier = Signature.getInstance("NONEwithECDSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(hash);
            if (!verifier.verify(signature)) {
                SupplicantStandIn.log("SIGN_HASH: signature does not match the client certificate");
                return false;
            }
        }
        SupplicantStandIn.log("SIGN_HASH: " + length + "-byte signature");
        return true;
    }

    /** NOTIFY with the session's BSSID; errors (the app's listener gone) are only logged. */
    void notify(short type, byte[] bssid) {
        ByteBuffer payload = ByteBuffer.allocate(2 + SupplicantStandIn.MAC_LEN).order(ByteOrder.LITTLE_ENDIAN);
        payload.putShort(type).put(bssid);
        try (Socket socket = connect()) {
            send(socket.getOutputStream(), NOTIFY, payload);
            SupplicantStandIn.log("NOTIFY " + (type == SESSION_READY ? "ready " : "terminated ") + mac(bssid));
        } catch (IOException e) {
            SupplicantStandIn.log("NOTIFY " + type + " failed: " + e);
        }
    }

    /** One request on its own connection; returns the reply body after the command byte. */
    private ByteBuffer call(byte command, ByteBuffer payload) throws IOException {
        try (Socket socket = connect()) {
            send(socket.getOutputStream(), command, payload);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] lengthBytes = new byte[4];
            in.readFully(lengthBytes);
            int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (length < 2 || length > 1 << 20) {
                throw new IOException("reply length " + length + " to command " + command);
            }
            byte[] body = new byte[length];
            in.readFully(body);
            if (in.read() != -1) {
                throw new IOException("bytes past the reply to command " + command);
            }
            ByteBuffer reply = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            if (reply.get() != command + 1) {
                throw new IOException("reply command " + body[0] + " to command " + command);
            }
            return reply;
        }
    }

    private Socket connect() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        return socket;
    }

    private static void send(OutputStream out, byte command, ByteBuffer payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(4 + 3 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(3 + payload.position()).put(command).putShort(SupplicantStandIn.MAGIC);
        frame.put(payload.array(), 0, payload.position());
        out.write(frame.array());
        out.flush();
    }

    private static boolean resultOk(ByteBuffer reply, String what) {
        byte result = reply.get();
        if (result != SupplicantStandIn.OK) {
            SupplicantStandIn.log(what + ": result " + result);
            return false;
        }
        return true;
    }

    /** The rest of the reply, which must be exactly length bytes. */
    private static byte[] sized(ByteBuffer reply, int length) throws IOException {
        if (length != reply.remaining()) {
            throw new IOException("field length " + length + ", " + reply.remaining() + " bytes follow");
        }
        byte[] bytes = new byte[length];
        reply.get(bytes);
        return bytes;
    }

    private static X509Certificate parse(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    static String mac(byte[] mac) {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return text.toString();
    }
}
