/*
 * Builds a diagnostics zip and offers it for sending from the device. sendLogs stores the context
 * and starts MakeLogFileTask, whose background step calls makeLogFile. makeLogFile streams the
 * output of several shell commands, a device info text and the stored configuration into one zip
 * file under the app's external files directory. When the task reaches onResult, doSendLogs
 * attaches that zip to a send intent with the same info text as the body. The static mContext
 * shared by these steps must be set by sendLogs before getLogFile can resolve the path.
 */
package com.cyletra.via;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.dialog.model.Status;

import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.ViaConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Logger {
	/* Logging command */
	private static final String LOGCAT_COMMAND = "logcat -d -v threadtime *:%s";
	private static final String DMESG_COMMAND = "dmesg";
	private static final String IPADDR_COMMAND = "ip addr";
	private static final String IPROUTE_COMMAND = "ip route";
	/**
	 * Used as the size of both buffered streams and the copy buffer in writeCommandOutputToZip.
	 */
	private static final int BUFFER_SIZE = 8 * 1024; // 8 KB
	/**
	 * Only sendLogs assigns this, and getLogFile dereferences it, so every path that builds or
	 * deletes the zip depends on sendLogs having run first.
	 */
	private static Context mContext;
	boolean isLoggingDisabled = false;

	/**
	 * Entry names carry a timestamp down to the minute, but the zip name carries only the day, so
	 * two runs on the same day write to the same zip path.
	 */
	private static class FileName {
		private static final String COMMON_LOGS_NAME = "ArubaVIA";

		private static String config() {
			// Inserts the timestamp before the extension, giving "via_config-<timestamp>.xml".
			return "via_config.xml".replace(".xml", "-" + getDateTime() + ".xml");
		}

		private static String getDateTime() {
			// The pattern gives year.month.day-hour.minute followed by the zone offset in
			// parentheses, and it uses the default locale and time zone.
			return new SimpleDateFormat("yyyy.MM.dd-HH.mm(Z)").format(new Date());
		}

		private static String getDate() {
			return new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		}

		private static String dmesg() {
			return COMMON_LOGS_NAME + "-" + getDateTime() + ".dmesg";
		}

		private static String info() {
			return COMMON_LOGS_NAME + "-" + getDateTime() + ".info";
		}

		private static String log() {
			return COMMON_LOGS_NAME + "-" + getDateTime() + ".log";
		}

		private static String ipAddr() {
			return COMMON_LOGS_NAME + "-" + getDateTime() + ".IpAddr";
		}

		private static String ipRoute() {
			return COMMON_LOGS_NAME + "-" + getDateTime() + ".IpRoute";
		}

		private static String logsZip() {
			return COMMON_LOGS_NAME + "-" + getDate() + ".logs.zip";
		}
	}

	/**
	 * Returns null when external storage is unavailable; doSendLogs and the cancel and error
	 * cleanups check for that.
	 */
	private static File getLogFile() {
		File filesDir = mContext.getExternalFilesDir(null);
		if (null != filesDir) {
			return new File(filesDir.getAbsolutePath(), FileName.logsZip());
		} else {
			Log.e("ArubaVia", "Failed to get directory for log file");
			return null;
		}
	}

	private static void makeLogFile(Context context) throws IOException {
		ZipOutputStream zos = null;
		try {
			// The zip is written in order: logcat, dmesg, ip addr, ip route, the info text, then
			// the config if there is one.
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(getLogFile()), BUFFER_SIZE));
			String logOption = ViaApplication.getInstance().getViaData().logLevel.getOption();
			// The level's one-letter option fills the "*:%s" filter; for example, WARNING gives
			// "logcat -d -v threadtime *:W". With -d, logcat dumps the buffer and exits, so the
			// copy loop reaches end of stream.
			writeCommandOutputToZip(String.format(LOGCAT_COMMAND, logOption), FileName.log(), zos);
			writeCommandOutputToZip(DMESG_COMMAND, FileName.dmesg(), zos);
			writeCommandOutputToZip(IPADDR_COMMAND, FileName.ipAddr(), zos);
			writeCommandOutputToZip(IPROUTE_COMMAND, FileName.ipRoute(), zos);
			writeStringToZip(makeInfo(context), FileName.info(), zos);
			// The config entry is added only when one has been stored.
			if (ConfigStorage.hasConfig(context)) {
				writeStringToZip(ConfigStorage.loadConfigText(context), FileName.config(), zos);
			}
			zos.close();
		} finally {
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Copies only the process's standard output into a new zip entry; standard error is not
	 * captured.
	 */
	private static void writeCommandOutputToZip(String command, String filename, ZipOutputStream zos) throws IOException {
		byte[] buf8kb = new byte[BUFFER_SIZE];

		BufferedInputStream in = null;
		Process process = null;
		try {
			// Runtime.exec(String) splits the command on whitespace, so none of the commands may
			// depend on shell features such as pipes or quoting.
			process = Runtime.getRuntime().exec(command);

			in = new BufferedInputStream(process.getInputStream(), BUFFER_SIZE);
			zos.putNextEntry(new ZipEntry(filename));
			// read returns -1 at end of stream, which ends the loop.
			for (int cBlockSize; (cBlockSize = in.read(buf8kb, 0, BUFFER_SIZE)) > 0; ) {
				zos.write(buf8kb, 0, cBlockSize);
			}
			zos.closeEntry();
		} finally {
			if (process != null) {
				// Destroys the process whether or not the copy finished.
				process.destroy();
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					// do nothing
				}
			}
		}
	}

	private static void writeStringToZip(String inputString, String filename, ZipOutputStream zos) throws IOException {
		zos.putNextEntry(new ZipEntry(filename));
		// getBytes() uses the platform default charset.
		zos.write(inputString.getBytes());
		zos.closeEntry();
	}

	public static void sendLogs(Context context) {
		mContext = context;
		// THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of queuing
		// behind them on the default serial executor.
		new MakeLogFileTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	private static void doSendLogs(Context context) {
		File file = getLogFile();
		// A missing or empty zip shows the "no logs" popup instead of sending.
		if (null == file || !file.exists() || file.length() <= 0) {
			ViaDialogs.showPopUp(context,
					R.string.log_noLogs_title,
					R.string.log_noLogs_msg);
			return;
		}

		// Prepare sending e-mail
		ViaConfig viaConfig = ViaApplication.getInstance().getViaData().authConfig;
		Intent sendMail = new Intent(Intent.ACTION_SEND);
		sendMail.setType("text/plain");
		// The config's model field, when non-empty, becomes the only recipient; otherwise the user
		// picks one.
		if (null != viaConfig && !TextUtils.isEmpty(viaConfig.model)) {
			sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] {viaConfig.model});
		}
		sendMail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.log_mail_subject));
		sendMail.putExtra(Intent.EXTRA_TEXT, makeMailBody(context));
		// FileProvider requires this authority to match a provider declared for the app, and the
		// zip's directory must be one that provider shares.
		sendMail.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
				"com.cyletra.via.provider", file));
		// Needed because the context may not be an Activity.
		sendMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(Intent.createChooser(sendMail,
					context.getString(R.string.send_logs_chooser_title)));
		} catch (final ActivityNotFoundException anfe) {
			ViaDialogs.showPopUp(context, R.string.log_noMailAccounts_title,
					R.string.log_noMailAccounts_msg);
		}
	}

	private static String makeMailBody(Context context) {
		String mailBody = makeInfo(context);
		return mailBody + "\n\n" + context.getString(R.string.log_mail_attached) + "\n";
	}

	/**
	 * Builds one "label: value" line per field; the same text becomes both the zip's info entry
	 * and the top of the mail body.
	 */
	private static String makeInfo(final Context context) {
		return context.getString(R.string.log_mail_via_version) + ": "
				+ ViaApplication.getInstance().getAppVersionName() + "\n"
				+ context.getString(R.string.log_mail_system_version) + ": "
				+ Build.VERSION.RELEASE + "\n" + context.getString(R.string.log_mail_system_name)
				+ ": " + context.getString(R.string.system_name) + "\n"
				+ context.getString(R.string.log_mail_model_info) + ": " + Build.MODEL + "\n"
				+ context.getString(R.string.log_mail_device_name) + ": " + Build.DEVICE + "\n"
				+ context.getString(R.string.log_mail_country_code) + ": "
				+ context.getResources().getConfiguration().locale.getCountry() + "\n"
				+ context.getString(R.string.log_mail_wlan_ip_addr) + ": "
				+ EnvironmentProvider.getWlanIpAddress(context) + "\n"
				+ context.getString(R.string.log_mail_root_permissions) + ": "
				+ isDeviceRootedString(context) + "\n"
				+ context.getString(R.string.log_mail_kernel_version) + ": "
				+ EnvironmentProvider.getKernelVersion() + "\n";
	}

	private static String isDeviceRootedString(final Context context) {
		boolean checkSu = EnvironmentProvider.checkSu();
		boolean checkSuperuserApk = EnvironmentProvider.checkSuperuserApk();
		boolean checkTestKeysTag = EnvironmentProvider.checkTestKeysTag();
		// The device counts as rooted if any one of the three checks succeeds.
		boolean isRooted = checkSu || checkSuperuserApk || checkTestKeysTag;
		String rootStatus;
		if (isRooted) {
			// Each failed check appends its label and "; ", so with su and test-keys true the
			// result is "<rooted> - <su>; <tag>; ", trailing separator included.
			StringBuilder builder = new StringBuilder(
					context.getString(R.string.log_mail_root_permissions_rootet));
			builder.append(" - ");

			if (checkSu) {
				builder.append(context.getString(R.string.log_mail_root_permissions_su));
				builder.append("; ");
			}
			if (checkSuperuserApk) {
				builder.append(context.getString(R.string.log_mail_root_permissions_apk));
				builder.append("; ");
			}
			if (checkTestKeysTag) {
				builder.append(context.getString(R.string.log_mail_root_permissions_tag));
				builder.append("; ");
			}
			rootStatus = builder.toString();
		} else {
			rootStatus = context.getString(R.string.log_mail_root_permissions_not_rootet);
		}
		return rootStatus;
	}

	/**
	 * Runs makeLogFile in the background behind a cancellable progress dialog, deletes the zip on
	 * cancel or error, and starts the send step from onResult.
	 */
	private static class MakeLogFileTask extends ViaAsyncTask<Void, Void> implements
			DialogInterface.OnCancelListener {

		private ProgressDialog mProgressDialog;

		public MakeLogFileTask(Context context) {
			super(context);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cancellable, and the task itself is its cancel
			// listener, so backing out of the dialog cancels the task.
			mProgressDialog = ProgressDialog.show(getContext(), null,
					getContext().getString(R.string.composing_log_file_wait), true, true, this);
			ApplicationManager.getInstance().addConnectionLog(Status.None,
					"Generating Logs...");
			// These checks only add an error line to the connection log when the server has
			// disabled client logging; log generation still goes ahead.
			if (ApplicationManager.getInstance().getViaData() != null &&
					ApplicationManager.getInstance().getViaData().authConfig != null &&
							ApplicationManager.getInstance().getViaData().authConfig.identity != null &&
							!ApplicationManager.getInstance().getViaData().authConfig.identity.clientLoggingEnabled){
				ApplicationManager.getInstance().addConnectionLog(Status.Error, "Client logging disabled in server.");
			}
		}

		@Override
		protected Void doInBackgroundImpl(Void... args) throws IOException {
			makeLogFile(getContext());
			return null;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Passes true so the background thread is interrupted.
			cancel(true);
		}

		@Override
		protected void onCancelled(Void result) {
			Log.i("ArubaVia", "Making log file operation is canceled");
			ApplicationManager.getInstance().addConnectionLog(Status.Error,
					"Logs generation cancelled");
			// Deletes any partly written zip so a later send cannot pick it up.
			File logFilePath = getLogFile();
			if (null != logFilePath) {
				logFilePath.delete();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onError(Exception e) {
			Log.e("ArubaVia", "Error making log file", e);
			ApplicationManager.getInstance().addConnectionLog(Status.Error,
					"Error generating log files");
			// Deletes the partly written zip here too.
			File logFilePath = getLogFile();
			if (null != logFilePath) {
				logFilePath.delete();
			}
		}

		@Override
		protected void onResult(Void result) {
			Log.i("ArubaVia", "Log file has been made");
			ApplicationManager.getInstance().addConnectionLog(Status.Success,
					"Logs generated successfully");
			// doSendLogs checks again that the zip exists and is not empty before it builds the
			// intent.
			doSendLogs(getContext());
		}
	}

}
