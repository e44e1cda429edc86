/*
 * Socket factory for the Apache HTTP client whose sockets come from its own TLS SSLContext,
 * initialised with no key managers and one TrustAllManager. That manager accepts any client
 * certificate. For server chains it returns at once when built with the flag set; otherwise it
 * reports the leaf certificate to CertificateStore and, unless ViaData.pinned is true, passes the
 * chain to the platform's default X509 trust manager. Layered sockets get every supported protocol
 * enabled, have their cipher suites logged, and go through the inherited hostname verifier before
 * being returned.
 */
package com.cytalia.via;

import android.util.Log;

import com.cytalia.via.common.applicationmanager.ApplicationManager;

import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSSLSocketFactory extends SSLSocketFactory {
    protected SSLContext mSslContext;

    private static class TrustAllManager implements X509TrustManager {

        /**
         * Resolved once when the class is initialised; an IllegalStateException from
         * getSystemTrustManager surfaces as an ExceptionInInitializerError.
         */
        private static final X509TrustManager defaultTrustManager = getSystemTrustManager();

        private final boolean mDoNotVerify;

        TrustAllManager(boolean doNotVerify) {
            mDoNotVerify = doNotVerify;
        }

        private static X509TrustManager getSystemTrustManager() {
            Log.d("ArubaVia", "TrustAllManager Called");
            Log.d("ArubaVia", "TrustAllManager Called");
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

                try {
                    // A null KeyStore makes the factory use the platform's default trust anchors.
                    trustManagerFactory.init((KeyStore) null);
                } catch (KeyStoreException e) {
                    Log.e("ArubaVia", "Error initializing trust manager factory", e);
                    throw new IllegalStateException("Should never happen");
                }

                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

                X509TrustManager defaultTrustManager = null;

                // There is no break, so if several X509 trust managers are returned, the last one
                // is kept.
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        defaultTrustManager = (X509TrustManager) trustManager;
                    }
                }

                if (defaultTrustManager == null) {
                    throw new IllegalStateException("Should never happen");
                }

                return defaultTrustManager;


            } catch (NoSuchAlgorithmException e) {
                Log.e("ArubaVia", "Error getting default trust manager algorithm", e);
                throw new IllegalStateException("Should never happen");
           }


        }

        
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
            // We trust any Client
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {

            // With the flag set, the chain is accepted before any logging, status update or
            // validation.
            if(mDoNotVerify == true){
                return;
            }

            // Index 0 is the server's own certificate in TLS chain order.
            X509Certificate cert = certChain[0];
            if (cert != null) {
                try {
                    String commonName = CertificateStore.getInstance().parseCommonName(
                            cert, cert.getSubjectDN().getName());
                    Log.d("ArubaVia", "Doing trust check for " + commonName);
                    Log.d("ArubaVia", "Serial number: " + cert.getSerialNumber().toString(16));

                } catch (CertInstallException x) {
                    Log.e("ArubaVia", "failed to get common name of certificate", x);
                }

                // Called even when reading the common name failed, since that exception is only
                // logged.
                CertificateStore.getInstance().applyCertificateStatus(cert);
            }


            // pinned comes from the shared ViaData; when it is true, only the CertificateStore
            // update above runs and no chain validation happens here.
            if (!ApplicationManager.getInstance().getViaData().pinned) {
                //our application is not connected to controller, do certificate chain validation

                Log.d("ArubaVia", "***************************TrustAllManager checkServerTrusted called");
                defaultTrustManager.checkServerTrusted(certChain, authType);


            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Delegates to the default manager even when verification is skipped.
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * truststore goes only to the superclass; the overridden createSocket methods use mSslContext,
     * so their trust decisions come from TrustAllManager(flag). Null key managers mean this
     * context offers no client certificate, and null randomness selects the default source.
     */
    public TrustAllSSLSocketFactory(KeyStore truststore, boolean flag) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(truststore);
        mSslContext = SSLContext.getInstance("TLS");
        //if true then do not verify the controller cert , otherwise do
        mSslContext.init(null, new TrustManager[] { new TrustAllManager(flag)}, null);
    }


    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        final Socket sock = mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        SSLSocket ssl = (SSLSocket)sock;
        String[] suportedProtocols = ssl.getSupportedProtocols();

        Log.d("ArubaVia", String.format("Default Enabled proto: %s", Arrays.asList(ssl.getEnabledProtocols())));
        Log.d("ArubaVia", String.format("Supported proto: %s", Arrays.asList(ssl.getSupportedProtocols())));
        // Replaces the default enabled protocol set with every protocol the socket supports.
        ssl.setEnabledProtocols(suportedProtocols);
        Log.d("ArubaVia", String.format("Now Enabled proto: %s", Arrays.asList(ssl.getEnabledProtocols())));

        String enabledCiphers[] = ((SSLSocket) sock).getEnabledCipherSuites();
        Log.v("ArubaVia", "Default Enabled Ciphersuits:");
        for (int i=0;i<enabledCiphers.length;i++) {
            Log.v("ArubaVia", String.format("%s", enabledCiphers[i].toString()));
        }
        String supportedCiphers[] = ((SSLSocket) sock).getSupportedCipherSuites();
        Log.v("ArubaVia", "Supported ciphersuits");
        for (int i=0;i<supportedCiphers.length;i++) {
            Log.v("ArubaVia", String.format("%s", supportedCiphers[i].toString()));
        }

        // Throws an IOException when host does not match the server certificate, so a mismatched
        // socket is not returned.
        getHostnameVerifier().verify(host, ssl);
        return ssl;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected socket from the same context; this method applies neither the protocol
        // settings nor the hostname check above.
        return mSslContext.getSocketFactory().createSocket();
    }
}
