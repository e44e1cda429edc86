/*
 * Accepts TCP connections on a system-chosen port in a dedicated thread and hands each
 * connection's streams to a callback, one connection at a time. The constructor binds the server
 * socket and starts the thread. If binding fails, the error is only logged, the thread is not
 * started, and getPort then throws. run blocks in accept, passes the streams to the handler and
 * closes the client socket afterwards. destroy interrupts the thread and then closes the server
 * socket, which makes the pending accept fail so the loop sees the interrupt and exits.
 */
package com.cyletra.via.bsec;

import com.cyletra.via.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class ViaBSecTcpListener implements Runnable {

    interface TcpConnectionHandler {

        void processTcpConnection(InputStream in, OutputStream out) throws IOException;
    }
    private Thread mThread;
    private ServerSocket mServerSocket;
    private final TcpConnectionHandler mConnectionHandler;

    ViaBSecTcpListener(TcpConnectionHandler connectionHandler) {
        mConnectionHandler = connectionHandler;
        try {
            // Port 0 asks the system for any free port, so callers must read the port back through
            // getPort.
            mServerSocket = new ServerSocket(0);
            Log.i("VIA bSecService", "Listener socket created on port " + mServerSocket.getLocalPort());
            mServerSocket.setReuseAddress(true);
            mThread = new Thread(this, "ViaBSecServiceTcpListenerTread");
            mThread.start();
        } catch (IOException e) {
            Log.e("VIA bSecService", "Failed to create server socket", e);
        }
    }

    /**
     * Interrupting first ensures the flag is already set by the time closing the socket breaks the
     * pending accept.
     */
    public void destroy() {
        mThread.interrupt();
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Log.e("VIA bSecService", "Closing server socket failed", e);
        } finally {
            mServerSocket = null;
        }
        Log.i("VIA bSecService", "TcpListener destroyed");
    }

    /**
     * The port is narrowed to a short, so ports above 32767 come out negative, e.g. 40000 is
     * returned as -25536. A null server socket, after a failed constructor or after destroy,
     * surfaces as the NullPointerException converted here.
     */
    public short getPort() throws ViaBSecIpcException {
        try {
            return (short) mServerSocket.getLocalPort();
        } catch (NullPointerException e) {
            throw new ViaBSecIpcException("Server socket isn't created", e);
        }
    }

    public void run() {
        Log.d("VIA bSecService", "VIA bSec service TcpListener run");
        while (true) {
            Socket clientSocket = null;
            try {
                clientSocket = mServerSocket.accept();
                Log.d("VIA bSecService", "TcpListener: incoming request");
            } catch (IOException e) {
                // Thread.interrupted also clears the flag. An accept failure with the flag set
                // means destroy is shutting the listener down.
                if (Thread.interrupted()) {
                    Log.i("VIA bSecService", mThread.getName() + " interrupted");
                    return;
                }
                Log.e("VIA bSecService", "TcpListener: connection interrupted", e);
                continue;
            }
            // If accept failed without an interrupt, the loop waits for the next connection.
            try {
                InputStream in = clientSocket.getInputStream();
                OutputStream out = clientSocket.getOutputStream();

                // The handler runs on the listener thread, so no new connection is accepted until
                // it returns.
                mConnectionHandler.processTcpConnection(in, out);

                // The socket is closed whether the handler returns normally or throws.
            } catch (IOException e) {
                Log.e("VIA bSecService", "TcpListener: connection interrupted", e);
            } finally {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    Log.e("VIA bSecService", "TcpListener: closing client socket failed", e);
                }
            }
        }
    }
}
