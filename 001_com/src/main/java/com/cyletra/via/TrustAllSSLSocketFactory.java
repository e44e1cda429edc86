/*
 * Supplies TLS sockets for Apache HttpClient from its own SSLContext, whose single trust manager
 * decides server trust. With the do-not-verify flag, any server chain is accepted and the hostname
 * check is skipped. Otherwise the server's leaf certificate is first reported to CertificateStore.
 * If the app's connection data marks the server as pinned, the check stops there; if not, it falls
 * through to the platform's default trust manager. Each socket also gets every protocol the
 * provider supports enabled.
 */
package com.cyletra.via;

import cert.AppErrorException;
import cert.CertificateStore;

import com.cyletra.via.common.applicationmanager.ApplicationManager;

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

public class TrustAllSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Static, so every constructor call overwrites it for all instances.
	 */
	protected static boolean	mDoNotVerifyTrust;

	protected SSLContext		mSslContext;

	private final boolean		mSkipVerify;

	public TrustAllSSLSocketFactory(KeyStore truststore, boolean do_not_verify) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException
	{
		// The truststore goes only to the parent class; both createSocket overrides build sockets
		// from mSslContext instead.
		super(truststore);
		mSslContext = SSLContext.getInstance("TLS");
		mDoNotVerifyTrust = do_not_verify;
		mSkipVerify = do_not_verify;

		TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager(do_not_verify) };
		// Null key managers and random leave those to provider defaults; only the trust decision
		// is replaced.
		mSslContext.init(null, trustAllCerts, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		javax.net.ssl.SSLSocketFactory secureFactory = mSslContext.getSocketFactory();
		SSLSocket socketSSL = (SSLSocket) secureFactory.createSocket(socket, host, port, autoClose);

		String[] supportedProto = socketSSL.getSupportedProtocols();

		Log.d("ArubaVia", String.format("Default Enabled proto: %s", Arrays.asList(socketSSL.getEnabledProtocols())));
		Log.d("ArubaVia", String.format("Supported proto: %s", Arrays.asList(socketSSL.getSupportedProtocols())));

		// Enables every supported protocol, not just the ones the provider enables by default.
		String[] enabledProto = supportedProto;
		socketSSL.setEnabledProtocols(enabledProto);

		Log.d("ArubaVia", String.format("Now Enabled proto: %s", Arrays.asList(socketSSL.getEnabledProtocols())));

		String[] defaultCiphers = socketSSL.getEnabledCipherSuites();

		Log.v("ArubaVia", "Default Enabled Ciphersuits:");
		for (int i = 0; i < defaultCiphers.length; i++)
		{
			String ciphers = defaultCiphers[i].toString();
			Log.v("ArubaVia", String.format("%s", ciphers));
		}

		String[] supportedCiphers = socketSSL.getSupportedCipherSuites();

		Log.v("ArubaVia", "Supported ciphersuits");
		for (int i = 0; i < supportedCiphers.length; i++)
		{
			String cipher = supportedCiphers[i].toString();
			Log.v("ArubaVia", String.format("%s", cipher));
		}

		// The Apache hostname verifier throws an IOException on a name mismatch, which fails
		// socket creation.
		if (!mSkipVerify)
		{
			getHostnameVerifier().verify(host, socketSSL);
		}

		return socketSSL;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		// An unconnected socket from the same context; no hostname check happens here.
		return mSslContext.getSocketFactory().createSocket();
	}

	private static class TrustAllManager implements X509TrustManager
	{
		/**
		 * Built once when the class initializes. An IllegalStateException thrown while looking it
		 * up surfaces as ExceptionInInitializerError.
		 */
		private final static X509TrustManager	defaultTrustManager	= getSystemTrustManager();

		private final boolean	mDoNotVerify;

		TrustAllManager(boolean do_not_verify)
		{
			mDoNotVerify = do_not_verify;
		}

		private static X509TrustManager getSystemTrustManager()
		{
			Log.d("ArubaVia", "TrustAllManager Called");
			Log.d("ArubaVia", "TrustAllManager Called");
			X509TrustManager trustMngr = null;
			TrustManagerFactory tmf = null;
			try
			{
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IllegalStateException("Should never happen");
			}
			try
			{
				// A null KeyStore makes the factory use the platform's default trust anchors.
				tmf.init((KeyStore) null);
			}
			catch (KeyStoreException e)
			{
				throw new IllegalStateException("Should never happen");
			}
			
			// If several X509 managers are returned, the last one wins.
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					trustMngr = (X509TrustManager) tm;
				}
			}
			if (trustMngr == null)
			    throw new IllegalStateException("Should never happen");
			return trustMngr;
		}

		/**
		 * Client chains are accepted without any check.
		 */
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
		{
			// do nothing
		}

		public void checkServerTrusted(X509Certificate[] certificates, String authString) throws CertificateException
		{
			if (mDoNotVerify)
			{
				return;
			}
			// Index 0 is the server's own certificate.
			X509Certificate cert = certificates[0];
			if (cert != null)
			{
				try
				{
					Log.d("ArubaVia", "Doing trust check for " + CertificateStore.getInstance().extractCommonName(cert, cert.getSubjectDN().getName()));
					Log.d("ArubaVia", "Serial number: " + cert.getSerialNumber().toString(16));
				}
				catch (AppErrorException e)
				{
					Log.e("ArubaVia", "failed to get common name of certificate", e);
				}
				// Runs before the pinned short-circuit, so state is updated for pinned servers
				// too. A failure to read the common name is only logged.
				CertificateStore.getInstance().updateVpnState(cert);
			}

			if (ApplicationManager.getInstance().getViaData().pinned)
			{
				// Pinned Certificate has already been accepted, no need to verify against OS Trust
				return;
			}

			Log.d("ArubaVia", "***************************TrustAllManager checkServerTrusted called");
			// Throws CertificateException when the platform rejects the chain, which aborts the
			// handshake.
			defaultTrustManager.checkServerTrusted(certificates, authString);
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			// Reports the platform's issuers whatever the do-not-verify flag says.
			return defaultTrustManager.getAcceptedIssuers();
		}
	}
}
