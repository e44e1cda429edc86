/*
 * Base for background tasks that talk to the server over HTTP(S), gathering the connection
 * plumbing they share. It builds TLS socket factories: one presents a client certificate and chain
 * from an Android KeyChain alias through KeyChainKeyManager and checks the server with
 * TrustAllManager, while others feed the Apache HttpClient built by createHttpClient with
 * two-minute timeouts. During a handshake TrustAllManager writes the server certificate's common
 * name into ViaData. The hostname verifier installed by setURLConnectionHostNameVerifier then
 * checks the requested host against ViaData's serverCommonName, pinned flag and allowedHost.
 * Further helpers probe reachability on port 443, check a response's status and body, and read the
 * session cookie.
 */
package com.cytalia.via;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;

import app.vpn.core.CertInstallException;
import app.vpn.core.CertificateStore;

import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.vpn.VpnState;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
import org.apache.http.StatusLine;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Adds only connection helpers and constants to ViaAsyncTask; it declares no instance fields of
 * its own.
 */
public abstract class ViaConnectionAsyncTask<Params, Result> extends ViaAsyncTask<Params, Result>
{
    protected static final String HTTP = "http";
    protected static final String HTTPS = "https";
    /**
     * Both timeouts are in milliseconds, so 120000 is two minutes; getDefaultHttpParams applies
     * them to connecting and to waiting for data.
     */
    protected static final int DEFAULT_CONNECTION_TIMEOUT = 120000;
    protected static final int DEFAULT_SOCKET_TIMEOUT = 120000;
    protected static final int HTTP_PORT = 80;
    protected static final int HTTPS_PORT = 443;

    protected ViaConnectionAsyncTask(Context context)
    {
        super(context);
    }

    /**
     * Builds a TLS context that presents the certificate for alias and checks the server with
     * TrustAllManager. Returns null when TLS is unavailable or init fails. If the alias lookup
     * fails, getClientAuthKeyManager yields null and the key-manager array then holds that null.
     */
    protected javax.net.ssl.SSLSocketFactory getClientAuthSSLSockFactory(String alias)
    {
        try
        {
            SSLContext sc = SSLContext.getInstance("TLS");
            KeyManager[] kmf = new KeyManager[] { getClientAuthKeyManager(alias) };
            TrustManager[] tmf = new TrustManager[] { new TrustAllManager() };
            sc.init(kmf, tmf, new SecureRandom()); // init
            return sc.getSocketFactory();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (KeyManagementException e)
        {
            Log.e("ArubaVia","Key management exception in SSL context initialization",e);
            return null;
        }
    }

    /**
     * Wraps fromAlias, logging a CertificateException and turning it into null, so callers must
     * handle a null manager.
     */
    protected KeyChainKeyManager getClientAuthKeyManager(String alias)
    {
        try
        {
            return KeyChainKeyManager.fromAlias(getContext(), alias);
        }
        catch(CertificateException e)
        {
            Log.e("ArubaVia","Certificate exception when creating KeyChainKeyManager",e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Key manager bound to one KeyChain alias. It loads the chain and private key once in
     * fromAlias, then answers every client-side request with them. The server-side methods throw
     * UnsupportedOperationException, so it serves only the client side of a handshake.
     */
    public static class KeyChainKeyManager extends X509ExtendedKeyManager {

        private final String mClientAlias;
        private final X509Certificate[] mCertificateChain;
        private final PrivateKey mPrivateKey;


        private KeyChainKeyManager(String mClientAlias, X509Certificate[] mCertificateChain, PrivateKey mPrivateKey)
        {
            this.mClientAlias = mClientAlias;
            this.mCertificateChain = mCertificateChain;
            this.mPrivateKey = mPrivateKey;
        }
        /**
         * Throws CertificateException for a null alias, for KeyChain errors or interruption, and
         * when either the chain or the key comes back null. The KeyChain calls can block, so this
         * must not run on the main thread.
         */
        static public KeyChainKeyManager fromAlias(Context context, String alias) throws CertificateException
        {
            if (alias == null)
            {
                Log.e("ArubaVia","null is supplied for alias");
                throw new CertificateException("Can't access certificate for null alias");
            }

            Log.i("ArubaVia","getting key chain manager for alias" + alias);
            final X509Certificate[] certificateChain;
            final PrivateKey privateKey;

            try
            {
                certificateChain = KeyChain.getCertificateChain(context, alias);
            }
            catch (KeyChainException | InterruptedException e)
            {
                throw new CertificateException("Can't access certificate chain from keystore");
            }

            try
            {
                privateKey = KeyChain.getPrivateKey(context, alias);
            }
            catch (KeyChainException | InterruptedException e)
            {
                throw new CertificateException("Can't access certificate from keystore");
            }

            if (certificateChain == null || privateKey == null)
            {
                throw new CertificateException("Can't access certificate from keystore");
            }

            // Keep the client's own certificate and the chain's certificates that are not self-signed
            CertificateStore certStore = CertificateStore.getInstance();
            // Example: the chain [leaf, intermediate, self-signed root] keeps leaf and
            // intermediate, so j ends at 2. The leaf at index 0 is kept even if it is itself
            // self-signed.
            X509Certificate[] caCerts = new X509Certificate[certificateChain.length];
            int j = 0;
            for(int i=0; i<certificateChain.length; i++)
            {
                if(i == 0 || !certStore.isSelfSigned(certificateChain[i]))
                {
                    caCerts[j] = certificateChain[i];
                    j++;
                }
            }


            // Arrays.copyOf trims the unused tail slots, so the stored chain holds no nulls; for
            // the example above its length is 2.
            return new KeyChainKeyManager(alias, Arrays.copyOf(caCerts, j), privateKey);
        }

        /**
         * Returns the fixed alias whatever key types or issuers the server asks for.
         * getCertificateChain and getPrivateKey likewise ignore their alias argument and return
         * the stored values.
         */
        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
        {
            Log.i("ArubaVia","chooseClientAlias called");
            return mClientAlias;
        }

        @Override
        public final String chooseServerAlias(String s, Principal[] principals, Socket socket)
        {
            Log.i("ArubaVia","chooseServerAlias called");
            throw new UnsupportedOperationException();
        }

        @Override
        public X509Certificate[] getCertificateChain(String s)
        {
            Log.i("ArubaVia","getCertificateChain called");

            return mCertificateChain;
        }

        @Override
        public final String[] getClientAliases(String s, Principal[] principals)
        {
            Log.i("ArubaVia","getClientAliases called");
            throw new UnsupportedOperationException();
        }

        @Override
        public PrivateKey getPrivateKey(String s)
        {
            Log.i("ArubaVia","getPrivateKey called");
            return mPrivateKey;
        }

        @Override
        public final String[] getServerAliases(String s, Principal[] principals)
        {
            Log.i("ArubaVia","getServerAliases called");
            throw new UnsupportedOperationException();
        }
    }

    /** The first cookie of the login session, or null when there is none. */
    protected static HttpCookie sessionCookie()
    {
        CookieManager cookies = ViaApplication.getInstance().getViaData().cookieManager;
        if (cookies == null || cookies.getCookieStore().getCookies().isEmpty())
        {
            return null;
        }
        return cookies.getCookieStore().getCookies().get(0);
    }

    /**
     * Sends the request and opens the response body. The status is not checked here: an error
     * status surfaces as an IOException from getInputStream. Either failure disconnects.
     */
    protected static InputStream openResponseBody(HttpURLConnection connection) throws IOException
    {
        try
        {
            connection.getResponseCode();
            return connection.getInputStream();
        }
        catch (IOException e)
        {
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Fallback used when the trust-all factory cannot be built: the HttpClient library's default
     * SSL socket factory.
     */
    protected SSLSocketFactory createDefaultSSLSocketFactory()
    {
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Factory registered for the https scheme in createHttpClient; a subclass can override it to
     * change TLS handling for every client it creates.
     */
    protected SSLSocketFactory getSSLSocketFactory()
    {
        return createTrustAllSSLSocketFactory(true);
    }

    /**
     * Builds TrustAllSSLSocketFactory over a fresh KeyStore; load(null, null) initializes it
     * empty, and without that call the KeyStore cannot be used. With acceptAllSSLCerts true any
     * hostname is accepted; with false the factory keeps its own verifier. Any exception during
     * setup falls back to createDefaultSSLSocketFactory.
     */
    protected SSLSocketFactory createTrustAllSSLSocketFactory(boolean acceptAllSSLCerts)
    {
        try
        {
            KeyStore trustStor = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStor.load(null, null);

            SSLSocketFactory socketFactory = new TrustAllSSLSocketFactory(trustStor, acceptAllSSLCerts);
            if (acceptAllSSLCerts)
            {
                socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            }
            return socketFactory;
        }
        catch (Exception e)
        {
            Log.e("ArubaVia","Cannot create trust all SSL socket factory",e);
            return createDefaultSSLSocketFactory();
        }
    }

    protected HttpParams getDefaultHttpParams()
    {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);

        return httpParams;
    }

    protected DefaultHttpClient createHttpClient()
    {
        return createHttpClient(getDefaultHttpParams());
    }

    /**
     * Registers plain HTTP on port 80 and HTTPS on 443 using getSSLSocketFactory. The thread-safe
     * connection manager lets one client serve requests from several threads.
     */
    protected DefaultHttpClient createHttpClient(HttpParams httpParams)
    {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(HTTP, PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        schemeRegistry.register(new Scheme(HTTPS, getSSLSocketFactory(), HTTPS_PORT));

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        return new DefaultHttpClient(connectionManager, httpParams);
    }

    /**
     * Throws ConnectionException naming the location when hostIsReachable reports false; on
     * success it only logs.
     */
    protected void testConnect(String location) throws ConnectionException
    {
        if (!hostIsReachable(location))
        {
            throw new ConnectionException(String.format("%s not connectable", location));
        }
        else
        {
            Log.i("ArubaVia", String.format("%s is connectable",location));
        }
    }

    /**
     * Probes by opening a TCP connection to port 443 with a 3-second connect timeout, then closes
     * it; no TLS or HTTP exchange takes place. An unresolvable name or a refused or timed-out
     * connect returns false. If connect succeeded but close threw, connected is already true, so
     * the catch still reports the host as reachable.
     */
    protected boolean hostIsReachable(String hostname)
    {
        boolean connected = false;
        try
        {
            SocketAddress sockaddr = new InetSocketAddress(hostname, HTTPS_PORT);
            Socket sock = new Socket();
            int timeoutMs = 3000;
            try
            {
                sock.connect(sockaddr, timeoutMs);
                connected = true;
            }
            finally
            {
                sock.close();
            }

            return true;
        }
        catch(Exception ex)
        {
            Log.i("ArubaVia", " socket connect to inner IP failed with exception:" + ex.getMessage());
            return connected;
        }
    }

    /**
     * Accepts status 200, and also 401 when acceptUnauthorized is set. For example, 401 with
     * acceptUnauthorized false throws ConnectionException, and so does any 404. With
     * requireResponseBody, a missing entity or a content length of exactly 0 throws, while an
     * unknown length of -1 passes. The returned entity may be null when no body is required.
     */
    protected HttpEntity checkHttpResponse(HttpResponse httpResponse, boolean acceptUnauthorized, boolean requireResponseBody) 
    {
        StatusLine statusLine = httpResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();

        Log.i("ArubaVia", String.format("Response status code: %d", statusCode));

        if(statusCode != HttpStatus.SC_OK && !(acceptUnauthorized && statusCode == HttpStatus.SC_UNAUTHORIZED))
        {
            // sneakyThrow raises the checked ConnectionException although this method declares
            // none. The outer throw only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(new ConnectionException(String.format("Error response from server (%d)", statusCode)));
        }

        HttpEntity httpEntity = httpResponse.getEntity();

        if(requireResponseBody && (httpEntity == null || httpEntity.getContentLength() == 0))
        {
            throw sneakyThrow(new ConnectionException("Response from server is empty"));
        }

        return httpEntity;
    }
    /*
     * Configure HttpURLConnection with a host name verifier
     * @param connection the HttpsURLConnection to configure
     */
    public void setURLConnectionHostNameVerifier(HttpsURLConnection connection)
    {
        // allowedHost is read once, when the verifier is installed. pinned and serverCommonName
        // are read from viaData on each verify call, so values written during the handshake are
        // seen.
        final ViaData viaData = ViaApplication.getInstance().getViaData();
        final String allowedHost = viaData.allowedHost;

        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {

                //Check the VPN state, If connected skip the certificate common name check below
                if(UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED)
                {
                    // With the VPN connected, the host passes if it equals a non-empty allowedHost
                    // or the platform's default verifier accepts it for this session.
                    return (!allowedHost.isEmpty() && hostname.equals(allowedHost)) ||
                            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }

                //Verify the name against the server certificate
                if (!(viaData.pinned || viaData.serverCommonName.equals(hostname)))
                {
                    // Outside the VPN the host must first match the common name recorded from the
                    // server certificate, unless pinned is set. For example, serverCommonName
                    // "a.example" with hostname "b.example" and pinned false is rejected here,
                    // before the other checks run.
                    return false;
                }

                // After the common-name test, the same allowedHost-or-default-verifier test as in
                // the VPN branch decides.
                if ((!allowedHost.isEmpty() && hostname.equals(allowedHost)) ||
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                {
                    return true;
                }

                return false;
            }
        });
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // unchanged. At call sites T is inferred as RuntimeException, so no throws clause is
        // needed.
        throw (T) thrown;
    }

    //TrustManager which records the server certificate and skips the system trust check when the flag is set.
    private static class TrustAllManager implements X509TrustManager
    {
        /**
         * Built once, when the class is first used, from the platform's default trust store. Every
         * instance delegates client checks and accepted issuers to it.
         */
        private static final X509TrustManager defaultTrustManager = getSystemTrustManager();

        protected boolean mDoNotVerifyTrust = false;

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
        {
            Log.d("ArubaVia","***************************TrustAllManager checkClientTrusted called");
            defaultTrustManager.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException
        {
            // Only the first certificate in the array, the server's own, is inspected for its
            // common name and status.
            X509Certificate x509Certificate = x509Certificates[0];

            ViaData viaData = ApplicationManager.getInstance().getViaData();
            if (x509Certificate != null)
            {
                try
                {
                    // serverCommonName is the field the hostname verifier compares outside the
                    // VPN. If parsing fails, the previous value stays in place.
                    viaData.serverCommonName = CertificateStore.getInstance().parseCommonName(x509Certificate, x509Certificate.getSubjectDN().getName());
                    Log.d("ArubaVia","Doing trust check for "+viaData.serverCommonName);
                    Log.d("ArubaVia","Serial number: "+ x509Certificate.getSerialNumber().toString(16));
                }
                catch (CertInstallException e)
                {
                    Log.e("ArubaVia","failed to get common name of certificate",e);
                }

                // Hands the certificate to CertificateStore before any trust decision, so this
                // runs even when the system check below rejects the chain.
                CertificateStore.getInstance().applyCertificateStatus(x509Certificate);
            }


            if(viaData.pinned)
            {
                return;
            }

            Log.d("ArubaVia","***************************TrustAllManager checkServerTrusted called");
            // Throws CertificateException when the chain does not lead to a system-trusted CA,
            // which aborts the handshake.
            defaultTrustManager.checkServerTrusted(x509Certificates, s);
        }

        /**
         * Initializing the factory with a null KeyStore selects the platform's default CA set. The
         * loop keeps the last X509TrustManager it finds, and finding none ends in an
         * IllegalStateException.
         */
        private static X509TrustManager getSystemTrustManager()
        {
            Log.d("ArubaVia","TrustAllManager Called");
            Log.d("ArubaVia","TrustAllManager Called");
            X509TrustManager defaultTrustManager = null;
            TrustManagerFactory tmf = null;
            try
            {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            }
            catch (NoSuchAlgorithmException e)
            {
                Log.e("ArubaVia","No such algorithm exception in trust manager factory",e);
                throw new IllegalStateException("Should never happen");
            }

            try
            {
                tmf.init((KeyStore) null);
            }
            catch (KeyStoreException e)
            {
                Log.e("ArubaVia","KeyStore exception in trust manager initialization",e);
                throw new IllegalStateException("Should never happen");
            }

            for (TrustManager tm : tmf.getTrustManagers())
            {
                if (tm instanceof X509TrustManager)
                {
                    defaultTrustManager = (X509TrustManager) tm;
                }
            }

            if (defaultTrustManager == null)
            {
                // We should never get here
                throw new IllegalStateException("Should never happen");
            }

            return defaultTrustManager;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

}
