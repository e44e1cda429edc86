/*
 * Gives activities three certificate features: picking a key alias, managing entries in the app's
 * own key store, and installing a certificate file. Alias choice goes either to the system
 * KeyChain picker or to a list dialog built from CertificateStore. Details, rename and remove each
 * run as an AsyncTask on the thread-pool executor and report back through CertActionListener.
 * CertInstallFlow finds a file (SD card listing, a given file, or a VIEW intent URI copied into a
 * private temporary folder), checks it, asks for credentials, installs in the background and ends
 * by passing the installed name, or null, to its InstallationCallback. Failures in the background
 * are logged, and the toasts for them are posted to the UI thread.
 */
package app.vpn.core;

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

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.ViaHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * CertInstaller adds client certificate installation capabilities to activities.
 * <p>
 * CertInstaller searches for certificate files on SD card and from VIEW intents and reports
 * the name of the installed certificate.
 * Installation happens in a background task so the calling activity must supply a callback to handle
 * the result.
 * <p>
 * Usage: the calling activity has to call one of the public installation methods.
 * Possible entry points to a certificate installation scenario:
 * <ul>
 * <li>1. Calling pickCertFile to search for certificate files on the SD card;</li>
 * <li>2. Calling installFromFile if a calling activity knows what to install from where;</li>
 * <li>3. Calling installFromIntent if the activity was called from VIEW intent</li>
 * </ul>
 * CertInstaller will check the context of the installation: valid certificate installation
 * file present, SD card present, etc.
 * If more than one file is found on the SD card the user is presented with a file picker dialog.
 * <p>
 * The user must enter a password to unlock .pfx and .p12 files and must provide a name
 * for the certificate. The suggested name is created from the file name by stripping extension.
 * <p>
 * Successful installation passes the certificate name to the installation callback if supplied,
 * otherwise the callback receives null.
 * <p>
 * Installation can fail in different stages with possible error messages:
 * <ul>
 * <li>1. no certificate file found (or access denied) -&gt; error message</li>
 * <li>2. empty password or name -&gt; user is asked to retry with error message</li>
 * <li>3. installation error, cannot save file ...)  -&gt; error message</li>
 * </ul>
 */
public abstract class CertInstaller {

    /**
     * Package-visible entry to the toast helper for a string resource; msgPrefix only goes into
     * the log line, never into the toast text.
     */
    static void showResourceToast(Context context, int messageId, String msgPrefix, boolean isError) {
        showLocalizedToast(context, messageId, msgPrefix, isError);
    }

    /**
     * Same as showResourceToast, but for text that has already been resolved or formatted.
     */
    static void showPrefixedToast(Context context, String message, String msgPrefix, boolean isError) {
        showToast(context, message, msgPrefix, isError);
    }

    /**
     * SYSTEM picks through KeyChain, PRIVATE from the app's own key store; any other type is logged
     * and the callback is never called.
     */
    public static void chooseCertificateAlias(CertFiles.CertLocation storeType, Activity activity, String alias, KeyChainAliasCallback callback) {
        // Enum constants are singletons, so identity comparison is enough; a null storeType
        // matches neither branch and ends in the error log without calling the callback.
        if (CertFiles.CertLocation.SYSTEM == storeType) {
            Log.i("VpnClient", "cert store type is system");
            chooseKeyAlias(activity, alias, callback);
        } else if (CertFiles.CertLocation.PRIVATE == storeType) {
            Log.i("VpnClient", "cert store type is private");
            choosePrivateAlias(activity, alias, callback);
        } else {
            Log.e("VpnClient", String.format("Unknown key store type %s", storeType));
        }
    }

    /**
     * Opens the system key picker with alias preselected and hands the chosen alias, null when the
     * user backs out, to callback on the UI thread; a null callback simply discards the choice.
     */
    public static void chooseKeyAlias(final Activity activity, String alias, final KeyChainAliasCallback callback) {
        // Null key types and issuers apply no filter, a null host with port -1 gives the picker no
        // server hint, and the last argument preselects the current alias.
        KeyChain.choosePrivateKeyAlias(activity,
                new KeyChainAliasCallback() {
                    @Override
                    public void alias(String chosenAlias) {
                        if (callback != null) {
                            // The chosen alias is re-posted to the UI thread so the callback can
                            // safely update views.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.alias(chosenAlias);
                                }
                            });
                        }
                    }
                }, null, null, null, -1, alias);
    }

    /**
     * Lists the aliases of the app's key store with the current one checked; the callback gets the
     * chosen alias, or null when the list is cancelled.
     */
    private static void choosePrivateAlias(Activity activity, String alias, final KeyChainAliasCallback callback) {
        // A missing store or a listing failure leaves the list empty, so the dialog still opens,
        // under the "no certificates" title.
        List<String> aliases = new ArrayList<>();
        CertificateStore store = CertificateStore.getInstance();
        try {
            if (store != null) {
                aliases.addAll(store.listAliases());
            }
        } catch (CertInstallException e) {
            Log.w("VpnClient", "Cannot list the private key store", e);
        }
        final String[] items = aliases.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(items.length == 0 ? R.string.cert_chooser_dlg_title_no_certs : R.string.cert_chooser_dlg_title_select_cert)
                .setSingleChoiceItems(items, aliases.indexOf(alias), (dialog, which) -> {
                    // Single-choice lists do not close on a tap by themselves, so the dialog is
                    // dismissed before the choice is reported.
                    dialog.dismiss();
                    callback.alias(items[which]);
                })
                .setOnCancelListener(dialog -> callback.alias(null))
                .show();
    }

    private static void showLocalizedToast(Context context, int messageId, String msgPrefix, boolean isError) {
        showToast(context, context.getString(messageId), msgPrefix, isError);
    }

    private static void showToast(Context context, String message, String msgPrefix, boolean isError) {
        // With prefix "[VIA certificate installer]" and message "Installed", the log gets "[VIA
        // certificate installer] Installed" while the toast shows only "Installed"; an empty or
        // null prefix logs the bare message.
        String logMessage;
        if (!TextUtils.isEmpty(msgPrefix)) {
            logMessage = msgPrefix + " " + message;
        } else {
            logMessage = message;
        }

        // Errors are logged as warnings and stay on screen for the long duration; other messages
        // are logged as info and shown briefly.
        if (isError) {
            Log.w("VpnClient", logMessage);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            Log.i("VpnClient", logMessage);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called on the UI thread from the tasks' onPostExecute, and only after the store operation
     * succeeded; failures show a toast instead.
     */
    public interface CertActionListener {
        void onRemoved();

        void onRenamed(String newAlias);
    }

    /**
     * Shows the details of a key store entry, with Rename and Remove. When fetching fails, the
     * dialog still opens with the alias alone.
     */
    public static void showCertDetails(Activity activity, String alias, CertActionListener listener) {
        // The details are fetched in the background and the dialog opens in onPostExecute, on the
        // UI thread.
        new FetchDetailsTask(activity, alias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Holder passed from the background fetch to the dialog; commonName and certificate stay null
     * when the lookup fails.
     */
    private static class CertDetails {
        String alias;
        String commonName;
        X509Certificate certificate;
    }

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
        protected CertDetails doInBackground(Void... noParams) {
            // Creates the result before the lookup so that even a failed fetch returns a holder
            // with the alias set.
            CertificateStore store = CertificateStore.getInstance();
            CertDetails details = new CertDetails();
            details.alias = alias;
            try {
                // If getCommonName throws, the certificate is not read either, so both stay null;
                // if only getCertificate2 throws, the common name already read is kept.
                details.commonName = store.getCommonName(alias);
                details.certificate = store.getCertificate2(alias);
            } catch (CertInstallException e) {
                Log.w("VpnClient", "Cannot get " + alias + " certificate details", e);
                // doInBackground runs on a worker thread, so the error toast has to be posted to
                // the UI thread.
                activity.runOnUiThread(() -> showResourceToast(activity, R.string.cert_details_dlg_getting_details_error, null, true));
            }
            // Returned even after a failure, so the dialog still opens and Rename and Remove
            // remain usable.
            return details;
        }

        @Override
        protected void onPostExecute(CertDetails details) {
            showDetailsDialog(activity, details, listener);
        }
    }

    /**
     * Renames a store entry in the background and tells the listener the new alias once it
     * succeeds.
     */
    private static class RenameCertTask extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final String alias;
        private final String newAlias;
        private final CertActionListener listener;

        private RenameCertTask(Activity activity, String alias, String newAlias, CertActionListener listener) {
            this.activity = activity;
            this.alias = alias;
            this.newAlias = newAlias;
            this.listener = listener;
        }

        /**
         * A lookup failure counts as "not taken", so the rename goes ahead.
         */
        private static boolean isAliasTaken(String alias) {
            try {
                // Runs on the caller's thread; renameCert calls it from the dialog's button
                // handler, so this store lookup happens on the UI thread.
                return CertificateStore.getInstance().getKeyHelper().hasAlias(alias);
            } catch (CertInstallException e) {
                Log.w("VpnClient", "Checking " + alias + " certificate failed", e);
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(Void... noParams) {
            try {
                // Any CertInstallException here means the old alias is kept and the listener is
                // not told.
                CertificateStore.getInstance().getKeyHelper().renameAlias(alias, newAlias);
                return true;
            } catch (CertInstallException e) {
                Log.w("VpnClient", "Renaming " + alias + " certificate failed", e);
                activity.runOnUiThread(() -> showResourceToast(activity, R.string.cert_details_dlg_cert_renaming_error, null, true));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // doInBackground only returns true or false, so unboxing cannot fail; a null listener
            // is allowed and simply gets no notice.
            if (isSuccess && listener != null) {
                listener.onRenamed(newAlias);
            }
        }
    }

    /**
     * Deletes a store entry in the background and calls onRemoved only after the deletion
     * succeeded.
     */
    private static class RemoveCertTask extends AsyncTask<Void, Void, Boolean> {
        private final Activity activity;
        private final String alias;
        private final CertActionListener listener;

        private RemoveCertTask(Activity activity, String alias, CertActionListener listener) {
            this.activity = activity;
            this.alias = alias;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... noParams) {
            try {
                // On failure the entry is left in place, an error toast is shown and false is
                // returned.
                CertificateStore.getInstance().getKeyHelper().removeEntry(alias);
                return true;
            } catch (CertInstallException e) {
                Log.w("VpnClient", "Removing " + alias + " certificate failed", e);
                activity.runOnUiThread(() -> showResourceToast(activity, R.string.cert_details_dlg_cert_removing_error, null, true));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The listener is optional; nothing is reported when removal fails or no listener was
            // given.
            if (isSuccess && listener != null) {
                listener.onRemoved();
            }
        }
    }

    /**
     * Builds the details dialog: an editable alias, the common name and the certificate's toString
     * dump, with Cancel, Rename and Remove buttons.
     */
    private static void showDetailsDialog(final Activity activity, final CertDetails details, final CertActionListener listener) {
        View view = View.inflate(activity, R.layout.cert_details_dialog, null);
        final EditText aliasEdit = (EditText) view.findViewById(R.id.cert_details_dlg_alias);
        TextView commonName = (TextView) view.findViewById(R.id.cert_details_dlg_cn);
        TextView description = (TextView) view.findViewById(R.id.cert_details_dlg_description);

        aliasEdit.setText(details.alias);
        // Places the cursor after the last character so the user can extend or trim the current
        // name.
        aliasEdit.setSelection(details.alias.length());
        commonName.setText(details.commonName);
        // Without a certificate the description keeps whatever the layout sets for it.
        if (details.certificate != null) {
            description.setText(details.certificate.toString());
        }

        // Rename reads the field's text at click time, and Remove opens a confirmation instead of
        // deleting at once.
        final AlertDialog dialog = ViaDialogs.viaDialogBuilder(activity)
                .setTitle(R.string.cert_details_dlg_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setPositiveButton(R.string.button_rename, (d, which) -> renameCert(activity, details, aliasEdit.getText().toString(), listener))
                .setNeutralButton(R.string.button_remove, (d, which) -> confirmRemove(activity, details, listener))
                .create();

        aliasEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newAlias = aliasEdit.getText().toString();
                Button rename = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // With current alias "work", typing "work2" enables Rename; clearing the field or
                // typing "work" again disables it.
                rename.setEnabled(!TextUtils.isEmpty(newAlias) && !details.alias.equals(newAlias));
            }
        });

        dialog.show();
        // The button exists only after show(); it stays off until the name changes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * The duplicate check runs right away; a taken name shows a pop-up and starts no task,
     * otherwise the rename runs in the background.
     */
    private static void renameCert(Activity activity, CertDetails details, String newAlias, CertActionListener listener) {
        if (!RenameCertTask.isAliasTaken(newAlias)) {
            new RenameCertTask(activity, details.alias, newAlias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            ViaDialogs.showPopUp(activity, R.string.cert_details_dlg_rename_failed_title,
                    R.string.cert_details_dlg_rename_failed_exists_msg);
        }
    }

    /**
     * Asks for confirmation before deleting; the listener only hears about it through
     * RemoveCertTask.
     */
    private static void confirmRemove(final Activity activity, final CertDetails details, final CertActionListener listener) {
        ViaDialogs.showDialog(activity, R.string.cert_details_dlg_remove_title, R.string.cert_details_dlg_remove_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirming button removes the entry.
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            new RemoveCertTask(activity, details.alias, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                        }
                    }
                });
    }

    /**
     * Drives one installation for an activity; every outcome it reports goes through
     * notifyInstallationDone, with the installed name on success and null, via finish(),
     * otherwise.
     */
    public static class CertInstallFlow {
        private final Activity activity;
        private final InstallationCallback callback;

        public CertInstallFlow(Activity activity, InstallationCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * Search for certificate files on SD card and start installation flow.
         * If no file found show error message.
         * If only a single file found ask for credentials.
         * If more than one file found display a picker with a select list of the found files and
         * ask for credentials once one is selected.
         */
        public void pickCertFile() {
            // Without an SD card the flow ends at once with an informational toast and a null
            // result.
            if (EnvironmentProvider.isSdCardPresent()) {
                final List<File> pairs = CertFiles.listCertFiles();
                if (!pairs.isEmpty()) {
                    // Only two or more files need the picker; a single file goes straight to
                    // installFromFile.
                    if (pairs.size() > 1) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.cert_installer_pick_cert_file_title)
                                .setItems(CertFiles.toRelativePaths(pairs), (dialog, which) -> onFileSelected(pairs, dialog, which))
                                .setOnCancelListener(dialog -> onPickerCancelled(dialog))
                                .show();
                    } else {
                        installFromFile(pairs.get(0));
                    }
                } else {
                    // An empty listing is not treated as an error: it shows an informational toast
                    // and the callback gets null.
                    showResourceMessage(R.string.cert_installer_no_cert_file_found, false);
                    finish();
                }
            } else {
                showResourceMessage(R.string.cert_installer_sdcard_not_present, false);
                finish();
            }
        }

        /**
         * Validate certificate file and install the certificate.
         * Called either from the activity when it knows a certificate file to be installed.
         *
         * @param file certificate file to install
         */
        public void installFromFile(File file) {
            // A null or non-existent file ends the flow with an error toast and a null result.
            if (file != null && file.exists()) {
                // Only files the CertFiles filter accepts go on; anything else ends with the
                // unknown-certificate error.
                if (new CertFiles.CertFileFilter().accept(file)) {
                    Log.i("VpnClient", "[VIA certificate installer] Installing certificate from file");
                    String certName = stripExtension(file);
                    // stripExtension returns null only for a null file or an empty name, and then
                    // "certificate" is suggested.
                    certName = certName == null ? "certificate" : certName;
                    // -1 opens the credentials dialog without an error line.
                    showCredentialsDialog(file, certName, -1);
                } else {
                    showResourceMessage(R.string.cert_installer_cert_unknown_error, true);
                    finish();
                }
            } else {
                showResourceMessage(R.string.cert_installer_cert_missing_error, true);
                finish();
            }
        }

        /**
         * Handle the case when the activity was called from VIEW intent with installation data.
         * If files cannot be opened directly through a file URI then ContentResolver
         * is used to open a data stream to the file data.
         */
        public void installFromIntent() {
            Intent intent = activity.getIntent();
            // Needs a VIEW action with a data URI; resolving and copying that URI happen in
            // CertFromIntentTask, off the UI thread.
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                Log.i("VpnClient", "[VIA certificate installer] Install from activity intent");
                new CertFromIntentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                showResourceMessage(R.string.cert_installer_cert_missing_error, true);
                finish();
            }
        }

        /**
         * Reports a null name to the callback; it does not close the activity.
         */
        private void finish() {
            notifyInstallationDone(null);
        }

        private void notifyInstallationDone(String certName) {
            if (callback != null) {
                callback.onInstallationDone(certName);
            }
        }

        /**
         * Remove file extension from certificate file to get default certificate name.
         *
         * @param certFile the certificate file
         * @return certificate file name without extension, or null if the file has no name
         */
        private String stripExtension(File certFile) {
            // "client.p12" gives "client" and "a.b.pfx" gives "a.b"; ".p12" stays ".p12" because a
            // dot at index 0 is not stripped, and "cert" stays unchanged.
            String certFileName = null;
            if (certFile != null) {
                String fileName = certFile.getName();
                if (!TextUtils.isEmpty(fileName)) {
                    certFileName = fileName;
                    int extension = certFileName.lastIndexOf(".");
                    if (extension > 0) {
                        certFileName = certFileName.substring(0, extension);
                    }
                }
            }
            return certFileName;
        }

        // called from file picker when at least two cert files are found on sd card
        private void onFileSelected(List pairs, DialogInterface dialog, int which) {
            // which indexes the same list the picker labels were built from, so item positions
            // match files.
            installFromFile((File) pairs.get(which));
        }

        // called when the file picker is cancelled
        private void onPickerCancelled(DialogInterface dialog) {
            finish();
        }

        /**
         * Each retry inflates and shows a new dialog: the typed name is carried over but the
         * password is not, and errorId -1 keeps the error line hidden.
         */
        private void showCredentialsDialog(File certFile, String certName, int errorId) {
            boolean pfxOrP12 = CertFiles.isPfxOrP12(certFile);
            View credentialsView = View.inflate(activity, R.layout.cert_installer_credentials_dialog, null);
            EditText passwordEdit = (EditText) credentialsView.findViewById(R.id.cert_installer_credentials_dlg_password);
            EditText nameEdit = (EditText) credentialsView.findViewById(R.id.cert_installer_credentials_dlg_name);

            if (errorId != -1) {
                TextView error = (TextView) credentialsView.findViewById(R.id.cert_installer_credentials_dlg_error);
                error.setText(errorId);
                error.setVisibility(View.VISIBLE);
            }
            // The password prompt and field are made visible only for .pfx and .p12 files.
            if (pfxOrP12) {
                ((TextView) credentialsView.findViewById(R.id.cert_installer_credentials_dlg_password_msg)).setVisibility(View.VISIBLE);
                passwordEdit.setVisibility(View.VISIBLE);
            }
            nameEdit.setText(certName);
            nameEdit.setSelection(certName.length());
            new AlertDialog.Builder(activity)
                    .setView(credentialsView)
                    .setTitle(activity.getString(R.string.cert_installer_credentials_dlg_title, certFile.getName()))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = passwordEdit.getText().toString();
                            String theCertName = nameEdit.getText().toString();
                            // The password is checked before the name, so with both empty the user
                            // first sees the password error.
                            if (pfxOrP12 && TextUtils.isEmpty(password)) {
                                showCredentialsDialog(certFile, theCertName, R.string.cert_installer_credentials_dlg_password_empty_error);
                            } else if (TextUtils.isEmpty(theCertName)) {
                                showCredentialsDialog(certFile, theCertName, R.string.cert_installer_credentials_dlg_name_empty_error);
                            } else {
                                // Only input that passes both checks starts the background
                                // install; the dialog closes on OK in every case.
                                new CertInstallTask(certFile, password, theCertName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() triggers the OnCancelListener below, so the Cancel button
                            // and the back key both end with "not installed" and a null result.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showResourceMessage(R.string.cert_installer_cert_not_installed, false);
                            finish();
                        }
                    })
                    .show();
        }

        /**
         * Adds the installer's log prefix to resource-based toasts.
         */
        private void showResourceMessage(int messageId, boolean isError) {
            showResourceToast(activity, messageId, "[VIA certificate installer]", isError);
        }

        /**
         * Takes message text that is already formatted, not a resource id.
         */
        private void showMessage(String messageId, boolean isError) {
            showPrefixedToast(activity, messageId, "[VIA certificate installer]", isError);
        }

        /**
         * Installs one file with the entered password and name, showing a progress dialog while it
         * runs.
         */
        private class CertInstallTask extends AsyncTask<Void, Void, Boolean> {
            private final File certFile;
            private final String password;
            private final String certName;
            private ProgressDialog progressDialog;

            private CertInstallTask(File certFile, String password, String certName) {
                this.certFile = certFile;
                this.password = password;
                this.certName = certName;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the work starts and dismissed in onPostExecute.
                progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.cert_installer_cert_installation));
            }

            @Override
            protected Boolean doInBackground(Void... noParams) {
                boolean installed;
                ViaKeyStore mKeyStore = CertificateStore.getInstance().getKeyHelper();

                try {
                    // .pfx and .p12 files are imported as PKCS#12 containers; any other accepted
                    // file goes through installCertificateFile with the same password and name.
                    if (CertFiles.isPfxOrP12(certFile)) {
                        mKeyStore.importPkcs12File(certFile, password, certName);
                    } else {
                        mKeyStore.installCertificateFile(certFile, password, certName);
                    }
                    installed = true;
                } catch (CertInstallException e) {
                    Log.w("VpnClient", "[VIA certificate installer] Cannot install cert from file " + certFile, e);
                    installed = false;
                }
                return installed;
            }

            @Override
            protected void onPostExecute(Boolean isInstalled) {
                // The progress dialog is closed first so the toast and callback follow a clean
                // screen.
                progressDialog.dismiss();
                if (isInstalled) {
                    // After a successful install the source file is deleted, including a file
                    // picked from the SD card; a failed delete is only logged.
                    if (!certFile.delete()) {
                        Log.w("VpnClient", "[VIA certificate installer] Cannot delete cert file " + certFile);
                    }
                    showMessage(activity.getString(R.string.cert_installer_cert_is_installed, certName), false);
                    // Only success reports a non-null name; the failure path below reports null
                    // through finish().
                    notifyInstallationDone(certName);
                } else {
                    showResourceMessage(R.string.cert_installer_cert_installation_error, true);
                    finish();
                }
            }
        }

        /**
         * Turns the intent's URI into a readable file: content URIs are copied into a new private
         * folder, file URIs are used in place.
         */
        private class CertFromIntentTask extends AsyncTask<Void, Void, Boolean> {
            /**
             * Set in doInBackground and read in onPostExecute; AsyncTask makes these background
             * writes visible to onPostExecute.
             */
            private File certFile;
            private boolean temporary;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean dataReady = false;
                try {
                    Intent intent = activity.getIntent();
                    Uri certUri = intent.getData();
                    String scheme = certUri.getScheme();
                    // For content URIs the display name is looked up first, because the copy is
                    // saved under that name.
                    if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                        ContentResolver cr = activity.getContentResolver();

                        // The cursor is closed automatically; a null cursor leaves dataReady
                        // false.
                        try (Cursor returnCursor = cr.query(certUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                            if (returnCursor != null) {
                                returnCursor.moveToFirst();
                                int columnIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                // A provider that does not return DISPLAY_NAME cannot be copied,
                                // so the task ends as not ready.
                                if (columnIndex >= 0) {
                                    String fileName = returnCursor.getString(columnIndex);
                                    try (InputStream in = cr.openInputStream(certUri)) {
                                        // keep only the last path segment so the copy stays in the files dir
                                        File importDir = File.createTempFile("cert", null, activity.getFilesDir());
                                        // createTempFile only reserves a unique name as a file, so
                                        // it is deleted and recreated as a directory, giving each
                                        // import its own folder.
                                        importDir.delete();
                                        importDir.mkdir();
                                        // A display name such as "certs/client.p12" becomes
                                        // "client.p12" inside the new folder.
                                        certFile = new File(importDir, new File(fileName).getName());
                                        temporary = true;
                                        try (FileOutputStream out = new FileOutputStream(certFile)) {
                                            ViaHelper.copyStream(in, out);
                                        }
                                        // Set only after the copy has finished, so a failed copy
                                        // reports not ready.
                                        dataReady = true;
                                    } catch (Exception e) {
                                        Log.w("VpnClient", "[VIA certificate installer] Error downloading certificate", e);
                                    }
                                } else {
                                    Log.w("VpnClient", "[VIA certificate installer] Cannot get certificate name");
                                }
                            }
                        }
                    } else if ("file".equals(scheme)) {
                        // File URIs are used in place and marked non-temporary, so this task never
                        // deletes them; other schemes leave dataReady false.
                        certFile = new File(certUri.getPath());
                        temporary = false;
                        dataReady = true;
                    }
                } catch (Exception e) {
                    // Any other failure, including an intent without a URI, also ends as not
                    // ready.
                    Log.w("VpnClient", "[VIA certificate installer] Error installing certificate", e);
                }
                return dataReady;
            }

            @Override
            protected void onPostExecute(Boolean isDataReady) {
                if (isDataReady) {
                    // A nested flow installs the file; its callback removes the temporary copy and
                    // then passes the name, or null, on to this flow's own callback.
                    CertInstallFlow certInstaller = new CertInstallFlow(activity, new CertInstaller.CertInstallFlow.InstallationCallback() {
                        @Override
                        public void onInstallationDone(String certName) {
                            // onInstallationDone runs on success and on failure alike, so the
                            // temporary copy is removed either way.
                            if (temporary) {
                                if (certFile != null && certFile.exists()) {
                                    if (!certFile.delete()) {
                                        Log.w("VpnClient", "[VIA certificate installer] Cannot delete cert file " + certFile);
                                    }
                                }
                                // Removes the per-import folder; a directory delete only succeeds
                                // once it is empty.
                                certFile.getParentFile().delete();
                            }
                            notifyInstallationDone(certName);
                        }
                    });
                    certInstaller.installFromFile(certFile);
                } else {
                    showResourceMessage(R.string.cert_installer_cert_installation_error, true);
                    finish();
                }
            }
        }

        /**
         * Receives the installed certificate name, or null when the flow was cancelled or failed.
         */
        public interface InstallationCallback {
            void onInstallationDone(String certName);
        }
    }
}
