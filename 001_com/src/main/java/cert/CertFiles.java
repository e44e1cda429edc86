/*
 * Finds installable certificate files on external storage and formats them for display.
 * findCertFiles scans the public Downloads folder and then the storage root with CertFileFilter.
 * toRelativePaths turns the resulting list into paths relative to the storage root. isPkcs12File
 * tells which of those files hold a key bundle rather than a single certificate.
 */
package cert;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CertFiles {

    public static CharSequence[] toRelativePaths(final List<File> applicationCertFiles)
    {
        final CharSequence[] list;
        if (applicationCertFiles != null) {
            // Adds one for the separator after the root. For example, a root of
            // /storage/emulated/0 (19 chars) gives 20, so /storage/emulated/0/Download/a.crt
            // becomes Download/a.crt. This assumes every file lies under that root.
            final int len = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1;
            final int num = applicationCertFiles.size();
            list = new CharSequence[num];
            for (int i = 0; i < num; i++) {
                list[i] = applicationCertFiles.get(i).getAbsolutePath().substring(len);
            }
        } else
            list = null;
        return list;
    }


    /** Returns all certificate files found in the download folder and in the root of the
     * external storage.
     *
     * @return list of all installable certificate files
     */

    public static List<File> findCertFiles() {
        // Downloads entries come first, then root entries. listFiles returns null for a folder it
        // can't read, and that case is skipped.
        final List<File> retval = new ArrayList<>();
        final FileFilter filter = new CertFileFilter();

        final File dlFolder =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dlFolder != null) {
            final File[] files = dlFolder.listFiles(filter);
            if (files != null)
                Collections.addAll(retval, files);
        }

        final File[] additional = Environment.getExternalStorageDirectory().listFiles(filter);
        if (additional != null)
            Collections.addAll(retval, additional);

        return retval;
    }

    public static boolean isPkcs12File(File file) {
        // Only the extension is tested, and case matters, so A.P12 returns false.
        return file.getName().endsWith(".pfx") || file.getName().endsWith(".p12");
    }


    public static class CertFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // Accepts any non-directory whose path ends with one of five lower-case extensions.
            // Matching is case-sensitive.
            return !file.isDirectory()
                    && (file.getPath().endsWith(".crt")
                    || file.getPath().endsWith(".p12") || file.getPath().endsWith(".cer")
                    || file.getPath().endsWith(".der") || file.getPath().endsWith(".pfx"));
        }

    }

    public enum StorageLocation {
        SYSTEM,
        PRIVATE
    }
}
