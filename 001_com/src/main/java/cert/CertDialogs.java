/*
 * Installs certificates into the app's private key store and offers dialogs to view, rename or
 * remove them. CertInstaller starts from a file, a scan of the SD card or the activity's VIEW
 * intent, and asks for a name and, for PKCS#12 files, a password. It then imports on a pool thread
 * with InstallCertTask, which deletes the source file when the import succeeds. Failures and
 * cancellations toast an error and call the listener with null. Content URIs are first copied into
 * a fresh folder that a nested installer's listener removes. The static part fetches details in
 * the background, shows them, and reports successful renames or removals through
 * CertActionListener.
 */
package cert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.ViaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.List;

public final class CertDialogs {

  /**
   * Tag shared by every log call in this class, including the static tasks.
   */
  private static final String TAG = "VpnClient";

  /**
   * Holds the activity that hosts its dialogs, toasts and intent, plus an optional listener that
   * each install flow reports to when it ends.
   */
  public static class CertInstaller {

    public interface InstallationListener {
      /**
       * Receives the name the certificate was stored under, or null when nothing was installed.
       */
      void onInstallationDone(String alias);
    }

    private final Activity activity;
    private final InstallationListener listener;

    public CertInstaller(Activity activity, InstallationListener listener) {
      this.activity = activity;
      this.listener = listener;
    }

    private void notifyDone(String alias) {
      if (listener != null) {
        listener.onInstallationDone(alias);
      }
    }

    /**
     * Strips the last extension: "client.p12" gives "client" and "a.b.crt" gives "a.b". ".p12"
     * stays whole because the dot is at index 0. A null file or an empty name gives null.
     */
    private String fileBaseName(File certFile) {
      String name = null;

      if (certFile != null) {
        String fileName = certFile.getName();

        if (!TextUtils.isEmpty(fileName)) {
          name = fileName;
          int i = fileName.lastIndexOf(".");
          if (i > 0) {
            name = fileName.substring(0, i);
          }
        }
      }

      return name;
    }

    /**
     * prefillErrorResId of -1 means no error line is shown. baseName must not be null, since its
     * length places the cursor.
     */
    private void showCredentialsDialog(File certFile, String baseName, int prefillErrorResId) {
      // The file type decides whether the password field is shown and whether an empty password is
      // rejected.
      final boolean pkcs12 = CertFiles.isPkcs12File(certFile);

      View view = View.inflate(activity, R.layout.cert_installer_credentials_dialog, null);

      final EditText password = view.findViewById(R.id.cert_installer_credentials_dlg_password);
      final EditText name = view.findViewById(R.id.cert_installer_credentials_dlg_name);

      if (prefillErrorResId != -1) {
        TextView tv = view.findViewById(R.id.cert_installer_credentials_dlg_error);
        tv.setText(prefillErrorResId);
        tv.setVisibility(View.VISIBLE);
      }

      if (pkcs12) {
        view.findViewById(R.id.cert_installer_credentials_dlg_password_msg).setVisibility(View.VISIBLE);
        password.setVisibility(View.VISIBLE);
      }

      name.setText(baseName);
      name.setSelection(baseName.length());

      new AlertDialog.Builder(activity)
        .setView(view)
        .setTitle(activity.getString(R.string.cert_installer_credentials_dlg_title, certFile.getName()))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            String pwd = password.getText().toString();
            String n = name.getText().toString();

            // The password is checked before the name. The OK click closes this dialog, so a
            // failed check opens a new one that keeps the typed name but not the password.
            if (pkcs12 && TextUtils.isEmpty(pwd)) {
              showCredentialsDialog(certFile, n, R.string.cert_installer_credentials_dlg_password_empty_error);

            } else if (TextUtils.isEmpty(n)) {
              showCredentialsDialog(certFile, n, R.string.cert_installer_credentials_dlg_name_empty_error);

            } else {
              // The import runs off the UI thread. The null argument is the task's empty varargs.
              new InstallCertTask(certFile, n, pwd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            }
          }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          // Both the Cancel button, through dialog.cancel(), and the back key end here, so either
          // one reports "not installed" and notifies with null.
          public void onCancel(DialogInterface dialog) {
            showError(R.string.cert_installer_cert_not_installed, false);
            finish();
          }
        })
        .show();
    }

    /**
     * One found file is installed directly and several are offered in a pick list. No file, or no
     * SD card, ends the flow with an error.
     */
    public void installFromSdCard() {
      if (EnvironmentProvider.isSdCardPresent()) {
        final List<File> certFiles = CertFiles.findCertFiles();

        if (!certFiles.isEmpty()) {
          if (certFiles.size() > 1) {
            new AlertDialog.Builder(activity)
              .setTitle(R.string.cert_installer_pick_cert_file_title)
              .setItems(CertFiles.toRelativePaths(certFiles), (dlg, i) -> onCertPicked(certFiles, dlg, i))
              .setOnCancelListener(this::onPickCancelled)
              .show();
          } else {
            installFile(certFiles.get(0));
          }
        } else {
          showError(R.string.cert_installer_no_cert_file_found, false);
          finish();
        }
      } else {
        showError(R.string.cert_installer_sdcard_not_present, false);
        finish();
      }
    }

    /**
     * The file must exist and pass CertFileFilter. Either failure is reported with the
     * warning-level log and a long toast.
     */
    public void installFile(File certFile) {
      if (certFile != null && certFile.exists()) {

        if (new CertFiles.CertFileFilter().accept(certFile)) {
          Log.i(TAG, "[VIA certificate installer] Install from file " + certFile);
          showCredentialsDialog(certFile, fileBaseName(certFile), -1);

        } else {
          showError(R.string.cert_installer_cert_unknown_error, true);
          finish();
        }
      } else {
        showError(R.string.cert_installer_cert_missing_error, true);
        finish();
      }
    }

    /**
     * Only an ACTION_VIEW intent that carries a data URI starts the import. Anything else is
     * reported as a missing certificate.
     */
    public void installFromIntent() {
      Intent i = activity.getIntent();

      if (i != null && Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
        Log.i(TAG, "[VIA certificate installer] Install from activity intent");
        new IntentCertTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

      } else {
        showError(R.string.cert_installer_cert_missing_error, true);
        finish();
      }
    }

    /**
     * Only notifies the listener with null. It does not close the activity.
     */
    private void finish() {
      notifyDone(null);
    }

    private void onCertPicked(List<File> certFiles, DialogInterface dlg, int i) {
      installFile(certFiles.get(i));
    }

    private void onPickCancelled(DialogInterface dialogInterface) {
      finish();
    }

    private void showError(int messageResId, boolean logStackTrace) {
      showMessage(activity, messageResId, "[VIA certificate installer]", logStackTrace);
    }

    private void showInfo(String message, boolean logStackTrace) {
      logAndToast(activity, message, "[VIA certificate installer]", logStackTrace);
    }

    /**
     * Turns the intent URI into a local File. A content URI is copied into a new folder under the
     * app files dir and marked deleteOnFinish. A file URI is used in place.
     */
    private class IntentCertTask extends AsyncTask<Void, Void, Boolean> {

      private File file;
      private boolean deleteOnFinish;

      @Override
      protected Boolean doInBackground(Void... voids) {
        boolean result = false;

        Cursor cursor = null;
        try {
          Intent i = activity.getIntent();
          Uri uri = i.getData();
          String scheme = uri.getScheme();

          if ("content".equals(scheme)) {
            ContentResolver cr = activity.getContentResolver();
            // Only the display name is queried. It becomes the local file name.
            cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

            cursor.moveToFirst();

            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // Without a display-name column no file is made and the task returns false.
            if (nameIndex >= 0) {
              String name = cursor.getString(nameIndex);
              try (InputStream in = cr.openInputStream(uri)) {

                // keep only the last path segment of the provided name, in a fresh folder so no
                // app file is overwritten
                File importDir = File.createTempFile("cert", null, activity.getFilesDir());
                // createTempFile reserves a unique name. Deleting the file and calling mkdir
                // reuses that name as a private directory for the copy.
                importDir.delete();
                importDir.mkdir();
                // For example, a display name "../x/client.p12" becomes "client.p12" inside
                // importDir.
                file = new File(importDir, new File(name).getName());
                deleteOnFinish = true;
                FileOutputStream os = new FileOutputStream(file);

                try {
                  ViaHelper.copyStream(in, os);
                  // Success is set only after the whole stream is copied, so a partial copy
                  // reports failure.
                  result = true;
                } finally {
                  os.close();
                  in.close();
                }
              } catch (Exception e) {
                Log.w(TAG, "[VIA certificate installer] Error downloading certificate", e);
              } finally {
                cursor.close();
              }
            } else {
              Log.w(TAG, "[VIA certificate installer] Cannot get certificate name");
            }

          } else if ("file".equals(scheme)) {
            // The file is used where it is and is not deleted by this task's cleanup listener.
            file = new File(uri.getPath());
            deleteOnFinish = false;
            result = true;
          }
        } catch (Exception e) {
          Log.w(TAG, "[VIA certificate installer] Error installing certificate", e);
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return result;
      }

      @Override
      protected void onPostExecute(Boolean isCertDownloaded) {
        // On success a second CertInstaller runs the normal file flow. Its listener cleans up the
        // copy before forwarding the result to this installer's listener.
        if (isCertDownloaded)  {
          InstallationListener li = new InstallationListener() {
            @Override
            public void onInstallationDone(String alias) {
              // After a successful import InstallCertTask has already removed the file, so this
              // delete matters after a failed or cancelled install.
              if (deleteOnFinish && file != null && file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                  Log.w(TAG, "[VIA certificate installer] Cannot delete cert file " + String.valueOf(file));
                }
              }
              if (deleteOnFinish && file != null) {
                // File.delete on a directory succeeds only if the directory is empty. Its result
                // is ignored.
                file.getParentFile().delete();
              }

              notifyDone(alias);
            }
          };
          new CertInstaller(activity, li).installFile(file);

        } else {
          showError(R.string.cert_installer_cert_installation_error, true);
          finish();
        }
      }
    }

    /**
     * Shows a progress dialog on the UI thread, imports in the background, then dismisses the
     * dialog and reports the result on the UI thread.
     */
    private class InstallCertTask extends AsyncTask<Void, Void, Boolean> {

      private final File certFile;
      private final String certName;
      private final String password;

      private ProgressDialog progressDialog;

      private InstallCertTask(File certFile, String certName, String password) {
        this.certFile = certFile;
        this.certName = certName;
        this.password = password;
      }

      @Override
      protected Boolean doInBackground(Void... voids) {
        boolean result;

        PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();

        try {
          // PKCS#12 files are imported with their key. Other formats go through
          // installCertificateFile. Both take the password and the chosen name.
          if (CertFiles.isPkcs12File(certFile)) {
            store.importPkcs12File(certFile, password, certName);
          } else {
            store.installCertificateFile(certFile, password, certName);
          }
          result = true;

        } catch (AppErrorException e) {
          Log.w(TAG, "[VIA certificate installer] Cannot install cert from file " + certFile, e);
          result = false;
        }
        return result;
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.cert_installer_cert_installation));
      }

      @Override
      protected void onPostExecute(Boolean isCertInstalled) {
        progressDialog.dismiss();

        if (isCertInstalled) {
          // On success the source file is deleted whatever its origin, whether it was an SD card
          // file, a file URI or the private copy.
          boolean deleted = certFile.delete();
          if (!deleted) {
            Log.w(TAG, "[VIA certificate installer] Cannot delete cert file " + certFile);
          }

          showInfo(activity.getString(R.string.cert_installer_cert_is_installed, certName), false);
          // The reported alias is the name the user typed, not the file name.
          notifyDone(certName);

        } else {
          showError(R.string.cert_installer_cert_installation_error, true);
          finish();
        }
      }
    }
  }

  /**
   * Called on the UI thread, and only after a rename or removal succeeds.
   */
  public interface CertActionListener {
    void onRemoved();
    void onRenamed(String newAlias);
  }

  /**
   * Reads the common name and certificate for an alias, then always opens the details dialog. If
   * the read fails, the fields stay null and the dialog still shows the alias.
   */
  private static class FetchDetailsTask extends AsyncTask<Void, Void, CertDetails> {

    private final Activity activity;
    private final String alias;
    private final CertActionListener listener;

    private FetchDetailsTask(Activity activity, String alias, CertActionListener listener) {
      this.activity = activity;
      this.alias = alias;
      this.listener = listener;
    }

    @Override
    protected CertDetails doInBackground(Void... voids) {
      CertificateStore store = CertificateStore.getInstance();

      CertDetails certDetails = new CertDetails();
      certDetails.alias = alias;

      try {
        certDetails.commonName = store.getCommonName(alias);
        certDetails.certificate = store.getCertificate2(alias);

      } catch (AppErrorException e) {
        Log.w(TAG, "Cannot get " + alias + " certificate details", e);

        // doInBackground is off the UI thread, so the toast is posted to it.
        activity.runOnUiThread(() -> showMessage(activity, R.string.cert_details_dlg_getting_details_error, null, true));
      }

      return certDetails;
    }

    @Override
    protected void onPostExecute(CertDetails certDetails) {
      showDetailsDialog(activity, certDetails, listener);
    }
  }

  private static class RenameCertTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final String alias;
    private final String newAlias;
    private final CertActionListener listener;

    private RenameCertTask(Activity activity,
                           String alias,
                           String newAlias,
                           CertActionListener listener) {

      this.activity = activity;
      this.alias = alias;
      this.newAlias = newAlias;
      this.listener = listener;
    }

    /**
     * Runs on the calling thread. A lookup error is logged and treated as "not taken", which lets
     * the rename go ahead.
     */
    private static boolean isAliasTaken(String alias) {
      PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();

      boolean result = false;

      try {
        result = store.hasAlias(alias);

      } catch (AppErrorException e) {
        Log.w(TAG, "Checking " + alias + " certificate failed", e);
      }
      return result;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean result = true;

      PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();

      try {
        store.renameAlias(alias, newAlias);

      } catch (AppErrorException e) {
        Log.w(TAG, "Renaming " + alias + " certificate failed", e);

        // The error toast is posted to the UI thread. onPostExecute then skips the listener
        // because the result is false.
        activity.runOnUiThread(() -> showMessage(activity, R.string.cert_details_dlg_cert_renaming_error, null, true));

        result = false;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
      // The listener gets the new alias only when renameAlias did not throw.
      if (isSuccess && listener != null) {
        listener.onRenamed(newAlias);
      }
    }
  }

  private static class RemoveCertTask extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final String alias;
    private final CertActionListener listener;

    private RemoveCertTask(Activity activity,
                           String alias,
                           CertActionListener listener) {

      this.activity = activity;
      this.alias = alias;
      this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      boolean result = true;

      PrivateKeyStore store = CertificateStore.getInstance().getPrivateKeyStorage();

      try {
        store.deleteAlias(alias);

      } catch (AppErrorException e) {
        Log.w(TAG, "Removing " + alias + " certificate failed", e);

        // As with renaming, the error toast is posted to the UI thread and the listener is skipped
        // on failure.
        activity.runOnUiThread(() -> showMessage(activity, R.string.cert_details_dlg_cert_removing_error, null, true));

        result = false;
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
      if (isSuccess && listener != null) {
        listener.onRemoved();
      }
    }
  }

  /**
   * Plain holder passed from FetchDetailsTask to showDetailsDialog. commonName and certificate are
   * null when fetching failed.
   */
  private static class CertDetails {
    public String alias;
    public String commonName;
    public X509Certificate certificate;
  }

  /**
   * Returns at once. The details dialog opens later on the UI thread.
   */
  public static void showCertDetails(Activity activity, String alias, CertActionListener listener) {
    new FetchDetailsTask(activity, alias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
  }

  /**
   * The KeyChain callback can arrive off the UI thread, so the caller's listener is re-posted to
   * it. KeyChain passes a null alias when nothing was chosen.
   */
  public static void choosePrivateKeyAlias(final Activity activity, String alias, final KeyChainAliasCallback listener) {
    KeyChainAliasCallback lis = new KeyChainAliasCallback() {
      @Override
      public void alias(final String chosenAlias) {
        if (listener != null) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              listener.alias(chosenAlias);
            }
          });
        }
      }
    };
    // Any key type, any issuer, no host and port -1, with alias preselected in the system picker.
    KeyChain.choosePrivateKeyAlias(activity, lis, null, null, null, -1, alias);
  }

  /**
   * The Rename button stays disabled until the edited alias is non-empty and differs from the
   * current one. Remove asks for confirmation first.
   */
  private static void showDetailsDialog(final Activity activity, final CertDetails details, final CertActionListener listener) {
    View view = View.inflate(activity, R.layout.cert_details_dialog, null);

    final EditText etAlias = view.findViewById(R.id.cert_details_dlg_alias);
    TextView tvCommonName = view.findViewById(R.id.cert_details_dlg_cn);
    TextView tvDesc = view.findViewById(R.id.cert_details_dlg_description);

    etAlias.setText(details.alias);
    etAlias.setSelection(details.alias.length());

    tvCommonName.setText(details.commonName);

    if (details.certificate != null) {
      // Without a certificate the description keeps the layout's default text.
      tvDesc.setText(details.certificate.toString());
    }

    AlertDialog.Builder builder = ViaDialogs.viaDialogBuilder(activity);
    builder.setTitle(R.string.cert_details_dlg_title);
    builder.setView(view);

    builder.setNegativeButton(android.R.string.cancel, (d, w) -> cancelDialog(d, w));
    builder.setPositiveButton(R.string.button_rename, (d, w) -> renameCert(etAlias, activity, details, listener, d, w));
    builder.setNeutralButton(R.string.button_remove, (d, w) -> confirmRemove(activity, details, listener, d, w));

    final AlertDialog alertDialog = builder.create();

    // The watcher is added after setText, so filling in the initial alias does not trigger it.
    etAlias.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable s) {
        String newAlias = etAlias.getText().toString();

        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (!TextUtils.isEmpty(newAlias) && !details.alias.equals(newAlias)) {
          button.setEnabled(true);
        } else {
          button.setEnabled(false);
        }
      }
    });

    alertDialog.show();
    // Disabled after show(), because getButton returns null before it. The alias starts unchanged,
    // so Rename starts disabled.
    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
  }

  /**
   * The prefix is added only to the logged line, not to the toast. logStackTrace chooses a warning
   * log with a long toast, or an info log with a short toast.
   */
  private static void logAndToast(Context context, String message, String prefix, boolean logStackTrace) {
    String messageToLog = message;
    if (!TextUtils.isEmpty(prefix)) {
      messageToLog = prefix + " " + messageToLog;
    }

    if (logStackTrace) {
      Log.w(TAG, messageToLog);
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    } else {
      Log.i(TAG, messageToLog);
      Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
  }

  private static void showMessage(Context context, int resIdMessage, String prefix, boolean logStackTrace) {
    logAndToast(context, context.getString(resIdMessage), prefix, logStackTrace);
  }

  private static void cancelDialog(DialogInterface dlg, int btn) {
    dlg.cancel();
  }

  /**
   * The alias check queries the store synchronously on the click thread. A taken name shows a
   * popup and starts no rename.
   */
  private static void renameCert(EditText etAlias, Activity activity, CertDetails details,
                                 CertActionListener listener, DialogInterface dialog, int which) {
    String newAlias = etAlias.getText().toString();

    if (!RenameCertTask.isAliasTaken(newAlias)) {
      new RenameCertTask(activity, details.alias, newAlias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    } else {
      ViaDialogs.showPopUp(activity, R.string.cert_details_dlg_rename_failed_title,
                           R.string.cert_details_dlg_rename_failed_exists_msg);

    }
  }

  /**
   * Opens a confirmation dialog. Only its positive button starts the background removal.
   */
  private static void confirmRemove(final Activity activity, final CertDetails details, final CertActionListener listener,
                                    DialogInterface dialog, int which) {
    DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
          new RemoveCertTask(activity, details.alias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
      }
    };
    ViaDialogs.showDialog(activity, R.string.cert_details_dlg_remove_title,
                          R.string.cert_details_dlg_remove_msg, li);
  }

  /**
   * Only the SYSTEM location is handled. For any other location an error is logged and the
   * listener is never called.
   */
  public static void chooseKeyStoreAlias(CertFiles.StorageLocation location, Activity activity, String alias, KeyChainAliasCallback listener) {
    if (CertFiles.StorageLocation.SYSTEM == location) {
      Log.i(TAG, "cert store type is system");
      choosePrivateKeyAlias(activity, alias, listener);
    } else {
      Log.e(TAG, String.format("Unknown key store type %s", location));
    }
  }
}
