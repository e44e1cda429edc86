/*
 * Runs the sign-in screen by chaining three background tasks, each started from the previous
 * task's success callback: fetch the gateway's auth profiles, log on to the controller with the
 * chosen profile, then download the VPN config. The login button is enabled only while all three
 * input fields hold text. The gateway, username, password and profile are captured into fields
 * when a login starts, and every later step reads those copies. One progress dialog spans the
 * whole chain until an error, a cancel, an offline check or the final success dismisses it. An SSL
 * failure shows a warning whose Continue button records the pending thumbprint and restarts the
 * chain with trustAll set. On success the credentials are stored in preferences and in the shared
 * session data, and the screen hands off to the next activity.
 */
package com.cytalia.via;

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

import com.cytalia.via.config.ConfigDownloadTask;
import com.cytalia.via.config.IkeSetting;
import com.cytalia.via.config.InvalidConfigException;
import com.cytalia.via.config.ViaConfig;

import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ViaLoginActivity extends Activity implements TextWatcher
{

	/**
	 * Login inputs captured by onLogin; later steps and saveLoginData use these copies rather than
	 * rereading the text views.
	 */
	private String mGateway;
	private String mUsername;
	private String mPassword;
	/**
	 * Reset to null on each login and left null when the gateway returns no profiles, in which
	 * case that null is passed to the controller login and saved.
	 */
	private String mAuthProfile;
	private Button mLoginBtn;
	private Button mSendLogsBtn;
	private TextView mServerUrlTv;
	private TextView mUsernameTv;
	private TextView mPasswordTv;
	private TextView mErrorTv;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen can't work before app initialisation, so the startup activity is launched and
		// this one finishes; the return skips the view lookups.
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
		// Starts disabled because afterTextChanged only runs after an edit; it is re-evaluated on
		// each change to any of the three fields.
		mLoginBtn.setEnabled(false);
		mLoginBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A manual login always starts with normal certificate checking; trustAll is only
				// true after the user accepts the SSL warning.
				onLogin(false);
			}
		});
		
		// The button with the cancel id is wired to send logs, not to cancel.
		mSendLogsBtn = (Button) findViewById(R.id.via_cancel_button);
		
		mSendLogsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.sendLogs(ViaLoginActivity.this);
			}
		});
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.e("ViaLoginActivity", "onResume - Checking if config was updated recently");
		ViaData state = ViaApplication.getInstance().getViaData();
		// Checking the flag on every resume means an update made while this screen was paused is
		// handled when it returns.
		if (state.profilesChanged) {
			handleMDMConfigUpdate();
		}
	}

	/*
	 * The config was updated by MDM: clear the flag and, if a config is present,
	 * continue to the main activity.
	 */
	private void handleMDMConfigUpdate() {
		// The flag is cleared before the config check, so the update is handled once even when no
		// config is present and the screen stays open.
		ViaApplication.getInstance().getViaData().profilesChanged = false;
		if (ViaApplication.getInstance().getViaData().viaConfig != null) {
			Log.e("ViaLoginActivity", "Config was recenttly updated by MDM, starting ViaArubaActivity");
			startViaArubaActivity();
		}
	}

	/**
	 * Last task of the chain; each override calls super first, so the base task does its own
	 * handling before this activity reacts.
	 */
	private class ViaConfigDownloadTaskEx extends ConfigDownloadTask
	{
		public ViaConfigDownloadTaskEx()
		{
			super(ViaLoginActivity.this);
		}

		@Override
		protected void onResult(ViaConfig config)
		{
			super.onResult(config);
			onConfigDownloaded(config);
		}

		@Override
		protected void onError(Exception e)
		{
			super.onError(e);
			showError(e, true);
		}

	}

	private class LoginOnControllerTaskEx extends LoginOnControllerTask
	{
		public LoginOnControllerTaskEx()
		{
			super(ViaLoginActivity.this);
		}

		@Override
		protected void onResult(Void v)
		{
			super.onResult(v);
			onLoggedOnController();
		}

		@Override
		protected void onError(Exception e)
		{
			super.onError(e);
			showError(e, true);
		}
	}

	private class GetAuthProfilesTaskEx extends GetAuthProfilesTask
	{
		private boolean mTrustAll;

		public GetAuthProfilesTaskEx(boolean trustAll)
		{
			super(ViaLoginActivity.this);
			mTrustAll = trustAll;
		}

		/**
		 * Chosen per task instance: the retry after an accepted SSL warning builds the trust-all
		 * factory, while the first attempt uses the default one.
		 */
		@Override
		protected SSLSocketFactory getSSLSocketFactory()
		{
			if (mTrustAll) {
				return createTrustAllSSLSocketFactory(mTrustAll);
			}

			return createDefaultSSLSocketFactory();
		}

		@Override
		protected void onResult(List<IkeSetting> profiles)
		{
			super.onResult(profiles);
			onAuthProfilesObtained(profiles);
		}

		@Override
		protected void onError(Exception e)
		{
			super.onError(e);
			// Passes showPopup as false, so a profile-fetch failure other than SSL only dismisses
			// the progress dialog and shows no message, unlike the two later tasks.
			showError(e, false);
		}
	}

	private void onLogin(boolean trustAll)
	{
		mGateway = mServerUrlTv.getText().toString();
		mUsername = mUsernameTv.getText().toString();
		mPassword = mPasswordTv.getText().toString();
		mAuthProfile = null;

		// Offline here means no progress dialog is created, so the later dismiss calls are never
		// reached for this attempt.
		if (EnvironmentProvider.isOnline(this)) {
			mProgressDialog = ProgressDialog.show(this, null, "Downloading and configuring connection profile...");
			new GetAuthProfilesTaskEx(trustAll).execute(mGateway);
		}
		else {
			ViaDialogs.showPopUp(this, R.string.offline_title, R.string.offline_msg);
		}
	}

	private void onAuthProfilesObtained(List<IkeSetting> authProfiles)
	{
		int profilesCount = authProfiles.size();

		// Example: 3 profiles show a list dialog and the tapped index picks the name; 1 profile is
		// used directly; 0 leaves mAuthProfile null and the login continues without a profile.
		if (profilesCount > 1) {
			CharSequence[] profileNames = new CharSequence[profilesCount];
			for (int i = 0; i < profilesCount; i++) {
				profileNames[i] = authProfiles.get(i).toString();
			}

			ViaDialogs.showListDialog(this, R.string.auth_profile_login_select_title, profileNames, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mAuthProfile = authProfiles.get(which).name;
					onAuthProfileSelected();
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the choice ends the chain, so the progress dialog opened in
					// onLogin has to be dismissed here.
					mProgressDialog.dismiss();
				}
			});
		}
		else {
			if (profilesCount == 1) {
				mAuthProfile = authProfiles.get(0).name;
			}

			onAuthProfileSelected();
		}
	}

	private void onAuthProfileSelected()
	{
		Log.i("ArubaVia", String.format("'%s' auth profile has been selected to login", mAuthProfile));
		if (EnvironmentProvider.isOnline(this)) {
			new LoginOnControllerTaskEx().execute(mGateway, mUsername, mPassword, mAuthProfile);
		}
		else {
			mProgressDialog.dismiss();
			ViaDialogs.showPopUp(this, R.string.offline_title, R.string.offline_msg);
		}
	}

	private void showError(Exception e, boolean showPopup)
	{
		mProgressDialog.dismiss();
		// SSL failures get the security warning whatever showPopup says; other errors show a popup
		// only when asked, with config-specific text for InvalidConfigException.
		if (e instanceof SSLException) {
			ViaDialogs.showDialog(ViaLoginActivity.this, R.string.connecting_security_warning_title, R.string.connecting_security_warning_msg, R.string.button_continue,
					android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only the positive button resumes; cancel leaves the login stopped.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// the certificate the warning was about is accepted for every task of the login
								ViaData viaData = ViaApplication.getInstance().getViaData();
								viaData.acceptedThumbprints.add(viaData.pendingThumbprint);
								// Restarts from the profile fetch with a fresh progress dialog,
								// re-reading the text fields.
								onLogin(true);
							}
						}
					});
		}
		else {
			if (showPopup) {
				if (e instanceof InvalidConfigException) {
					ViaDialogs.showPopUp(this, R.string.connecting_error_title, R.string.connecting_invalid_config_error_msg);
				}
				else {
					ViaDialogs.showPopUp(this, R.string.connecting_error_title, R.string.connecting_auth_error_msg);
				}
			}
		}
	}

	private void onLoggedOnController()
	{
		if (EnvironmentProvider.isOnline(this)) {
			new ViaConfigDownloadTaskEx().execute(mGateway);
		}
		else {
			mProgressDialog.dismiss();
			ViaDialogs.showPopUp(this, R.string.offline_title, R.string.offline_msg);
		}
	}

	private void onConfigDownloaded(ViaConfig config)
	{
		/** forget the password unless the config allows saving it */
		if (!config.vpnOptions.savePasswords) {
			mPassword = null;
		}

		// Runs after the password decision, so a null password is what gets stored when the config
		// doesn't allow saving.
		saveLoginData();
		// The previous profile is cleared before the new config is applied.
		ViaHelper.clearProfile(false, false);
		ViaHelper.applyConfig(config);

		Log.i("ArubaVia", String.format("Initializing crypto library on config download with FIPS = %d.", config.fipsMode));
		// The crypto library is initialised with the downloaded config's FIPS mode before the next
		// screen opens.
		ViaApplication.getInstance().initMocana(config.fipsMode);

		mProgressDialog.dismiss();
		startViaArubaActivity();
	}

	private void saveLoginData()
	{
		// Written both to persistent preferences and to the in-memory session data, so other
		// screens can read the login from either.
		new ViaPreferences(this).setLoginSettings(mGateway, mUsername, mPassword, mAuthProfile);
		ViaData sessionState = ViaApplication.getInstance().getViaData();
		sessionState.loginServer = mGateway;
		sessionState.loginUsername = mUsername;
		sessionState.loginPassword = mPassword;
		sessionState.loginAuthProfile = mAuthProfile;
	}

	private void startViaArubaActivity()
	{
		startActivity(new Intent(this, ViaArubaActivity.class));
		// Finishing removes the login screen from the back stack.
		finish();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Each field needs at least one character; for example, a URL and a username with an empty
		// password keep the button disabled.
		mLoginBtn.setEnabled(mServerUrlTv.getText().length() > 0 && mUsernameTv.getText().length() > 0 && mPasswordTv.getText().length() > 0);
	}
	
}
