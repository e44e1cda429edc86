/*
 * Runs the sign-in flow that turns a server address, user name and password into a downloaded
 * connection profile, then hands over to ViaArubaActivity. onLogin starts a chain of background
 * tasks: the auth profiles are fetched, one profile is chosen, the user logs on to the controller,
 * and the configuration is downloaded. Each task's success callback starts the next step. The
 * gateway, user, password and profile fields are filled in onLogin and read by the later steps.
 * The progress dialog shown in onLogin is dismissed when the chain ends through success, an error,
 * being offline or cancelling the profile list.
 */
package com.cyletra.via;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyletra.via.config.AuthProfile;
import com.cyletra.via.config.ConfigDownloadTask;
import com.cyletra.via.config.ConfigParseException;
import com.cyletra.via.config.ViaConfig;

import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ViaLoginActivity extends Activity implements TextWatcher {

    /**
     * The three inputs each have this activity as their text watcher, so the login button's
     * enabled state follows their contents.
     */
    private TextView mServerUrlTv;

    private TextView mUsernameTv;

    private TextView mPasswordTv;

    private Button mLoginBtn;

    private Button mSendLogsBtn;

    private TextView mErrorTv;

    /**
     * Created only in onLogin; every later step dismisses it, so those steps assume onLogin has
     * already run.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Captured from the inputs in onLogin and carried through the task chain; mAuthProfile is
     * reset to null there and stays null when the server reports no profiles.
     */
    private String mGateway;

    private String mUsername;

    private String mPassword;

    private String mAuthProfile;

    /** to handle the updated MDM config here */
    private void handleMDMConfigUpdate() {
        // Clears the flag that onResume checks, so one update is handled once; the screen moves to
        // the main activity only when an auth config exists and otherwise stays on login.
        ViaApplication.getInstance().getViaData().pkcsLoaded = false;
        if (ViaApplication.getInstance().getViaData().authConfig != null) {
            Log.e("ViaLoginActivity", "Config was recenttly updated by MDM, starting ViaArubaActivity");
            startViaArubaActivity();
        }
    }

    /**
     * Last check before the controller login: with no network the chain ends here, and the profile
     * name passed as the fourth task argument may be null.
     */
    private void onAuthProfileSelected() {
        Log.i("ArubaVia", String.format("'%s' auth profile has been selected to login", mAuthProfile));

        if (EnvironmentProvider.isOnline(ViaLoginActivity.this)) {
            new LoginOnControllerTaskEx().execute(mGateway, mUsername, mPassword, mAuthProfile);
        } else {
            mProgressDialog.dismiss();
            ViaDialogs.showPopUp(ViaLoginActivity.this, R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * With more than one profile the user picks from a list labelled by each profile's toString,
     * and the picked profile's name is kept; cancelling the list ends the chain. For example,
     * three profiles give three rows, and tapping the second row selects authProfiles.get(1). With
     * one profile its name is used without asking; with none, login goes on with a null profile.
     */
    private void onAuthProfilesObtained(final List<AuthProfile> authProfiles) {
        final int size = authProfiles.size();
        if (size > 1) {
            CharSequence[] items = new CharSequence[size];

            for (int i = 0; i < size; i++) {
                items[i] = authProfiles.get(i).toString();
            }

            ViaDialogs.showListDialog(ViaLoginActivity.this, R.string.auth_profile_login_select_title, items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAuthProfile = authProfiles.get(which).name;

                            onAuthProfileSelected();
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mProgressDialog.dismiss();
                        }
                    });
        } else {
            if (size == 1) {
                mAuthProfile = authProfiles.get(0).name;
            }

            onAuthProfileSelected();
        }
    }

    private void onConfigDownloaded(ViaConfig config) {
        // When the profile forbids saved passwords, the password is cleared before saveLoginData,
        // so neither the preferences nor the shared state receive it.
        if (!config.identity.savePasswordAllowed) // user is not allowed to store passwords for
                                                  // this profile.
        {
            mPassword = null;
        }

        saveLoginData();

        // Auth settings are reset before the new config is applied.
        ViaHelper.reinitAuthSettings(false, false);

        ViaHelper.applyConfig(config);

        // The crypto library is initialised with the config's level, which the log reports as the
        // FIPS value.
        Log.i("ArubaVia", String.format("Initializing crypto library on config download with FIPS = %d.", config.level));
        ViaApplication.getInstance().initMocana(config.level);

        // Dismissed before startViaArubaActivity finishes this activity.
        mProgressDialog.dismiss();

        startViaArubaActivity();
    }

    /**
     * Second network step: the configuration is downloaded from the same gateway the user just
     * logged on to.
     */
    private void onLoggedOnController() {
        if (EnvironmentProvider.isOnline(ViaLoginActivity.this)) {
            new ViaConfigDownloadTaskEx().execute(mGateway);
        } else {
            mProgressDialog.dismiss();
            ViaDialogs.showPopUp(ViaLoginActivity.this, R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Start of the chain: trustAll is false from the login button and true only after the user
     * picks Continue in the SSL warning. The inputs are re-read each time, so a retry uses the
     * current field values.
     */
    private void onLogin(boolean trustAll) {
        mGateway = mServerUrlTv.getText().toString();
        mUsername = mUsernameTv.getText().toString();
        mPassword = mPasswordTv.getText().toString();
        mAuthProfile = null;

        if (EnvironmentProvider.isOnline(ViaLoginActivity.this)) {
            mProgressDialog = ProgressDialog.show(ViaLoginActivity.this, null,
                    "Downloading and configuring connection profile...");
            // The task keeps the trust flag, and the flag selects its socket factory.
            new GetAuthProfilesTaskEx(trustAll).execute(mGateway);
        } else {
            ViaDialogs.showPopUp(ViaLoginActivity.this, R.string.offline_title, R.string.offline_msg);
        }
    }

    /**
     * Stores the gateway, user, password (possibly null) and profile in preferences, and copies
     * them into the shared connection state, where the password goes into the domain field and the
     * profile into realm.
     */
    private void saveLoginData() {
        new ViaPreferences(this).setLoginCredentials(mGateway, mUsername, mPassword, mAuthProfile);

        ConnectionState viaData = ViaApplication.getInstance().getViaData();
        viaData.primaryServer = mGateway;
        viaData.primaryUser = mUsername;
        viaData.domain = mPassword;
        viaData.realm = mAuthProfile;
    }

    /**
     * An SSL error always shows the Continue/Cancel warning, whatever showPopUp says, and Continue
     * restarts the whole chain in trust-all mode. Other errors show a popup only when showPopUp is
     * true; the profile-list step passes false, so its non-SSL failures only close the progress
     * dialog.
     */
    private void showError(Exception e, boolean showPopUp) {
        mProgressDialog.dismiss();

        if (e instanceof SSLException) {
            ViaDialogs.showDialog(this, R.string.connecting_security_warning_title,
                    R.string.connecting_security_warning_msg, R.string.button_continue, android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                onLogin(true);
                            }
                        }
                    });
        } else if (showPopUp) {
            if (e instanceof ConfigParseException) {
                ViaDialogs.showPopUp(this, R.string.connecting_error_title, R.string.connecting_invalid_config_error_msg);
            } else {
                ViaDialogs.showPopUp(this, R.string.connecting_error_title, R.string.connecting_auth_error_msg);
            }
        }

    }

    /**
     * Finishing removes the login screen, so Back from the next screen does not return here.
     */
    private void startViaArubaActivity() {
        Intent intent = new Intent(this, ViaArubaActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Runs after an edit to any of the three fields. For example, with the server and user filled
     * but the password empty, the button stays disabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mLoginBtn.setEnabled(mServerUrlTv.getText().length() > 0 && mUsernameTv.getText().length() > 0
                && mPasswordTv.getText().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application is not initialised, the startup screen opens and this one finishes
        // before any view is bound.
        if (!ViaApplication.getInstance().isInited()) {
            startActivity(new Intent(this, ViaStartupActivity.class));
            this.finish();
            return;
        }

        setContentView(R.layout.via_login);

        mServerUrlTv = (TextView) findViewById(R.id.via_login_server_url);
        mUsernameTv = (TextView) findViewById(R.id.via_login_username);
        mPasswordTv = (TextView) findViewById(R.id.via_login_password);
        mServerUrlTv.addTextChangedListener(this);
        mUsernameTv.addTextChangedListener(this);
        mPasswordTv.addTextChangedListener(this);

        mLoginBtn = (Button) findViewById(R.id.login_button);
        // The fields start empty, so the button stays disabled until afterTextChanged sees all
        // three filled.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogin(false);
            }
        });

        mSendLogsBtn = (Button) findViewById(R.id.via_cancel_button);
        mSendLogsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.sendLogs(ViaLoginActivity.this);
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("ViaLoginActivity", "onResume - Checking if config was updated recently");
        // Acts only while pkcsLoaded is set; handleMDMConfigUpdate clears it.
        if (ViaApplication.getInstance().getViaData().pkcsLoaded) {
            handleMDMConfigUpdate();
        }
    }

    /**
     * Config download step: success goes to onConfigDownloaded, and errors show a popup.
     */
    private class ViaConfigDownloadTaskEx extends ConfigDownloadTask {
        public ViaConfigDownloadTaskEx() {
            super(ViaLoginActivity.this);
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);

            showError(e, true);
        }

        @Override
        protected void onResult(ViaConfig config) {
            super.onResult(config);

            onConfigDownloaded(config);
        }
    }

    /**
     * Controller login step: success starts the config download, and errors show a popup.
     */
    private class LoginOnControllerTaskEx extends LoginOnControllerTask {
        public LoginOnControllerTaskEx() {
            super(ViaLoginActivity.this);
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);

            showError(e, true);
        }

        @Override
        protected void onResult(Void result) {
            super.onResult(result);

            onLoggedOnController();
        }
    }

    /**
     * First step: errors are passed with showPopUp false, so only SSL failures produce a dialog
     * here.
     */
    private class GetAuthProfilesTaskEx extends GetAuthProfilesTask {
        private boolean mTrustAll;

        public GetAuthProfilesTaskEx(boolean trustAll) {
            super(ViaLoginActivity.this);

            mTrustAll = trustAll;
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);

            showError(e, false);
        }

        @Override
        protected void onResult(List<AuthProfile> authProfiles) {
            super.onResult(authProfiles);

            onAuthProfilesObtained(authProfiles);
        }

        @Override
        protected SSLSocketFactory getSSLSocketFactory() {
            // trust-all is only used after the user chose to continue past the security warning
            return mTrustAll ? createTrustAllSSLSocketFactory(mTrustAll) : createDefaultSSLSocketFactory();
        }
    }
}
