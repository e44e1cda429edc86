/*
 * Makes sure a supplicant executable exists in the app's private files directory and starts it as
 * a background process with a fixed port argument. On launch, the binary is copied from the app
 * assets only when no file of that name exists yet, and it is then marked executable. The process
 * is started through a shell with its output discarded. The class also reports whether the bSec
 * device node exists and exposes the host and port used to reach the supplicant.
 */
package com.cyletra.via.bsec;

import android.content.Context;

import com.cyletra.via.Log;
import com.cyletra.via.ViaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ViaBSecSupplicantAgent {

    static final int CONNECTION_TIMEOUT = 15000;
    
    static final int WAIT_TIMEOUT = 10000;
    
    static final int WAIT_STEP = 100;
    
    private static final String BSEC_SUPPLICANT_FILENAME = "bsec_supplicant";

    private static final String BSEC_DEVICE_PATH = "/dev/bsec";

    private static final String BSEC_SUPPLICANT_HOST = "localhost";

    private static final int BSEC_SUPPLICANT_PORT = 36921;

    /**
     * Returns false on any I/O error while opening or copying, and the executable bit is set only
     * after the copy has finished without an IOException.
     */
    private static boolean installSupplicantFromAssets(Context context) {
        try (InputStream in = context.getAssets().open(BSEC_SUPPLICANT_FILENAME);
             FileOutputStream out = context.openFileOutput(BSEC_SUPPLICANT_FILENAME, Context.MODE_PRIVATE)) {
            ViaHelper.copyStream(in, out);
            // Streams are closed on both success and failure.
        } catch (IOException e) {
            Log.e("VIA bSecService", "Failed to install bSec supplicant binary from assets", e);
            return false;
        }
        File supplicant = context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME);
        supplicant.setExecutable(true);
        Log.i("VIA bSecService", "bsec_supplicant binary is installed from assets");
        return true;
    }

    /**
     * An existing file is reused without being copied again. True means only that exec started the
     * shell, not that the supplicant itself came up.
     */
    static boolean launchSupplicantProcess(Context context) {
        if (!isSupplicantInstalled(context) &&
            !installSupplicantFromAssets(context))
            return false;
        try {
            // The command runs through a shell so the port flag is split into separate
            // arguments and the output redirection is applied by the shell.
            Runtime.getRuntime().exec(new String[]{ 
                "/system/bin/sh", "-c",
                "'" + context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME).getAbsolutePath() + "'"
                + " -p " + supplicantPort()
                + " >/dev/null 2>&1" });
            return true;
        } catch (IOException e) {
            Log.e("VIA bSecService", "Failed to launch bSec supplicant process", e);
            return false;
        }
    }

    static boolean isBSecDevicePresent() {
        return new File(BSEC_DEVICE_PATH).exists();
    }

    private static boolean isSupplicantInstalled(Context context) {
        return context.getFileStreamPath(BSEC_SUPPLICANT_FILENAME).exists();
    }

    public static String supplicantHost() {
        return BSEC_SUPPLICANT_HOST;
    }

    public static int supplicantPort() {
        return BSEC_SUPPLICANT_PORT;
    }

}
