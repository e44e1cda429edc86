/*
 * Finds, installs and starts the native supplicant binary, and reports the local host and port it
 * is started on. launchSupplicantProcess first checks the app's private files directory for the
 * binary. If the binary is missing, it copies it from the APK assets and marks it executable. It
 * then runs the binary with the port from supplicantPort. isBSecDevicePresent only tests whether
 * the device node exists and does not involve the supplicant.
 */
package com.cytalia.via.bsec;

import android.content.Context;

import com.cytalia.via.Log;
import com.cytalia.via.ViaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * VIA bSec supplicant utility functions
 */
class ViaBSecSupplicantAgent {
    private static final String LOG_TAG = "VIA bSecService";

    static final int CONNECTION_TIMEOUT = 15000;
    static final int WAIT_STEP = 100;
    static final int WAIT_TIMEOUT = 10000;

    private static final String BSEC_SUPPLICANT_FILENAME = "bsec_supplicant";
    private static final String BSEC_SUPPLICANT_HOST = "localhost";
    private static final int BSEC_SUPPLICANT_PORT = 36921;
    private static final String BSEC_DEVICE_PATH = "/dev/bsec";

    /**
     * Only tests that the path exists; it does not open the node or check permissions.
     */
    static boolean isBSecDevicePresent() {
        return (new File(BSEC_DEVICE_PATH)).exists();
    }

    /**
     * Both streams are closed by try-with-resources before the file is marked executable, so the
     * copy is complete by then.
     */
    private static boolean installSupplicantFromAssets(Context context) {
        try (InputStream is = context.getAssets().open(BSEC_SUPPLICANT_FILENAME);
                FileOutputStream os = context.openFileOutput(BSEC_SUPPLICANT_FILENAME, Context.MODE_PRIVATE))
        {
            ViaHelper.copyStream(is, os);
        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to install bSec supplicant binary from assets", ex);
            // The partial file must be removed because isSupplicantInstalled only checks
            // existence. A truncated copy left behind would be launched on later calls instead of
            // being reinstalled.
            context.deleteFile(BSEC_SUPPLICANT_FILENAME);
            return false;
        }
        context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME).setExecutable(true);
        Log.i(LOG_TAG, "bsec_supplicant binary is installed from assets");
        return true;
    }

    private static boolean isSupplicantInstalled(Context context) {
        return context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME).exists();
    }

    /**
     * Returns true as soon as exec starts the process. It neither waits for the process nor checks
     * that it accepts connections on the port.
     */
    static boolean launchSupplicantProcess(Context context) {
        if (!isSupplicantInstalled(context)) {
            if (!installSupplicantFromAssets(context)) {
                return false;
            }
        }

        final String cmd = context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME).getAbsolutePath();

        try  {
            // exec runs no shell: the option and the port are two arguments
            Runtime.getRuntime().exec(new String[]{cmd, "-p", String.valueOf(supplicantPort())});
        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "Failed to launch bSec supplicant process", ex);
            return false;
        }
        return true;
    }

    public static String supplicantHost() {
        return BSEC_SUPPLICANT_HOST;
    }

    public static int supplicantPort() {
        return BSEC_SUPPLICANT_PORT;
    }
}
