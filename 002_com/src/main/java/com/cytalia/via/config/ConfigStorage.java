package com.cytalia.via.config;

import android.content.Context;
import android.os.Environment;

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.Log;
import com.cytalia.via.ViaHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides a standard way to access the VIA config file.
 */
public abstract class ConfigStorage {
    /**
     * All files live in app-private storage and are opened by name through the Context.
     */
    private static final String VIA_CONFIG_FILE = "via_config.xml";

    private static final String PPK_FILE = "PPK.xml";
    private static final String ViA_PPK_LOGO_FILE = "via_logo";

    /**
     * Check if the VIA config is saved in the storage or not.
     * @param context a Context to access the storage.
     * @return {@code true} if the config file is present, otherwise {@code false}.
     */
    public static boolean existsConfigFile(Context context) {
        return EnvironmentProvider.existsPrivateFile(context, VIA_CONFIG_FILE);
    }
    public static boolean existsPpkFile(Context context) { return EnvironmentProvider.existsPrivateFile(context, PPK_FILE); }

    /**
     * Read the saved VIA config file via parser and return the parsed result.
     * @param context a Context to access the storage.
     * @return Parsed VIA config object.
     * @throws IOException if the config is malformed.
     */
    public static ViaConfig readConfig(Context context) throws IOException {
        // openFileInput throws FileNotFoundException, an IOException, when no config has been
        // saved.
        InputStream input = context.openFileInput(VIA_CONFIG_FILE);
        try {
            return ConfigParser.parse(input);
        } finally {
            input.close();
        }
    }

    /**
     * Returns the raw stored text, which ConfigUpdateTask compares before any parsing.
     */
    public static String readConfigText(Context context) throws IOException {
        InputStream input = context.openFileInput(VIA_CONFIG_FILE);
        try {
            return ViaHelper.readString(input);
        } finally {
            input.close();
        }
    }

    /**
     * Read the saved VIA ppk config file via parser and return the parsed result.
     * @param context a Context to access the storage.
     * @return Parsed VIA config object.
     * @throws IOException if the file cannot be read.
     * @throws InvalidConfigException if the PPK file is malformed.
     */
    public static ConnectionConfig readPpk(Context context) throws IOException, InvalidConfigException {
        InputStream input = context.openFileInput(PPK_FILE);
        try {
            return PpkParser.parse2(input);
        } finally {
            input.close();
        }
    }

    /**
     * Copies via_config.xml from the external storage root into private storage, then deletes the
     * private copy if it fails to parse. If there is no external file, any previously stored
     * config is still checked and removed when it cannot be parsed. Errors are logged, never
     * thrown.
     */
    public static void importExternalConfig(Context context) {
        try {
            String configPath = Environment.getExternalStorageDirectory().getPath() + "/" + VIA_CONFIG_FILE;
            InputStream configInputStream = new FileInputStream(configPath);
            saveConfig(context, configInputStream);
            configInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("AcmeVia", "VIA Config xml not present in external storage.");
        }
        Log.i("AcmeVia", "Parsing config file...");
        try {
            readConfig(context);
        } catch (Exception e) {
            // just remove the config because it's not valid
            deleteConfig(context);
            Log.i("AcmeVia", "Parsing config file failed...");
            e.printStackTrace();
        }
    }

    /**
     * Remove the config file from the storage.
     * @param context a Context to access the storage.
     * @return {@code true} if the file was successfully deleted, otherwise {@code false}.
     */
    public static boolean deleteConfig(Context context) {
        return context.deleteFile(VIA_CONFIG_FILE);
    }

    public static boolean deletePpk(Context context) {
        return context.deleteFile(PPK_FILE);
    }

    /**
     * Save the provided config in the storage.
     *
     * @param context a Context to access the storage.
     * @param input   an InputStream containing the config.
     * @throws IOException if the config is invalid.
     */
    public static void saveConfig(Context context, InputStream input) throws IOException {
        // MODE_PRIVATE truncates any existing file, so a failed copy would leave a partial file.
        // That file is deleted before the exception is rethrown.
        final FileOutputStream output = context.openFileOutput(VIA_CONFIG_FILE, Context.MODE_PRIVATE);
        try {
            ViaHelper.copyStream(input, output);
            output.close();
        } catch (IOException e) {
            output.close();
            deleteConfig(context);
            throw e;
        } finally {
            // The caller's stream is closed on every path, including success.
            input.close();
        }
    }

    /**
     * Unlike saveConfig, this leaves the input stream open for the caller to close.
     */
    public static void savePpk(Context context, InputStream input) throws IOException {
        final FileOutputStream output = context.openFileOutput(PPK_FILE, Context.MODE_PRIVATE);
        try {
            ViaHelper.copyStream(input, output);
            output.close();
        } catch (IOException e) {
            output.close();
            deletePpk(context);
            throw e;
        }
    }

    /**
     * Null arguments throw IllegalArgumentException. A failed copy is logged and returns false.
     */
    public static boolean saveLogo(Context context, InputStream input) {
        if (context == null) {
            throw new IllegalArgumentException("null context provided");
        }

        if (input == null) {
            throw new IllegalArgumentException("null InputStream provided");
        }

        FileOutputStream output;
        boolean fileOpen;

        try {
            output = context.openFileOutput(ViA_PPK_LOGO_FILE, Context.MODE_PRIVATE);
            // Records whether the file was created; this becomes the return value after a
            // successful copy.
            fileOpen = true;
        } catch (FileNotFoundException e) {
            Log.e("AcmeVia", "Failed to create logo file. Exception - " + e.getMessage());
            output = null;
            fileOpen = false;
            return false;
        }

        try {
            ViaHelper.copyStream(input, output);
            output.close();
            Log.d("AcmeVia", "OEM logo saved successfully");
            return fileOpen;
        } catch (IOException e) {
            try {
                output.close();
            } catch (IOException e1) {
                Log.e("AcmeVia", "Failed to close file out stream. Exception - " + e1.getMessage());
            }

            Log.e("AcmeVia", "Failed to save logo file. Exception - " + e.getMessage());
            return false;

        }
    }


}
