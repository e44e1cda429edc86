/*
 * Accepts TCP connections on an OS-chosen port in a background thread and hands each one to a
 * TcpConnectionHandler. The constructor binds the server socket and starts the thread. If binding
 * fails, no thread starts and getPort throws. Connections are handled one at a time on the
 * listener thread, so a slow handler delays the next accept. destroy interrupts the thread and
 * closes the socket, which unblocks accept and ends run.
 */
package com.cytalia.via.bsec;

import com.cytalia.via.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class ViaBSecTcpListener implements Runnable {
    private static final String LOG_TAG = "VIA bSecService";

    private final TcpConnectionHandler mConnectionHandler;
    private ServerSocket mServerSocket;
    private Thread mThread;

    /**
     * Port 0 asks the OS for any free port; callers learn it afterwards through getPort.
     */
    ViaBSecTcpListener(TcpConnectionHandler connectionHandler) {
        mConnectionHandler = connectionHandler;

        try {
            // Listen on ephemeral port
            mServerSocket = new ServerSocket(0);
            Log.i(LOG_TAG, "Listener socket created on port " + mServerSocket.getLocalPort());
            mServerSocket.setReuseAddress(true);

            mThread = new Thread(this, "ViaBSecServiceTcpListenerTread");
            mThread.start();
        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to create server socket", ex);
        }
    }

    /**
     * A repeated call finds mServerSocket already null, skips the close and only logs again.
     */
    public void destroy() {
        if (mThread != null)
            mThread.interrupt();
        try {
            if (mServerSocket != null)
                mServerSocket.close();
        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "Closing server socket failed", ex);
        }
        finally {
            mServerSocket = null;
        }
        Log.i(LOG_TAG, "TcpListener destroyed");
    }

    /**
     * Ports above 32767 come back negative after the cast. For example, 40000 returns -25536,
     * which reads back as 40000 when masked with 0xFFFF.
     */
    public short getPort() throws ViaBSecIpcException {
        if (mServerSocket == null)
            throw new ViaBSecIpcException("Server socket isn't created");

        return (short) mServerSocket.getLocalPort();
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "VIA bSec service TcpListener run");
        // Kept in a local variable because destroy sets mServerSocket to null while this loop may
        // still be using the socket.
        final ServerSocket serverSocket = mServerSocket;

        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                Log.d(LOG_TAG, "TcpListener: incoming request");
            }
            catch (IOException ex) {
                // An interrupt or a closed server socket ends the loop. Any other accept failure
                // is logged and accepting continues.
                if (Thread.interrupted() || serverSocket.isClosed()) {
                    Log.i(LOG_TAG, mThread.getName() + " interrupted");
                    break;
                }
                Log.e(LOG_TAG, "TcpListener: connection interrupted", ex);
            }

            if (socket != null) {
                // try-with-resources closes the socket after the handler returns or throws, so
                // each connection is closed before the next accept.
                try (Socket s = socket)
                {
                    mConnectionHandler.processTcpConnection(socket.getInputStream(), socket.getOutputStream());
                }
                catch (IOException ex) {
                    Log.e(LOG_TAG, "TcpListener: connection interrupted", ex);
                }
            }
        }
    }

    interface TcpConnectionHandler {
        void processTcpConnection(InputStream is, OutputStream os) throws IOException;
    }
}
