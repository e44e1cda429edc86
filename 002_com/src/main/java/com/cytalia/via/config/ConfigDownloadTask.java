package com.cytalia.via.config;

import android.content.Context;

import com.cytalia.via.Log;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaConnectionAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Represents an asynchronous task used to download the VIA config from the server.
 * The basic pass of the config download:
 * - if a session exists, get a config from the url and save it
 * - parse the saved config to a new object
 * - remove the saved config if it can't be parsed
 */
public abstract class ConfigDownloadTask extends ViaConnectionAsyncTask<String, ViaConfig> {
    /**
     * Authentication type, 1 by default.
     */
    private int mAuthType = 1;

    public ConfigDownloadTask(Context context) {
        super(context);
    }

    /**
     * Downloads only when a cookie manager holds a cookie. In either case it then parses whatever config
     * is stored, so with no session an earlier saved file is returned.
     */
    @Override
    protected final ViaConfig doInBackgroundImpl(String... host) throws IOException {
        Log.i("AcmeVia", "Getting config file...");

        final String url = "https://" + host[0] + "/via/config?ikever=3&ak=1";
        HttpsURLConnection httpconn = (HttpsURLConnection) new URL(url).openConnection();
        final HttpCookie session = sessionCookie();
        if(session != null) {
            // Sends the value of the first stored cookie as VIA_SESSION.
            httpconn.setRequestProperty("Cookie", "VIA_SESSION="+session.getValue());
            // Connect and read timeouts are two minutes each (120000 ms).
            httpconn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpconn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);
            setURLConnectionHostNameVerifier(httpconn);
            // A certificate login downloads with the client certificate its login used.
            httpconn.setSSLSocketFactory(mAuthType == 2 ? ViaApplication.getInstance().getViaData().sslSocketFactory : getClientAuthSSLSockFactory(""));
            final InputStream body = openResponseBody(httpconn);
            try {
                Log.i("AcmeVia", "Saving config file...");
                ConfigStorage.saveConfig(getContext(), body);
            } finally {
                body.close();
                httpconn.disconnect();
            }
        }
        Log.i("AcmeVia", "Parsing config file...");
        try {
            return ConfigStorage.readConfig(getContext());
        } catch (Exception e) {
            // just remove the config because it's not valid
            ConfigStorage.deleteConfig(getContext());
            throw e;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("AcmeVia", "Downloading config file...");
    }

    @Override
    protected void onError(Exception ex) {
        Log.e("AcmeVia", "Error downloading config file", ex);
    }

    @Override
    protected void onResult(ViaConfig result) {
        Log.i("AcmeVia", String.format("'%s' config has been downloaded", result.name));
    }

    public void setAuthType(int authType){
        this.mAuthType = authType;
    }
}
