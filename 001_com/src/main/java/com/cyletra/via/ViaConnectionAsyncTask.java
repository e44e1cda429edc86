/*
 * Base for background tasks that talk to a server; it builds Apache HttpClient instances, TLS
 * socket factories and hostname verifiers. createHttpClient registers plain http on port 80 and
 * https on port 443 through getSSLSocketFactory. By default that returns a
 * TrustAllSSLSocketFactory with the allow-all hostname verifier, falling back to the library
 * default if building it fails. For client certificates, getClientAuthSSLSockFactory combines
 * KeyChainKeyManager and TrustAllManager. TrustAllManager's server check stores the certificate
 * common name in the shared ConnectionState and skips the system check when the pinned flag is
 * set. The HttpsURLConnection hostname verifier reads that same shared state.
 */
package com.cyletra.via;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import cert.AppErrorException;
import cert.CertificateStore;

import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.vpn.VpnState;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ViaConnectionAsyncTask<Params, Result> extends ViaAsyncTask<Params, Result> {
    /**
     * Both timeouts are 120,000 ms, or two minutes.
     */
    protected static final int DEFAULT_CONNECTION_TIMEOUT = 120 * 1000;
    protected static final int DEFAULT_SOCKET_TIMEOUT = 120 * 1000;
    protected static final String HTTP = "http";
    protected static final String HTTPS = "https";
    protected static final int HTTPS_PORT = 443;
    protected static final int HTTP_PORT = 80;

    /**
     * Accepts status 200, and also 401 when isForceAuth is set. For example, a 401 returns the
     * entity with isForceAuth true and throws "Error response from server (401)" with it false.
     * Only a missing entity or a content length of exactly 0 counts as empty. An unknown length of
     * -1 passes.
     */
    protected HttpEntity checkHttpResponse(HttpResponse response, boolean isForceAuth, boolean shouldReceiveValidContent) {
        try {
            int status = response.getStatusLine().getStatusCode();
            Log.i("ArubaVia", String.format("Response status code: %d", status));
            if (status != HttpStatus.SC_OK && (!isForceAuth || status != HttpStatus.SC_UNAUTHORIZED)) {
                throw new ConnectionException(String.format("Error response from server (%d)", status));
            }

            HttpEntity entity = response.getEntity();
            if (shouldReceiveValidContent && (entity == null || entity.getContentLength() == 0)) {
                throw new ConnectionException("Response from server is empty");
            }

            return entity;
        } catch (Throwable e) {
            // Rethrows the caught exception unchanged, so a ConnectionException reaches the caller
            // as itself even though this method declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    protected DefaultHttpClient createHttpClient() {
        return createHttpClient(getDefaultHttpParams());
    }

    protected DefaultHttpClient createHttpClient(HttpParams httpParams) {
        // Each client gets its own scheme registry. The ports here are literals that match
        // HTTP_PORT and HTTPS_PORT.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", getSSLSocketFactory(), 443));

        // A thread-safe connection manager lets the returned client be used from several threads.
        ThreadSafeClientConnManager clientConnManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(clientConnManager, httpParams);
        return client;
    }

    protected SSLSocketFactory createDefaultSSLSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    protected SSLSocketFactory createTrustAllSSLSocketFactory(boolean doNotVerifyTrust) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore; a KeyStore must be loaded before it
            // can be used.
            trustStore.load(null, null);

            SSLSocketFactory sslSocketFactory = new TrustAllSSLSocketFactory(trustStore, doNotVerifyTrust);
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            return sslSocketFactory;

        } catch (Exception e) {
            Log.e("ArubaVia", "Cannot create trust all SSL socket factory", e);
        }

        // Reached only when building the custom factory threw.
        return createDefaultSSLSocketFactory();
    }

    protected KeyChainKeyManager getClientAuthKeyManager(String alias) {
        try {
            // Returns null when the alias cannot be resolved, and that null then ends up in the
            // KeyManager array of getClientAuthSSLSockFactory.
            return KeyChainKeyManager.fromAlias(getContext(), alias);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected javax.net.ssl.SSLSocketFactory getClientAuthSSLSockFactory(String alias) {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            KeyManager[] keyManagers = new KeyManager[] { getClientAuthKeyManager(alias) };
            TrustManager[] tm = new TrustManager[] { new TrustAllManager() };
            // A KeyManagementException makes the method return null, so callers must handle a null
            // factory.
            sslContext.init(keyManagers, tm, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (KeyManagementException e) {
            return null;
        }
        return sslContext.getSocketFactory();
    }

    /**
     * A KeyManager bound to one alias chosen in advance. It serves the same certificate chain and
     * private key whatever is asked. Only the client-side methods are supported, and the
     * server-side ones throw UnsupportedOperationException.
     */
    public static class KeyChainKeyManager extends X509ExtendedKeyManager {

        private final String mClientAlias;
        private final X509Certificate[] mCertificateChain;
        private final PrivateKey mPrivateKey;

        private KeyChainKeyManager(String alias, X509Certificate[] certificateChain, PrivateKey privateKey) {
            mClientAlias = alias;
            mCertificateChain = certificateChain;
            mPrivateKey = privateKey;
        }

        /**
         * KeyChain lookups block, so this belongs in background work. Any lookup failure, or a
         * null chain or key, becomes a CertificateException.
         */
        public static KeyChainKeyManager fromAlias(Context context, String alias) throws CertificateException {
            if (alias == null) {
                Log.e("ArubaVia", "null is supplied for alias");
                throw new CertificateException("Can't access certificate for null alias");
            }

            Log.i("ArubaVia", "getting key chain manager for alias" + alias );

            X509Certificate[] certificateChain;
            PrivateKey privateKey;
            try {
                certificateChain = KeyChain.getCertificateChain(context, alias);
            }
            catch (KeyChainException | InterruptedException e) {
                throw new CertificateException("Can't access certificate chain from keystore");
            }
            try {
                privateKey = KeyChain.getPrivateKey(context, alias);
            }
            catch (KeyChainException | InterruptedException e) {
                throw new CertificateException("Can't access certificate from keystore");
            }

            if (certificateChain == null || privateKey == null) {
                throw new CertificateException("Can't access certificate from keystore");
            }

            CertificateStore store = CertificateStore.getInstance();
            List<X509Certificate> finalCerts = new ArrayList<>();
            //Dont add self signed certificates to the list of client certificates sent to server
            //Root CA is self signed certificate.
            for(int i=0; i < certificateChain.length; ++i)
            {
                if(!store.isSelfSigned(certificateChain[i]))
                {
                    finalCerts.add(certificateChain[i]);
                }
            }

            return new KeyChainKeyManager(alias, finalCerts.toArray(new X509Certificate[0]), privateKey);
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            Log.i("ArubaVia", "chooseClientAlias called" );
            return mClientAlias;
        }

        @Override
        public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            // Only client authentication is supported.
            Log.i("ArubaVia", "chooseServerAlias called" );
            throw new UnsupportedOperationException();
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            Log.i("ArubaVia", "getCertificateChain called" );
            return mCertificateChain;
        }

        @Override
        public final String[] getClientAliases(String keyType, Principal[] issuers) {
            Log.i("ArubaVia", "getClientAliases called" );
            throw new UnsupportedOperationException();
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            Log.i("ArubaVia", "getPrivateKey called" );
            return mPrivateKey;
        }

        @Override
        public final String[] getServerAliases(String keyType, Principal[] issuers) {
            Log.i("ArubaVia", "getServerAliases called" );
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A plain TCP connect to port 443 with a 3 second timeout. Any exception, including a failed
     * name lookup or a timeout, yields false.
     */
    protected boolean hostIsReachable(String host) {
        boolean result = false;
        try {
            InetSocketAddress sockaddr = new InetSocketAddress(host, HTTPS_PORT);
            Socket sock = new Socket();

            int timeoutMs = 3 * 1000;   // 3 second timeout
            sock.connect(sockaddr, timeoutMs);
            result = true;
            sock.close();
        } catch (Exception e) {
            Log.i("ArubaVia", " socket connect to inner IP failed with exception:" + e.getMessage());
        }
        return result;
    }

    protected HttpParams getDefaultHttpParams() {
        final BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);

        return httpParams;
    }

    /**
     * Subclasses may override this to change the factory used for https in createHttpClient.
     */
    protected SSLSocketFactory getSSLSocketFactory() {
        return createTrustAllSSLSocketFactory(true);
    }

    public void setURLConnectionHostNameVerifier(HttpsURLConnection urlConnection){
        ConnectionState data = ViaApplication.getInstance().getViaData();
        // tokenValue is captured once, when the verifier is installed. pinned and sessionCookie
        // are read live, each time verify runs.
        final String allowedHostname = data.tokenValue;
        final ConnectionState viaData = data;
        urlConnection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // While not connected, the hostname must equal sessionCookie, the common name
                // recorded during the trust check, unless pinned is set. A match with tokenValue
                // then accepts it outright, and any other name goes to the default verifier. While
                // connected, a tokenValue match is accepted and anything else goes to the default
                // verifier.
                if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) {
                    if (!(viaData.pinned || viaData.sessionCookie.equals(hostname) ))
                        return false;
                    if (allowedHostname.isEmpty() || !hostname.equals(allowedHostname))
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

                    return true;
                }
                return (!allowedHostname.isEmpty() && hostname.equals(allowedHostname))
                        || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
    }

    /**
     * Turns an unreachable host into a ConnectionException, so that doInBackground routes it to
     * onError.
     */
    protected void testConnect(String host) throws ConnectionException {
        if (!hostIsReachable(host)) {
            throw new ConnectionException(String.format("%s not connectable", host));
        } else {
            Log.i("ArubaVia", String.format("%s is connectable", host));
        }
    }

    protected ViaConnectionAsyncTask(Context context) {
        super(context);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class TrustAllManager implements X509TrustManager {

        /**
         * Resolved once, when the class is initialised; a failure there surfaces as an
         * IllegalStateException.
         */
        private static final X509TrustManager defaultTrustManager = getSystemTrustManager();
        protected boolean mDoNotVerifyTrust = false;

        private static X509TrustManager getSystemTrustManager() {
            X509TrustManager trustManager = null;
            Log.d("ArubaVia", "TrustAllManager Called");
            Log.d("ArubaVia", "TrustAllManager Called");
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // If several X509TrustManagers are returned, the last one found is kept.
                for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException ne) {
                throw new IllegalStateException("Should never happen");
            } catch (KeyStoreException se) {
                throw new IllegalStateException("Should never happen");
            }

            if (trustManager == null) throw new IllegalStateException(
                    "Should never happen");
            return trustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Log.d("ArubaVia", "***************************TrustAllManager checkClientTrusted called");
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            // chain[0] is the server's own certificate, which comes first in the chain presented
            // during the handshake.
            X509Certificate cert = chain[0];
            ConnectionState viaData = ApplicationManager.getInstance().getViaData();
            if (cert != null){
                try {
                    // Get the common name from the certificate and keep it globally
                    viaData.sessionCookie = CertificateStore.getInstance()
                            .extractCommonName(chain[0], chain[0].getSubjectDN().getName());
                    Log.d("ArubaVia", "Doing trust check for " + viaData.sessionCookie);
                    Log.d("ArubaVia", "Serial number: " + cert.getSerialNumber().toString(16));
                } catch (AppErrorException e) {
                    Log.e("ArubaVia", "failed to get common name of certificate", e);
                }

                CertificateStore.getInstance().updateVpnState(cert);
            }
            // if the cert is pinned, no need to check trust
            if (viaData.pinned)
                return;
            Log.d("ArubaVia", "***************************TrustAllManager checkServerTrusted called");
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
