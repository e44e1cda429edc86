/*
 * Shows a certificate chooser for the current profile index and finishes immediately. Choosing an
 * alias starts ViaVpnService with the connect action; a null alias, as when no certificate is
 * picked, starts nothing.
 */
package com.cyletra.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;

import com.cyletra.via.vpn.ViaVpnService;

public class KNOXCertPermissionActivity extends Activity
{
	private void startChooseIkeCertificateActivity() {
		ViaDialogs.showIkeCertificateChooserDialog(this, ViaApplication.getInstance().getViaData().profileIndex, new KeyChainAliasCallback() {
			@Override
			public void alias(final String alias) {
				if (alias != null) {
					Log.i("ArubaVia", "Acquired cert permission for alias:" + alias);
					Intent intent = new Intent("com.cyletra.via.vpn.service.action.CONNECT_VPN");
					intent.setClass(KNOXCertPermissionActivity.this.getApplicationContext(), ViaVpnService.class);
					startService(intent);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ArubaVia", "KNOX Cert Permission Activity calling choose cert activity for permission");
		startChooseIkeCertificateActivity();
		// finish is called right after the dialog is requested. The callback therefore builds its
		// intent from the application context rather than this activity.
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i("ArubaVia", "KNOX Cert Permission Activity calling destroy");
	}

}
