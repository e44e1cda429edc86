/*
 * Downloads the configuration text from a VIA server over HTTPS and, when it differs from the
 * stored copy, parses it, saves it through ConfigStorage and records the outcome in the
 * application-wide ConnectionState. onPreExecute clears the updated flag before doInBackgroundImpl
 * runs. The background step returns whether the download was judged changed, and onResult logs
 * that value. Changes are decided by ViaConfig.equals on parsed objects, so text that differs but
 * parses to an equal configuration is not written.
 */
package com.cyletra.via.config;

import android.content.Context;

import com.cyletra.via.Log;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaConnectionAsyncTask;
import com.cyletra.via.ViaHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads the configuration from the VIA server and stores it when it differs from the local
 * one. The downloaded file is validated with {@link com.cyletra.via.config.ProfileParser}, which
 * can throw an exception if the format is wrong.
 */
public class ConfigUpdateTask extends ViaConnectionAsyncTask<String, Boolean> {
    /**
     * Shared state taken once from the application singleton at construction; this task writes
     * configUpdated and schemaUpgraded and reads the current config.
     */
    private final com.cyletra.via.ConnectionState mViaData = ViaApplication.getInstance().getViaData();

    /**
     * Create a new instance of this class.
     *
     * @param context context to be used during the task.
     */
    public ConfigUpdateTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.i("ArubaVia", "Updating config file...");
        // Cleared first so the flag is true only after this run finds a configuration that differs
        // from the one in memory.
        mViaData.configUpdated = false;
    }

    @Override
    @SneakyThrows
    protected final Boolean doInBackgroundImpl(String... params) {
        // The single parameter is the server host name.
        String mServer = params[0];
        InputStream in;
        HttpGet method;
        boolean downloadedNewFile = false;
        boolean localFileChanged = false;
        HttpResponse httpResponse;
        HttpEntity entity;
        String xmlString;

        DefaultHttpClient httpClient = createHttpClient();

        // The finally below shuts down the connection manager even when the request or read
        // throws, so the connection is released on every path.
        try {
            // =======================  Downloading config  ====================
            Log.i("ArubaVia", "Getting config file...");
            URI uri = URIUtils.createURI("https", mServer, 443,
                                         "/via/config", "ikever=3&ak=1", null);
            method = new HttpGet(uri);
            httpResponse = httpClient.execute(method);

            entity = checkHttpResponse(httpResponse, false, true);
            // Downloading the config file
            Log.i("ArubaVia", "Checking config file...");
            in = entity.getContent();
            try {
                // The whole body is read as text; the inner finally closes the entity stream even
                // if reading fails.
                xmlString = ViaHelper.readStreamAsString(in);
            } finally {
                in.close();
            }
            // Close open connection
            method.abort();
        } finally {
            // Close tcp connection
            httpClient.getConnectionManager().shutdown();
        }

        // An identical download skips parsing and saving, and the method returns false.
        if (xmlString != null && !xmlString.equals(ConfigStorage.loadConfigText(getContext()))) {
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());

            ViaConfig possibleNewConfig;
            try {
                // =================   Parse file downloaded to check it correctness ================
                possibleNewConfig = ProfileParser.parse2(inputStream);
                // Parsing consumed the stream; reset rewinds the byte-array stream to its start so
                // saveConfig copies the whole document.
                inputStream.reset();

                // =============  Check local config and update if it is necessary ===============
                if (ConfigStorage.hasConfig(getContext())) {
                    Log.i("ArubaVia", "Loading config file...");
                    ViaConfig localConfig = null;
                    try {
                     localConfig = ConfigStorage.loadConfig(getContext());
                    } catch (Exception e) {
                        Log.e("ArubaVia", "Error loading config file", e);
                    }

                    // A stored file that fails to load counts as changed. Example: a download
                    // differing from the stored text only in whitespace parses to an equal
                    // ViaConfig, so nothing is written.
                    localFileChanged = localConfig == null || !localConfig.equals(possibleNewConfig);

                    if (localFileChanged) {
                         ConfigStorage.saveConfig(getContext(), inputStream);
                    }
                } else {
                    ConfigStorage.saveConfig(getContext(), inputStream);
                    // With no stored file the download is always saved, but the change is judged
                    // against the in-memory configuration.
                    localFileChanged = !mViaData.config.equals(possibleNewConfig);
                }

                // ====================== Update local info for manage configuration ==================
                downloadedNewFile = !mViaData.config.equals(possibleNewConfig);
                // Compares against the in-memory configuration, which can differ from the stored
                // file, so this flag and the return value can disagree.
                mViaData.configUpdated = downloadedNewFile;

                // Set only for the step from in-memory version 0 to downloaded version 1, and
                // never cleared by this task.
                if (mViaData.config.schemaVersion == 0 && 1 == possibleNewConfig.schemaVersion) {
                    mViaData.schemaUpgraded = true;
                }

            } finally {
                inputStream.close();
            }
        }

        if (localFileChanged) {
            Log.i("ArubaVia", "Configuration updated");
        } else {
            Log.i("ArubaVia", "Configuration already up to date");
        }

        return localFileChanged;
    }

    @Override
    protected void onResult(Boolean result) {
        Log.i("ArubaVia", String.format("The config file %s",
                                     result ? "has been updated" : "is up-to-date"));
    }

    @Override
    protected void onError(Exception result) {
        Log.w("ArubaVia", "Update config file failed", result);
    }
}
