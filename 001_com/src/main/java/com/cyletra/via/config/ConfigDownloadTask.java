/*
 * Background task that downloads the configuration from the host given as the first parameter and
 * stores it with ConfigStorage.saveConfig. It then parses the stored copy with
 * ConfigStorage.loadConfig and returns the resulting ViaConfig. The download happens only when the
 * connection state has a cookie manager; otherwise whatever config is already stored gets parsed.
 * A stored file that fails to parse is deleted before the error is rethrown.
 */
package com.cyletra.via.config;

import android.content.Context;

import com.cyletra.via.Log;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaConnectionAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ConfigDownloadTask extends ViaConnectionAsyncTask<String, ViaConfig>
{
    /**
     * Starts at 1 and is replaced by setAuthType.
     */
    private int mAuthType = 1;

    public ConfigDownloadTask(Context ctx)
    {
        super(ctx);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        Log.i("ArubaVia", "Downloading config file...");
    }

    @Override
    protected final ViaConfig doInBackgroundImpl(String... params) throws IOException
    {
        // params must hold at least one element. No port is given, so the HTTPS default of 443
        // applies.
        String hostname = params[0];
        Log.i("ArubaVia", "Getting config file...");
        String data = "https://" + hostname + "/via/config?ikever=3&ak=1";

        URL url = new URL(data);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        if (ViaApplication.getInstance().getViaData().cookieManager != null)
        {
            // Sends the first stored cookie's value as the session cookie; an empty cookie store
            // makes get(0) throw.
            String sessCookie = ViaApplication.getInstance().getViaData().cookieManager.getCookieStore().getCookies().get(0).getValue();
            conn.setRequestProperty("Cookie", "VIA_SESSION=" + sessCookie);

            conn.setConnectTimeout(120000);
            conn.setReadTimeout(120000);
            setURLConnectionHostNameVerifier(conn);
            conn.setSSLSocketFactory(getClientAuthSSLSockFactory(""));

            InputStream is = null;

            try
            {
                conn.getResponseCode();
                is = conn.getInputStream();
                Log.i("ArubaVia", "Saving config file...");
                ConfigStorage.saveConfig(getContext(), is);
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
                conn.disconnect();
            }
        }

        Log.i("ArubaVia", "Parsing config file...");

        try
        {
            // Parses what saveConfig just wrote, or an earlier stored file when no download took
            // place.
            return ConfigStorage.loadConfig(getContext());
        }
        catch (Exception ex)
        {
            // Removes the stored file that failed to parse, then rethrows the original exception.
            ConfigStorage.deleteConfig(getContext());
            throw ex;
        }
    }

    @Override
    protected void onResult(ViaConfig viaConfig)
    {
        Log.i("ArubaVia", String.format("'%s' config has been downloaded", viaConfig.name));
    }

    @Override
    protected void onError(Exception ex)
    {
        Log.e("ArubaVia", "Error downloading config file", ex);
    }

    public void setAuthType(int authType)
    {
        mAuthType = authType;
    }
}
