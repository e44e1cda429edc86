package com.cytalia.via.config;

import android.content.Context;

import com.cytalia.via.Log;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaConnectionAsyncTask;
import com.cytalia.via.ViaHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Represents an asynchronous task used to update the VIA config from the server. Returns {@code true} if the VIA config has been updated.
 * The basic pass of the config update:
 * - get a config from the server
 * - check the current config exists
 * - if exists - load the current config
 * - compare the current config with the new one
 * - if different - store the new config
 * - notify about this
 */
public abstract class ConfigUpdateTask extends ViaConnectionAsyncTask<String, Boolean> {
    private final ViaData mViaData = ViaApplication.getInstance().getViaData();

    public ConfigUpdateTask(Context context) {
        super(context);
    }

    /**
     * Returns true when the stored config was replaced (it differed or could not be parsed), or
     * when no file existed and the new config differs from the in-memory current config.
     */
    protected final Boolean doInBackgroundImpl(String... host) throws Exception {
        boolean updated = false;

        final DefaultHttpClient httpClient = createHttpClient();
        final String config;

        try {
            Log.i("AcmeVia", "Getting config file...");
            // Same path and query as ConfigDownloadTask, on port 443.
            final HttpGet httpGet = new HttpGet(URIUtils.createURI("https", host[0], HTTPS_PORT,
                    "/via/config", "ikever=3&ak=1", null));
            final HttpEntity entity = checkHttpResponse(httpClient.execute(httpGet), false, true);

            Log.i("AcmeVia", "Checking config file...");
            final InputStream body = entity.getContent();
            try {
                config = ViaHelper.readString(body);
            } finally {
                body.close();
            }
            httpGet.abort();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Identical text skips parsing. The stored text is read only when a config file exists.
        if (config == null || (ConfigStorage.existsConfigFile(getContext())
                && config.equals(ConfigStorage.readConfigText(getContext())))) {
            // config hasn't been changed
        } else {
            // Held in memory so the same bytes can be parsed, rewound and then saved.
            final InputStream input = new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
            try {
                final ViaConfig newConfig = ConfigParser.parse(input);

                // With no mark set, reset rewinds to the start, so saveConfig writes the full
                // text.
                input.reset();
                if (ConfigStorage.existsConfigFile(getContext())) {
                    Log.i("AcmeVia", "Loading config file...");

                    ViaConfig oldConfig;
                    try {
                        oldConfig = ConfigStorage.readConfig(getContext());
                    } catch (Exception e) {
                        Log.e("AcmeVia", "Error loading config file", e);
                        oldConfig = null;
                    }

                    // An unreadable old config is replaced by the new text.
                    updated = oldConfig == null || !oldConfig.equals(newConfig);
                    if (updated) {
                        ConfigStorage.saveConfig(getContext(), input);
                    }
                } else {
                    // With no stored file, the new config is always saved, whatever updated
                    // becomes.
                    ConfigStorage.saveConfig(getContext(), input);
                    updated = !mViaData.viaConfig.equals(newConfig);
                }

                // Reset in onPreExecute and set here only when the new text differs from the
                // stored text.
                mViaData.profilesChanged = !mViaData.viaConfig.equals(newConfig);

                // the config moves from version 0 to version 1
                if(mViaData.viaConfig.fipsMode == 0 && 1 == newConfig.fipsMode){
                    mViaData.forceInitMocana = true;
                }
            } finally {
                input.close();
            }
        }

        if (updated) {
            Log.i("AcmeVia", "Configuration updated");
        } else {
            Log.i("AcmeVia", "Configuration already up to date");
        }
        return updated;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("AcmeVia", "Updating config file...");
        mViaData.profilesChanged = false;
    }

    @Override
    protected void onError(Exception ex) {
        Log.w("AcmeVia", "Update config file failed", ex);
    }

    @Override
    protected void onResult(Boolean result) {
        Log.i("AcmeVia", String.format("The config file %s", result ? "has been updated" : "is up-to-date"));
    }
}
