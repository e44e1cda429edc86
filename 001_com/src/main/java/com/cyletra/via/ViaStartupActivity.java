/*
 * Splash screen that runs app initialization in the background and then routes the user. A VIEW
 * intent that carries data is handed to the certificate installer. Otherwise the user goes to the
 * main screen when a profile exists, or to login when none does.
 */
package com.cyletra.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cert.CertDialogs;

public class ViaStartupActivity extends Activity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.via_startup);

		new AppInitializer().execute();
	}

	private void startViaArubaActivity() {
		Intent intent = new Intent(this, ViaArubaActivity.class);
		startActivity(intent);
		finish();
	}

	private void startViaLoginActivity() {
		Intent intent = new Intent(this, ViaLoginActivity.class);
		startActivity(intent);
		finish();
	}

	private class AppInitializer extends ViaAppInitializer {
		@Override
		protected void onPostExecute(Void aVoid) {
			// a VIEW intent with data is a cert installation request
			Intent intent = getIntent();
			// For a certificate file the app finishes once the installer reports it is done,
			// instead of opening a screen.
			if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
					&& intent.getData() != null) {
				CertDialogs.CertInstaller certInstaller
						= new CertDialogs.CertInstaller(ViaStartupActivity.this, new CertDialogs.CertInstaller.InstallationListener() {
					@Override
					public void onInstallationDone(String s) {
						// close app after file handled by installer
						finish();
					}
				});
				certInstaller.installFromIntent();
			} else {

				ViaData viaData = ViaApplication.getInstance().getViaData();
				if (viaData.authConfig != null) {
					startViaArubaActivity();
				} else {
					startViaLoginActivity();
				}
			}
		}
	}
}
