/*
 * Finds certificate and key files on shared storage and turns their paths into display labels.
 * listCertFiles collects matching files through CertFileFilter, and toRelativePaths then shortens
 * the same list. isPfxOrP12 tells the caller whether a chosen file holds a key container rather
 * than a single certificate.
 */
package app.vpn.core;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CertFiles {

    public enum CertLocation {
        SYSTEM, PRIVATE
    }

    /**
     * Removes the external storage root and its trailing separator from each path, so
     * "/storage/emulated/0/Download/a.crt" becomes "Download/a.crt" when the root is
     * "/storage/emulated/0" (stripIdx 20). Returns null for null input.
     */
    public static CharSequence[] toRelativePaths(List<File> raw) {
        if (raw != null) {
            // Strip common part of path
            int stripIdx = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1;
            CharSequence[] ret = new CharSequence[raw.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = raw.get(i).getAbsolutePath().substring(stripIdx);
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * File filter
     */
    public static class CertFileFilter implements FileFilter {
        @Override
        public boolean accept(final File file) {
            // The extension test is case-sensitive, so "CERT.CRT" is rejected.
            return !file.isDirectory()
                    && (file.getPath().endsWith(".crt")
                    || file.getPath().endsWith(".p12")
                    || file.getPath().endsWith(".cer")
                    || file.getPath().endsWith(".der")
                    || file.getPath().endsWith(".pfx"));
        }
    }

    /**
     * Not recursive: it lists only the top level of the Download folder, then the top level of the
     * storage root. A null listing, for a missing or unreadable folder, is skipped.
     */
    public static List<File> listCertFiles() {
        List<File> fls = new ArrayList<>();
        final CertFileFilter filter = new CertFileFilter();

        File downD = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (null != downD) {
            File[] files = downD.listFiles(filter);
            if (null != files) {
                Collections.addAll(fls, files);
            }
        }

        File[] files = Environment.getExternalStorageDirectory().listFiles(filter);
        if (null != files) {
            Collections.addAll(fls, files);
        }

        return fls;
    }

    public static boolean isPfxOrP12(File file) {
        return file.getName().endsWith(".pfx") || file.getName().endsWith(".p12");
    }
}
