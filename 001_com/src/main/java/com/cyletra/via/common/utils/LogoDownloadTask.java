/*
 * Background task that fetches a logo image over HTTPS from the host given as the single parameter
 * and passes the response stream to ConfigStorage.saveLogo. The request is made only when the
 * connection state holds a cookie manager. In that case the first stored cookie's value is sent as
 * the session cookie, and the base class supplies hostname verification and the SSL socket
 * factory. Failures are logged and rethrown, while onResult and onError take no action.
 */
package com.cyletra.via.common.utils;

import android.content.Context;

import com.cyletra.via.Log;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaConnectionAsyncTask;
import com.cyletra.via.config.ConfigStorage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LogoDownloadTask extends ViaConnectionAsyncTask<String, Void>
{
    @Override
    protected Void doInBackgroundImpl(String... params) throws IOException
    {
        try
        {
            // A missing or empty host is rejected before any connection is opened; the exception
            // passes through the catch below and is rethrown.
            if (params.length == 0)
            {
                throw new IllegalArgumentException("Expected server ip parameter");
            }

            String svrip = params[0];
            if (svrip.isEmpty())
            {
                throw new IllegalArgumentException("Empty server ip provided");
            }

            Log.i("ArubaVia", "Downloading logo from server - " + svrip);

            String data = "https://" + svrip + ":443/via/na/via_logo";

            URL url = new URL(data);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            if (ViaApplication.getInstance().getViaData().cookieManager != null)
            {
                // get(0) needs at least one stored cookie; an empty store throws here, which the
                // catch logs and rethrows.
                String sessCookie = ViaApplication.getInstance().getViaData().cookieManager.getCookieStore().getCookies().get(0).getValue();
                conn.setRequestProperty("Cookie", "VIA_SESSION=" + sessCookie);

                conn.setConnectTimeout(120000);
                conn.setReadTimeout(120000);
                setURLConnectionHostNameVerifier(conn);
                conn.setSSLSocketFactory(getClientAuthSSLSockFactory(""));

                InputStream is = null;
                try
                {
                    // Sends the request before the body is opened; for an error status,
                    // getInputStream throws an IOException.
                    conn.getResponseCode();

                    is = conn.getInputStream();
                    Log.i("ArubaVia", "Downloaded image data");

                    ConfigStorage.saveLogo(getContext(), is);
                }
                finally
                {
                    // Runs on success and on failure, closing the stream if it was opened and then
                    // disconnecting.
                    if (is != null)
                    {
                        is.close();
                    }
                    conn.disconnect();
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("ArubaVia", "Failed to download logo. Exception caught - " + ex.getMessage());
            throw ex;
        }

        return null;
    }

    protected LogoDownloadTask(Context context)
    {
        super(context);
    }

    @Override
    protected void onResult(Void aVoid)
    {

    }

    @Override
    protected void onError(Exception ex)
    {

    }
}
