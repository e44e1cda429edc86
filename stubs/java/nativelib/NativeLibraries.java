// Stand-in for the app's native library loader, which the first commit lacks: it loads the native
// VPN engine stand-in (stubs/engine, built by build/android.sh into target/native).
package nativelib;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Finds the engine library and loads it into the calling class loader.
 */
public final class NativeLibraries {
    public static final String ENGINE_LIBRARY = "libviaengine.so";
    /** System property naming the built engine library (set by the test run). */
    public static final String ENGINE_LIBRARY_PROPERTY = "via.engine.library";

    private static String sLibraryDir;
    private static String sLoadedPath;

    private NativeLibraries() {
    }

    public static void setLibraryDir(String libraryDir) {
        sLibraryDir = libraryDir;
    }

    /**
     * Loads the engine once per class loader. A native library binds to the class loader that
     * loads it and one file can be loaded by only one, so each load takes its own copy of the file.
     */
    public static synchronized void loadLibraries(Context context) {
        if (sLoadedPath != null) {
            return;
        }
        File library = findLibrary();
        try {
            File copy = File.createTempFile("viaengine-", ".so");
            copy.deleteOnExit();
            Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
            sLoadedPath = copy.getAbsolutePath();
        } catch (IOException e) {
            UnsatisfiedLinkError error = new UnsatisfiedLinkError("Cannot copy " + library + ": " + e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * The engine carries its VPN plugin itself: the plugin path is the loaded library.
     */
    public static synchronized String getVpnPluginPath(Context context) {
        return sLoadedPath != null ? sLoadedPath : findLibrary().getAbsolutePath();
    }

    /**
     * The app's native library directory first, as on a device, then the built library named by
     * the system property, then the build's output under the working directory.
     */
    private static File findLibrary() {
        if (sLibraryDir != null) {
            File inDir = new File(sLibraryDir, ENGINE_LIBRARY);
            if (inDir.isFile()) {
                return inDir;
            }
        }
        String property = System.getProperty(ENGINE_LIBRARY_PROPERTY);
        if (property != null && !property.isEmpty() && new File(property).isFile()) {
            return new File(property);
        }
        File built = new File(System.getProperty("user.dir"), "target/native/" + ENGINE_LIBRARY);
        if (!built.isFile()) {
            throw new UnsatisfiedLinkError("Native VPN engine not found: " + built);
        }
        return built;
    }
}
