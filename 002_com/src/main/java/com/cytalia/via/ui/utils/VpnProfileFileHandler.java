/*
 * Imports a config or PPK file delivered by an intent's data URI. loadFileFromIntent initializes
 * the app, opens the URI, resolves a file name with getFileNameFromUri, and passes the stream to a
 * loader chosen by the name's suffix. Each loader saves the stream only when no stored file exists
 * yet, then reads and applies the stored copy, deleting it if that throws. Each loader calls
 * initMocana with either the config's fipsMode or 0.
 */
package com.cytalia.via.ui.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cytalia.via.Log;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;

import java.io.IOException;
import java.io.InputStream;

public class VpnProfileFileHandler {
    /**
     * Extracts filename from a URI, querying the display name for content:// URIs
     * and falling back to the last path segment.
     *
     * @param contentResolver ContentResolver to query the URI
     * @param uri The file URI
     * @return The filename, or null if it cannot be determined
     */
    public static String getFileNameFromUri(ContentResolver contentResolver, Uri uri) {
        // A null URI yields null without touching the resolver.
        if (uri == null) return null;
        String name = null;
        // Only content URIs are queried for a display name; other schemes go straight to the path
        // fallback, as do failed or empty queries.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndex returns -1 when the column is absent, so the name stays null
                    // and the path fallback runs.
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                Log.e("ArubaVia", "Error getting filename from content URI", e);
            }
        }
        if (name == null) {
            String path = uri.getPath();
            if (path != null) {
                int lastSlash = path.lastIndexOf('/');
                // "/docs/via_config.xml" has its last slash at index 5, giving "via_config.xml". A
                // path ending in "/" or containing no slash is returned whole.
                name = (lastSlash >= 0 && lastSlash < path.length() - 1) ? path.substring(lastSlash + 1) : path;
            }
        }
        return name;
    }

    private static void initializeApp() {
        Log.i("ArubaVia", "Initializing App from sideload");
        ViaApplication.getInstance().initialize();
    }

    /**
     * Loads VIA configuration or PPK file from a file URI provided by an intent.
     *
     * @param context Android context
     * @param intent Intent containing the file URI
     * @throws IOException if file cannot be read
     */
    public static void loadFileFromIntent(Context context, Intent intent) throws IOException {
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // Initialization runs before the stream is opened, so it happens even when opening
                // fails or the name matches neither suffix.
                initializeApp();

                ContentResolver contentResolver = context.getContentResolver();
                // The stream is closed when this block exits, so the loaders must finish reading
                // it before they return.
                try (InputStream inputStream = contentResolver.openInputStream(data)) {
                    if (inputStream == null) {
                        Log.e("ArubaVia", "Failed to open input stream for URI: " + data);
                        return;
                    }

                    final String fileName = getFileNameFromUri(contentResolver, data);
                    Log.i("ArubaVia", "Loading file from intent: " + fileName + " (URI: " + data + ")");

                    // The suffix match is case-sensitive, and names with neither suffix, or a null
                    // name, load nothing.
                    if (fileName != null && fileName.endsWith("via_config.xml")) {
                        loadViaConfigFile(context, inputStream);
                    } else if (fileName != null && fileName.endsWith("PPK.xml")) {
                        loadPPKFile(context, inputStream);
                    }
                }
            }
        }
    }

    private static void loadPPKFile(Context context, InputStream inputStream) throws IOException{
        // An existing stored PPK is not overwritten; in that case the incoming stream is never
        // read, and the stored copy is applied.
        if (!ConfigStorage.existsPpkFile(context)) {
            ConfigStorage.savePpk(context, inputStream);
        }

        if (ConfigStorage.existsPpkFile(context)) {
            try {
                Log.i("ArubaVia", "Loading ppk config file...");
                // The file is applied from the stored copy, not from the incoming stream.
                ViaHelper.applyPpk(ConfigStorage.readPpk(context));
            } catch (Exception e) {
                Log.e("ArubaVia", "Error loading ppk config file", e);
                // Removing the copy that failed to apply lets a later import save a new one.
                ConfigStorage.deletePpk(context);
            }
        }

        // Crypto init with 0 runs after PPK handling whether applying succeeded, failed, or no
        // file existed.
        ViaApplication.getInstance().initMocana(0);
    }

    private static void loadViaConfigFile(Context context, InputStream inputStream) throws IOException {
        // As with the PPK, an existing stored config wins over the incoming stream.
        if (!ConfigStorage.existsConfigFile(context)) {
            ConfigStorage.saveConfig(context, inputStream);
        }

        if (ConfigStorage.existsConfigFile(context)) {
            try {
                Log.i("ArubaVia", "Loading config file...");
                ViaConfig viaConfig = ConfigStorage.readConfig(context);

                Log.i("ArubaVia", String.format("Initializing crypto library on App startup with FIPS = %d.", viaConfig.fipsMode));
                // Crypto init happens before applyConfig and uses the config's FIPS value. If
                // readConfig throws, this line is skipped, and the catch below does not call
                // initMocana.
                ViaApplication.getInstance().initMocana(viaConfig.fipsMode);

                ViaHelper.applyConfig(viaConfig);
            } catch (Exception e) {
                Log.e("ArubaVia", "Error loading config file", e);
                ConfigStorage.deleteConfig(context);
            }
        } else {
            // Reached only when saving left no stored config; crypto is then initialized with 0.
            ViaApplication.getInstance().initMocana(0);
        }
    }

}
