package com.cyletra.via.config;

import android.content.Context;
import android.os.Environment;

import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.Log;
import com.cyletra.via.ViaHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers to store, load and delete the configuration, PPK and logo files in the private
 * application storage.
 */
public final class ConfigStorage {

    /**
     * Loads the stored tunnel configuration file ("via_config.xml") and parses it into a new
     * instance of the {@link com.cyletra.via.config.ViaConfig} class.
     *
     * @param context context used to perform the operation
     * @return the loaded and parsed configuration
     * @throws IOException if the file cannot be opened, read or closed.
     */
    public static ViaConfig loadConfig(Context context) throws IOException {
        InputStream fileIn = null;
        try {
            fileIn = context.openFileInput("via_config.xml");
            return ProfileParser.parse2(fileIn);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }

    /**
     * Loads the stored tunnel configuration file ("via_config.xml") and returns the content of
     * that file as a string.
     *
     * @param context context used to perform the operation
     * @return the file's contents a string
     * @throws IOException if the file cannot be opened, read or closed.
     */
    public static String loadConfigText(Context context) throws IOException {
        InputStream fileIn = null;
        try {
            fileIn = context.openFileInput("via_config.xml");
            return ViaHelper.readStreamAsString(fileIn);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }

    /**
     * Copies the tunnel configuration from the external storage into the internal app storage,
     * if present, and then checks that the stored configuration can be parsed. A configuration
     * that fails to parse is deleted.
     *
     * @param context context used to perform the operation
     */
    public static void initConfig(Context context) {
        // First, tries to get new configuration from external storage.
        try {
            String configFile = Environment.getExternalStorageDirectory().getPath()
                                + "/via_config.xml";

            InputStream in = new FileInputStream(configFile);
            ConfigStorage.saveConfig(context, in);
            in.close();
        } catch (final IOException e) {
            e.printStackTrace();
            Log.i("ArubaVia", "VIA Config xml not present in external storage.");
        }

        Log.i("ArubaVia", "Parsing config file...");
        try {
            loadConfig(context); // only to check the parsing of the stored config.
        } catch (Exception e) {
            deleteConfig(context);
            Log.i("ArubaVia", "Parsing config file failed...");
            e.printStackTrace();
        }
    }

    /**
     * Loads and parses the stored PPK file ("PPK.xml").
     *
     * @param context  context used to perform the operation
     * @return the parsed PPK profile
     * @throws IOException if the file cannot be opened, read or closed
     */
    public static PpkProfile loadPpk(Context context) throws IOException {
        InputStream fileIn = null;
        try {
            fileIn = context.openFileInput("PPK.xml");
            return CertFiles.parse(fileIn);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }

    /**
     * Stores the tunnel configuration file content ("via_config.xml") from a {@link
     * java.io.InputStream}. Before storing this configuration please check if the content of this
     * stream represents a configuration file. On a write failure the stored file is deleted.
     *
     * @param context context used to perform the operation.
     * @param in      tunnel configuration stream, closed by this method.
     * @throws IOException if the stream cannot be copied or either the stream or the file is
     *                     unable to close
     */
    public static void saveConfig(Context context, InputStream in) throws IOException {
        FileOutputStream fileOut = context.openFileOutput("via_config.xml", 0);

        try {
            ViaHelper.copyStream(in, fileOut);
            fileOut.close();
        } catch (IOException e) {
            fileOut.close();
            deleteConfig(context);
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * Stores OEM logo from a {@link java.io.InputStream}.
     *
     * @param context context used to perform the operation.
     * @param in      logo stream.
     * @return true if the logo has been saved, false otherwise.
     */
    public static boolean saveLogo(Context context, InputStream in) {
        boolean success = true;
        FileOutputStream fileOut = null;

        if (null == context) {
            throw new IllegalArgumentException("null context provided");
        }
        if (null == in) {
            throw new IllegalArgumentException("null InputStream provided");
        }
        try {
            fileOut = context.openFileOutput("via_logo", 0);
        } catch (FileNotFoundException e) {
            success = false;
            Log.e("ArubaVia", "Failed to create logo file. Exception - " + e.getMessage());
            return success;
        }
        try {
            ViaHelper.copyStream(in, fileOut);
            fileOut.close();
            Log.d("ArubaVia", "OEM logo saved successfully");
        } catch (IOException e) {
            try {
                fileOut.close();
            } catch (IOException e2) {
                Log.e("ArubaVia", "Failed to close file out stream. Exception - " + e.getMessage());
            }
            Log.e("ArubaVia", "Failed to save logo file. Exception - " + e.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * Stores the PPK file content ("PPK.xml") into the internal application storage. On a write
     * failure the stored file is deleted.
     *
     * @param context context used to perform the operation.
     * @param in      a stream containing the PPK file.
     * @throws IOException if the stream cannot be copied or the file is unable to close
     */
    public static void savePpk(Context context, InputStream in) throws IOException {
        FileOutputStream fileOut = context.openFileOutput("PPK.xml", 0);
        try {
            ViaHelper.copyStream(in, fileOut);
            fileOut.close();
        } catch (IOException e) {
            fileOut.close();
            deletePpk(context);
            throw e;
        }
    }

    /**
     * Checks if a tunnel configuration file ("via_config.xml") has been already stored.
     *
     * @param context context used to perform the operation.
     * @return true if the configuration file exists, false otherwise.
     */
    public static boolean hasConfig(Context context) {
        return EnvironmentProvider.existsPrivateFile(context, "via_config.xml");
    }

    /**
     * Checks if the PPK file ("PPK.xml") has been already stored.
     *
     * @param context context used to perform the operation.
     * @return true if the PPK file exists, false otherwise.
     */
    public static boolean hasPpk(Context context) {
        return EnvironmentProvider.existsPrivateFile(context, "PPK.xml");
    }

    /**
     * Deletes the stored tunnel configuration file ("via_config.xml").
     *
     * @param context context used to perform the operation.
     * @return true if a file has been removed, false otherwise.
     */
    public static boolean deleteConfig(Context context) {
        return context.deleteFile("via_config.xml");
    }

    /**
     * Deletes the stored PPK file ("PPK.xml").
     *
     * @param context context used to perform the operation.
     * @return true if a file has been removed, false otherwise.
     */
    public static boolean deletePpk(Context context) {
        return context.deleteFile("PPK.xml");
    }
}
