/*
 * Stand-in for the BSec supplicant daemon (bsec_supplicant), which on a device needs the /dev/bsec
 * kernel device. It is a plain TCP peer on 127.0.0.1 (port 36921 unless told otherwise) speaking
 * the framing of the app's ViaBSecIpc: one request per connection, little-endian, request = int32
 * length, u8 command, u16 magic 0x7656, payload; reply = int32 length, u8 command + 1, u8 result,
 * payload, in one write. After START_WPA it drives the app's callback listener (AppCallbacks).
 */
package bsec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The supplicant's requests and the state they change. Start it in-process with
 * {@code new SupplicantStandIn(port).start()} and end it with {@link #stop()}, or run
 * {@link #main(String[])} as its own process.
 */
public class SupplicantStandIn implements Runnable {
    public static final int DEFAULT_PORT = 36921;
    static final short MAGIC = 0x7656;
    static final int MAC_LEN = 6;
    static final short ETHER_TYPE_802_1X = (short) 0x888E;
    static final int ALIAS_SIZE = 256;
    static final short VERSION = 1;

    // Commands (requests are even, each reply is the request plus one)
    static final byte ATTACH = 0;
    static final byte INIT = 2;
    static final byte DEINIT = 4;
    static final byte START_WPA = 6;
    static final byte STOP_WPA = 8;
    static final byte GET_INFO = 10;
    static final byte APP_EXIT = 12;
    static final byte STORE_CLIENT_CERT = 14;

    // Results
    static final byte OK = 0;
    static final byte INVAL_COMMAND = 2;
    static final byte INVAL_MAGIC = 3;
    static final byte MODULE_NOT_AVAIL = 4;
    static final byte ALREADY = 6;
    static final byte NOT_ATTACHED = 7;
    static final byte NOT_SUPPORTED = 8;
    static final byte NOT_INITIALIZED = 11;
    static final byte BAD_CLIENT_CERTIFICATE = 14;
    static final byte EAP_TYPE_NOT_SUPPORTED = 15;

    static final byte EAP_PEAP = 0;
    static final byte EAP_TLS = 1;

    private final int mPort;
    private volatile long mRelaunchAfterExitMs;
    private ServerSocket mServerSocket;
    private Thread mThread;
    private ExecutorService mExchange;

    private boolean mModuleAvailable = true;
    private byte[] mServerCertificate;

    private boolean mAttached;
    private int mAppPort;
    private boolean mInitialized;
    private boolean mSessionActive;
    private int mSessionId;
    private byte[] mBssid = new byte[MAC_LEN];
    private byte[] mMac = new byte[MAC_LEN];
    private byte mEapPhase;
    private byte mCipher;
    private String mAlias;
    private byte[] mClientCertificate;

    public SupplicantStandIn(int port) {
        this(port, -1);
    }

    /**
     * @param relaunchAfterExitMs after APP_EXIT the daemon exits (the port closes); with a value
     *            of 0 or more it listens again after that many ms, as if the app had launched it
     *            anew; with a negative value it stays down.
     */
    public SupplicantStandIn(int port, long relaunchAfterExitMs) {
        mPort = port;
        mRelaunchAfterExitMs = relaunchAfterExitMs;
    }

    /** As the constructor's relaunchAfterExitMs, from the next APP_EXIT on. */
    public void setRelaunchAfterExitMs(long relaunchAfterExitMs) {
        mRelaunchAfterExitMs = relaunchAfterExitMs;
    }

    public static void main(String[] args) throws Exception {
        // The app runs it as {path, "-p", "36921"}; "-p36921" or a bare port work too
        int port = DEFAULT_PORT;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].trim();
            if (arg.equals("-p") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i].trim());
            } else if (arg.startsWith("-p")) {
                port = Integer.parseInt(arg.substring(2).trim());
            } else if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            }
        }
        SupplicantStandIn standIn = new SupplicantStandIn(port);
        standIn.start();
        standIn.mThread.join();
    }

    /** Listens on 127.0.0.1 and serves requests on its own thread. */
    public synchronized void start() throws IOException {
        if (mServerSocket != null) {
            return;
        }
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
        mServerSocket = serverSocket;
        mExchange = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "bsec-standin-eap");
            t.setDaemon(true);
            return t;
        });
        mThread = new Thread(this, "bsec-standin");
        mThread.setDaemon(true);
        mThread.start();
        log("listening on 127.0.0.1:" + mPort);
    }

    /** Closes the port and forgets all state, like the daemon ending. */
    public synchronized void stop() {
        if (mServerSocket == null) {
            return;
        }
        try {
            mServerSocket.close();
        } catch (IOException e) {
            log("close failed: " + e);
        }
        mServerSocket = null;
        mExchange.shutdownNow();
        reset();
        log("stopped");
    }

    public synchronized boolean isRunning() {
        return mServerSocket != null;
    }

    public int getPort() {
        return mPort;
    }

    /** With false INIT answers 4 (kernel module not available). */
    public synchronized void setModuleAvailable(boolean available) {
        mModuleAvailable = available;
    }

    /**
     * The server certificate (DER) offered to the app in VERIFY; without one the stored client
     * certificate (or the one FIND_CERT returned) is offered.
     */
    public synchronized void setServerCertificate(byte[] der) {
        mServerCertificate = der;
    }

    @Override
    public void run() {
        ServerSocket serverSocket;
        synchronized (this) {
            serverSocket = mServerSocket;
        }
        while (serverSocket != null && !serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                if (serve(socket.getInputStream(), socket.getOutputStream())) {
                    exitAfterAppExit(serverSocket);
                }
            } catch (IOException | RuntimeException e) {
                if (!serverSocket.isClosed()) {
                    log("connection failed: " + e);
                }
            }
        }
    }

    private void exitAfterAppExit(ServerSocket serverSocket) {
        synchronized (this) {
            if (mServerSocket != serverSocket) {
                return;
            }
        }
        stop();
        if (mRelaunchAfterExitMs >= 0) {
            Thread relaunch = new Thread(() -> {
                try {
                    Thread.sleep(mRelaunchAfterExitMs);
                    start();
                } catch (InterruptedException | IOException e) {
                    log("relaunch failed: " + e);
                }
            }, "bsec-standin-relaunch");
            relaunch.setDaemon(true);
            relaunch.start();
        }
    }

    /** Serves one request; true when it was APP_EXIT. */
    private boolean serve(InputStream in, OutputStream out) throws IOException {
        byte[] lengthBytes = new byte[4];
        DataInputStream dataIn = new DataInputStream(in);
        try {
            dataIn.readFully(lengthBytes);
        } catch (EOFException e) {
            return false; // a connection test: connect and close, nothing sent
        }
        int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 3 || length > 1 << 20) {
            log("bad request length " + length);
            return false;
        }
        byte[] body = new byte[length];
        dataIn.readFully(body);
        ByteBuffer request = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        byte command = request.get();
        ByteBuffer reply;
        if (request.getShort() != MAGIC) {
            reply = reply(command, INVAL_MAGIC, 0);
        } else {
            reply = handle(command, request);
        }
        out.write(reply.array());
        out.flush();
        return command == APP_EXIT && reply.get(5) == OK;
    }

    private synchronized ByteBuffer handle(byte command, ByteBuffer request) {
        switch (command) {
        case ATTACH:
            if (request.remaining() != 2) {
                return reply(command, INVAL_COMMAND, 0);
            }
            // The app's listener port, sent as a signed short
            mAppPort = request.getShort() & 0xFFFF;
            log("ATTACH, app port " + mAppPort);
            if (mAttached) {
                return reply(command, ALREADY, 0);
            }
            mAttached = true;
            return reply(command, OK, 0);
        case GET_INFO:
            ByteBuffer info = reply(command, OK, 2 + 2 * MAC_LEN + 2);
            info.put((byte) (mInitialized ? 1 : 0)).put((byte) (mSessionActive ? 1 : 0));
            info.put(mSessionActive ? mBssid : new byte[MAC_LEN]);
            info.put(mSessionActive ? mMac : new byte[MAC_LEN]);
            info.putShort(VERSION);
            return info;
        case APP_EXIT:
            log("APP_EXIT");
            return reply(command, OK, 0);
        case INIT:
        case DEINIT:
        case START_WPA:
        case STOP_WPA:
        case STORE_CLIENT_CERT:
            if (!mAttached) {
                return reply(command, NOT_ATTACHED, 0);
            }
            return reply(command, handleAttached(command, request), 0);
        default:
            log("unknown command " + command);
            return reply(command, INVAL_COMMAND, 0);
        }
    }

    private byte handleAttached(byte command, ByteBuffer request) {
        switch (command) {
        case INIT:
            if (mInitialized) {
                return ALREADY;
            }
            if (!mModuleAvailable) {
                return MODULE_NOT_AVAIL;
            }
            mInitialized = true;
            log("INIT");
            return OK;
        case DEINIT:
            if (!mInitialized) {
                return ALREADY;
            }
            endSession();
            mInitialized = false;
            log("DEINIT");
            return OK;
        case START_WPA:
            return startWpa(request);
        case STOP_WPA:
            if (!mSessionActive) {
                return ALREADY;
            }
            endSession();
            log("STOP_WPA");
            return OK;
        default: // STORE_CLIENT_CERT
            if (request.remaining() < 4 || request.getInt() != request.remaining()) {
                return INVAL_COMMAND;
            }
            if (!request.hasRemaining()) {
                mClientCertificate = null;
                log("client certificate cleared");
                return OK;
            }
            byte[] der = new byte[request.remaining()];
            request.get(der);
            try {
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            } catch (CertificateException e) {
                return BAD_CLIENT_CERTIFICATE;
            }
            mClientCertificate = der;
            log("client certificate stored, " + der.length + " bytes");
            return OK;
        }
    }

    private byte startWpa(ByteBuffer request) {
        if (!mInitialized) {
            return NOT_INITIALIZED;
        }
        if (mSessionActive) {
            return ALREADY;
        }
        if (request.remaining() != 2 * MAC_LEN + 4 + ALIAS_SIZE) {
            return INVAL_COMMAND;
        }
        byte[] bssid = new byte[MAC_LEN];
        byte[] mac = new byte[MAC_LEN];
        request.get(bssid).get(mac);
        if (request.getShort() != ETHER_TYPE_802_1X) {
            return INVAL_COMMAND;
        }
        byte eapPhase = request.get();
        byte cipher = request.get();
        if (eapPhase != EAP_PEAP && eapPhase != EAP_TLS) {
            return EAP_TYPE_NOT_SUPPORTED;
        }
        if (cipher != 0 && cipher != 1) {
            return NOT_SUPPORTED;
        }
        // The alias is zero-padded to its 256 bytes
        int aliasLength = 0;
        while (aliasLength < ALIAS_SIZE && request.get(request.position() + aliasLength) != 0) {
            aliasLength++;
        }
        mAlias = new String(request.array(), request.position(), aliasLength, StandardCharsets.UTF_8);
        mBssid = bssid;
        mMac = mac;
        mEapPhase = eapPhase;
        mCipher = cipher;
        mSessionActive = true;
        final int sessionId = ++mSessionId;
        log("START_WPA bssid " + AppCallbacks.mac(bssid) + " mac " + AppCallbacks.mac(mac) + " eap " + eapPhase
                + " cipher " + cipher + " alias '" + mAlias + "'");
        final AppCallbacks app = new AppCallbacks(mAppPort);
        final byte[] clientCertificate = mClientCertificate;
        final byte[] serverCertificate = mServerCertificate;
        final String alias = mAlias;
        mExchange.execute(() -> {
            boolean ready = app.authenticate(eapPhase == EAP_TLS, bssid, mac, alias, clientCertificate,
                    serverCertificate);
            synchronized (SupplicantStandIn.this) {
                if (!mSessionActive || mSessionId != sessionId) {
                    return; // stopped meanwhile
                }
            }
            // A failed authentication leaves the session open for the app to stop or restart
            app.notify(ready ? AppCallbacks.SESSION_READY : AppCallbacks.SESSION_TERMINATED, bssid);
        });
        return OK;
    }

    private void endSession() {
        if (!mSessionActive) {
            return;
        }
        mSessionActive = false;
        final byte[] bssid = mBssid;
        final AppCallbacks app = new AppCallbacks(mAppPort);
        mExchange.execute(() -> app.notify(AppCallbacks.SESSION_TERMINATED, bssid));
    }

    private synchronized void reset() {
        mAttached = false;
        mAppPort = 0;
        mInitialized = false;
        mSessionActive = false;
        mBssid = new byte[MAC_LEN];
        mMac = new byte[MAC_LEN];
        mAlias = null;
        mClientCertificate = null;
    }

    private static ByteBuffer reply(byte command, byte result, int dataSize) {
        ByteBuffer reply = ByteBuffer.allocate(4 + 2 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        reply.putInt(2 + dataSize).put((byte) (command + 1)).put(result);
        return reply;
    }

    static void log(String message) {
        System.out.println("[bsec stand-in] " + message);
    }
}
