/*
 * Startup screen that runs the app initializer in the background and then routes the user. A VIEW
 * intent with data starts a certificate install from that intent and finishes when the install
 * reports done. Otherwise it goes to the main activity when a config exists, or to the login
 * screen when none does.
 */
package com.cytalia.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.vpn.core.CertInstaller;

public class ViaStartupActivity extends Activity {
	private class AppInitializer extends ViaAppInitializer {

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once initialization completes, so the config check below
			// sees the initialized data.
			Intent intent = getIntent();
			
			if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
				new CertInstaller.CertInstallFlow(ViaStartupActivity.this,
						new CertInstaller.CertInstallFlow.InstallationCallback() {
					@Override
					public void onInstallationDone(String alias) {
						ViaStartupActivity.this.finish();
					}
				}).installFromIntent();
				return;
			}
			
			ViaData viaData = ViaApplication.getInstance().getViaData();
			
			if (viaData.viaConfig != null) {
				startViaArubaActivity();
			} else {
				startViaLoginActivity();
			}
		}

	}

	private void startViaArubaActivity() {
		startActivity(new Intent(this, ViaArubaActivity.class));
		finish();
	}

	private void startViaLoginActivity() {
		startActivity(new Intent(this, ViaLoginActivity.class));
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.via_startup);
		
		new AppInitializer().execute();
	}
}
