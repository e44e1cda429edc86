/*
 * Builds a zip of diagnostics in the app's external files directory and offers it through a send
 * chooser. The zip holds logcat output at the configured level, dmesg, ip addr, ip route, a
 * device-info text and, if present, the config file. sendLogs stores the context in mContext and
 * starts MakeLogFileTask on the thread pool. The task shows a progress dialog, builds the archive
 * in the background, then calls sendLogsByMail on success; on error or cancel it deletes the
 * archive. getLogFile dereferences mContext, so sendLogs must run before locateLogFile,
 * createLogArchive or sendLogsByMail.
 */
package com.cytalia.via;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ViaConfig;

import model.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Logger {

    /**
     * Shared size, in bytes, for the stream buffers and the copy buffer used when piping command
     * output.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final String DMESG_COMMAND = "dmesg";
    private static final String IPADDR_COMMAND = "ip addr";
    private static final String IPROUTE_COMMAND = "ip route";
    /**
     * The %s is filled with the logging level's option, giving logcat's all-tags filter at that
     * priority; -d dumps the buffer and exits, so the read loop below ends.
     */
    private static final String LOGCAT_COMMAND = "logcat -d -v threadtime *:%s";

    boolean isLoggingDisabled = false;
    /**
     * Set only by sendLogs and read by getLogFile; until sendLogs has run, any path reaching
     * getLogFile throws NullPointerException.
     */
    private static Context mContext;

    static void sendLogsByMail(Context context) {
        doSendLogs(context);
    }

    static File locateLogFile() {
        return getLogFile();
    }

    static void createLogArchive(Context context) throws IOException {
        makeLogFile(context);
    }

    private static void doSendLogs(Context context) {
        File logZip = getLogFile();
        // Only an existing, non-empty archive is offered; otherwise the user sees the no-logs
        // pop-up.
        if (logZip != null && logZip.exists() && logZip.length() > 0) {
            ViaConfig config = ViaApplication.getInstance().getViaData().viaConfig;
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // A recipient is pre-filled only when the config has a non-empty support address;
            // otherwise the user picks one in the mail app.
            if (config != null && !TextUtils.isEmpty(config.supportEmailAddress)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{config.supportEmailAddress});
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                 context.getString(R.string.log_mail_subject));
            emailIntent.putExtra(Intent.EXTRA_TEXT, makeMailBody(context));
            // The file is shared as a content URI; FileProvider throws IllegalArgumentException if
            // the authority or the file's directory is not configured for the app.
            emailIntent.putExtra(Intent.EXTRA_STREAM,
                                 FileProvider.getUriForFile(context, "com.cytalia.via.provider", logZip));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                // With no app able to handle ACTION_SEND, the no-mail-accounts pop-up is shown
                // instead.
                context.startActivity(
                        Intent.createChooser(emailIntent,
                                             context.getString(R.string.send_logs_chooser_title)));
            } catch (ActivityNotFoundException e) {
                ViaDialogs.showPopUp(context, R.string.log_noMailAccounts_title,
                                     R.string.log_noMailAccounts_msg);
            }
        } else {
            ViaDialogs.showPopUp(context, R.string.log_noLogs_title, R.string.log_noLogs_msg);
        }
    }

    /**
     * The name carries only the date, so archives made on the same day share one path, and opening
     * a FileOutputStream on it replaces the earlier one.
     */
    private static File getLogFile() {
    	File logsDir =  mContext.getExternalFilesDir(null);
        if (logsDir != null) {
            return new File(logsDir.getAbsolutePath(), FileName.logsZipFileName());
        } else {
            Log.e("ExampleVia", "Failed to get directory for log file");
            return null;
        }
    }

    /**
     * Runs the archive build off the main thread behind a cancelable progress dialog; the error
     * and cancel paths remove any partly written archive.
     */
    private static class MakeLogFileTask extends ViaAsyncTask<Void, Void>
            implements DialogInterface.OnCancelListener {
        private ProgressDialog mProgressDialog;

        public MakeLogFileTask(Context context) {
            super(context);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the dialog cancels the task with interruption.
            this.cancel(true);
        }

        @Override
        protected void onError(Exception x) {
            Log.e("ExampleVia", "Error making log file", x);
            ApplicationManager.getInstance().addConnectionLog(model.Status.Error, "Error generating log files");

            File logFile = Logger.locateLogFile();
            if (logFile != null && !logFile.delete()) {
                Log.w("ExampleVia", "Failed to delete log file: " + logFile.getAbsolutePath());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cancelable, and this task is its cancel listener, so
            // dismissing it stops the build.
            mProgressDialog = ProgressDialog.show(getContext(), null,
                                                  getContext().getString(R.string.composing_log_file_wait), true, true,
                                                  this);
            ApplicationManager.getInstance().addConnectionLog(model.Status.None, "Generating Logs...");
            // A null at any step of this chain skips the note; when client logging is off, only an
            // error entry is added and the logs are still generated.
            if( ApplicationManager.getInstance().getViaData() != null && ApplicationManager.getInstance().getViaData().viaConfig != null &&
					ApplicationManager.getInstance().getViaData().viaConfig.vpnOptions != null &&
					! ApplicationManager.getInstance().getViaData().viaConfig.vpnOptions.clientLogging)
			{
				ApplicationManager.getInstance().addConnectionLog(model.Status.Error, "Client logging disabled in server.");
			}
		}

		@Override
		protected Void doInBackgroundImpl(Void... voids) throws IOException {
			// The stored mContext must already be set, which sendLogs does before starting this
			// task.
			Logger.createLogArchive(getContext());
			return null;
		}

		@Override
		protected void onResult(Void result) {
			Log.i("ExampleVia", "Log file has been made");
			ApplicationManager.getInstance().addConnectionLog(model.Status.Success, "Logs generated successfully");
			// Sending runs only after a successful build, using the same context as the task.
			Logger.sendLogsByMail(getContext());
		}

		@Override
		protected void onCancelled(Void result) {
			Log.i("ExampleVia", "Making log file operation is canceled");
			ApplicationManager.getInstance().addConnectionLog(model.Status.Error, "Logs generation cancelled");
			File logFile = Logger.locateLogFile();
			if (logFile != null && !logFile.delete()) {
				Log.w("ExampleVia", "Failed to delete log file: " + logFile.getAbsolutePath());
			}
		}

		@Override
        protected void onPostExecute(Void result) {
            // Cancelling the dialog already dismisses it, which matters because AsyncTask calls
            // onCancelled rather than this method after a cancel.
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Combines three independent root checks into one line, always in the order su, apk, tag; for
     * example, su and tag found gives the rooted text, " - ", then the su and tag labels, each
     * followed by "; ".
     */
    private static String isDeviceRootedString(Context context) {
        boolean isRootetSu = EnvironmentProvider.checkSu();
        boolean isRootetTag = EnvironmentProvider.checkTestKeysTag();
        boolean isRootetApk = EnvironmentProvider.checkSuperuserApk();

        if (!isRootetSu && !isRootetTag && !isRootetApk) {
            return context.getString(R.string.log_mail_root_permissions_not_rootet);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(context.getString(R.string.log_mail_root_permissions_rootet));
            sb.append(" - ");

            if (isRootetSu) {
                sb.append(context.getString(R.string.log_mail_root_permissions_su));
                sb.append("; ");
            }

            if (isRootetApk) {
                sb.append(context.getString(R.string.log_mail_root_permissions_apk));
                sb.append("; ");
            }

            if (isRootetTag) {
                sb.append(context.getString(R.string.log_mail_root_permissions_tag));
                sb.append("; ");
            }

            return sb.toString();
        }
    }

    /**
     * Nine "label: value" lines, each ending in a newline; the labels come from string resources
     * and the values from Build, the locale and EnvironmentProvider.
     */
    private static String makeInfo(Context context) {
        return context.getString(R.string.log_mail_via_version) + ": " +
               ViaApplication.getInstance().getAppVersionName() + "\n" +
               context.getString(R.string.log_mail_system_version) + ": " + Build.VERSION.RELEASE +
               "\n" +
               context.getString(R.string.log_mail_system_name) + ": " + context
                       .getString(R.string.system_name) + "\n" +
               context.getString(R.string.log_mail_model_info) + ": " + Build.MODEL + "\n" +
               context.getString(R.string.log_mail_device_name) + ": " + Build.DEVICE + "\n" +
               context.getString(R.string.log_mail_country_code) + ": " +
               context.getResources().getConfiguration().locale
                       .getCountry() + "\n" +
               context.getString(R.string.log_mail_wlan_ip_addr) + ": " + EnvironmentProvider
                       .getWlanIpAddress(context) + "\n" +
               context.getString(R.string.log_mail_root_permissions) + ": " + isDeviceRootedString(
                context) + "\n" +
               context.getString(R.string.log_mail_kernel_version) + ": " + EnvironmentProvider
                       .getKernelVersion() + "\n";
    }

    /**
     * try-with-resources closes the zip, which writes its central directory; an exception before
     * that leaves a partial file for onError to delete. A null from getLogFile makes the
     * FileOutputStream constructor throw NullPointerException.
     */
    private static void makeLogFile(Context context) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(getLogFile()), BUFFER_SIZE))) {
            // The entries go in this order: logcat, dmesg, ip addr, ip route, info, and then the
            // config only when a config file exists.
            writeCommandOutputToZip(
                    String.format(LOGCAT_COMMAND, ViaApplication.getInstance().getViaData().loggingLevel
                            .getOption()), FileName.logFileName(), zos);
            writeCommandOutputToZip(DMESG_COMMAND, FileName.dmesgFileName(), zos);
            writeCommandOutputToZip(IPADDR_COMMAND, FileName.ipAddrFileName(), zos);
            writeCommandOutputToZip(IPROUTE_COMMAND, FileName.ipRouteFileName(), zos);
            writeStringToZip(makeInfo(context), FileName.infoFileName(), zos);

            if (ConfigStorage.existsConfigFile(context)) {
                writeStringToZip(ConfigStorage.readConfigText(context), FileName.configFileName(),
                                 zos);
            }
        }
    }

    /**
     * Reuses the info text as the mail body, so the same device details appear both in the message
     * and inside the zip.
     */
    private static String makeMailBody(Context context) {
        return makeInfo(context) + "\n\n" +
               context.getString(R.string.log_mail_attached) + "\n";
    }

    public static void sendLogs(Context context) {
    	mContext = context;
        // executeOnExecutor on the thread pool lets this build run in parallel with other
        // AsyncTasks instead of waiting on the serial executor.
        new MakeLogFileTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Copies the command's standard output into a new zip entry; only stdout is read, so error
     * output is not stored.
     */
    private static void writeCommandOutputToZip(String command, String filename,
            ZipOutputStream zos) throws IOException {
        BufferedInputStream bis = null;
        Process process = null;

        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            try {
                process = Runtime.getRuntime().exec(command);
            } catch (IOException e) {
                // a command this device lacks leaves its entry out of the archive
                Log.w("ExampleVia", "Skipping " + command + ": " + e.getMessage());
                return;
            }
            bis = new BufferedInputStream(process.getInputStream(), BUFFER_SIZE);
            zos.putNextEntry(new ZipEntry(filename));
            int bytesRead;
            // read returns -1 at end of stream, which ends the loop once the command closes its
            // output.
            while ((bytesRead = bis.read(buffer, 0, BUFFER_SIZE)) > 0) {
                zos.write(buffer, 0, bytesRead);
            }
            zos.closeEntry();
        } finally {
            // the process is missing if the command could not be started
            if (process != null) {
                // The process is destroyed after its output has been drained, or at once if
                // writing to the zip failed.
                process.destroy();
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private static void writeStringToZip(String data, String filename, ZipOutputStream zos)
            throws IOException {
        // The string is stored as UTF-8 bytes in an entry of its own.
        zos.putNextEntry(new ZipEntry(filename));
        zos.write(data.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    /**
     * Each name is stamped when it is requested, to the minute with the zone offset, so entries in
     * one archive share a stamp unless a minute boundary falls between calls.
     */
    private static class FileName {
        private static final String COMMON_LOGS_NAME = "ExampleVIA";

        private static String config() {
            // Inserts the stamp before the extension: "via_config.xml" becomes "via_config-" plus
            // the stamp, then ".xml" is appended again.
            return "via_config.xml".replace(".xml", "-" + getDateTime()) + ".xml";
        }

        private static String dmesg() {
            return COMMON_LOGS_NAME + "-" + getDateTime() + ".dmesg";
        }

        private static String getDate() {
            // Only a SimpleDateFormat made fresh on each call is used, so no formatter is shared
            // between threads.
            return new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        }

        private static String getDateTime() {
            return new SimpleDateFormat("yyyy.MM.dd-HH.mm(Z)").format(new Date());
        }

        private static String info() {
            return COMMON_LOGS_NAME + "-" + getDateTime() + ".info";
        }

        private static String ipAddr() {
            return COMMON_LOGS_NAME + "-" + getDateTime() + ".IpAddr";
        }

        private static String ipRoute() {
            return COMMON_LOGS_NAME + "-" + getDateTime() + ".IpRoute";
        }

        private static String log() {
            return COMMON_LOGS_NAME + "-" + getDateTime() + ".log";
        }

        private static String logsZip() {
            // Date-only stamp, unlike the entries, so there is one archive name per day.
            return COMMON_LOGS_NAME + "-" + getDate() + ".logs.zip";
        }

        static String configFileName() {
            return FileName.config();
        }

        static String dmesgFileName() {
            return FileName.dmesg();
        }

        static String infoFileName() {
            return FileName.info();
        }

        static String ipAddrFileName() {
            return FileName.ipAddr();
        }

        static String ipRouteFileName() {
            return FileName.ipRoute();
        }

        static String logFileName() {
            return FileName.log();
        }

        static String logsZipFileName() {
            return FileName.logsZip();
        }
    }
}
