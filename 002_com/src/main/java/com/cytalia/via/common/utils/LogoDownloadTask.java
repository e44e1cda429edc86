/*
 * Downloads a logo image over HTTPS from the server address passed as the first task argument and
 * stores the response body through ConfigStorage.saveLogo. The request carries the current VPN
 * session cookie and uses the base task's timeouts, host name verifier and client-auth socket
 * factory. The class is abstract, and onResult and onError do nothing.
 */
package com.cytalia.via.common.utils;

import android.content.Context;

import com.cytalia.via.Log;
import com.cytalia.via.ViaConnectionAsyncTask;
import com.cytalia.via.config.ConfigStorage;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Async task for downloading logo
 */

public abstract class LogoDownloadTask extends ViaConnectionAsyncTask<String, Void> {

    protected LogoDownloadTask(Context context) {
        super(context);
    }

    protected void onResult(Void result) {
    }

    @Override
    protected void onError(Exception e) {
    }

    protected Void doInBackgroundImpl(String... strings) throws Exception {
        try {
            if (strings.length == 0) {
                throw new IllegalArgumentException("Expected server ip parameter");
            }
            String serverIp = strings[0];
            if (serverIp.isEmpty()) {
                throw new IllegalArgumentException("Empty server ip provided");
            }
            Log.i("VpnClient", "Downloading logo from server - " + serverIp);
            String urlstring = "https://" + serverIp + ":443/via/na/via_logo";
            URL url = new URL(urlstring);
            HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
            //get session id
            HttpCookie vpnSessionCookie = sessionCookie();
            if (vpnSessionCookie == null) {
                // With no session cookie there is no session to send, so the download is skipped
                // without an error.
                return null;
            }
            // Only the cookie's value is sent, under the VIA_SESSION name, whatever name the
            // stored cookie has.
            con.setRequestProperty("Cookie", "VIA_SESSION=" +vpnSessionCookie.getValue());
            con.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            con.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            // The verifier and socket factory are set before getResponseCode, which is the call
            // that opens the connection.
            setURLConnectionHostNameVerifier(con);
            SSLSocketFactory sslFactory = getClientAuthSSLSockFactory("");
            con.setSSLSocketFactory(sslFactory);
            try {
                int responseCode = con.getResponseCode();
                // Any status other than 200 counts as failure; the exception passes through the
                // finally below and then the outer catch, so it is logged twice.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("VpnClient", "HTTP Error downloading logo: " + responseCode);
                    throw new Exception("HTTP Error: " + responseCode);
                }
                // The stream is closed once saveLogo returns or throws, before disconnect runs.
                try (InputStream inputStream = con.getInputStream();) {
                    Log.i("VpnClient", "Downloaded image data");
                    ConfigStorage.saveLogo(getContext(), inputStream);
                }
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            // Every failure, including the argument checks, is logged and rethrown, so it still
            // leaves this method.
            Log.e("VpnClient", "Failed to download logo. Exception caught - " + e.getMessage());
            throw e;
        }
        // Success yields null because the task's result type is Void.
        return null;
    }

}
