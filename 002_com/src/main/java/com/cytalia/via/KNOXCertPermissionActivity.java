package com.cytalia.via;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;

import com.cytalia.via.vpn.ViaVpnService;

/**
 *  This Activity is only used by the KNOX service to acquire 
 *  permissions from the user to grant key-chain processes
 *  access to the certificates.
 */
public class KNOXCertPermissionActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		Log.i("VpnClient","KNOX Cert Permission Activity calling choose cert activity for permission");
		startChooseIkeCertificateActivity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		Log.i("VpnClient","KNOX Cert Permission Activity calling destroy");		
	}
	
    private void startChooseIkeCertificateActivity() {
        ViaData data = ViaApplication.getInstance().getViaData();
        ViaDialogs.showIkeCertificateChooserDialog(this, data.selectedProfile, 
    			new KeyChainAliasCallback() {
					
					@Override
					public void alias(String chosenAlias) {
						// A null alias means no certificate was chosen, and the service is not
						// started.
						if (chosenAlias != null) {
							// Log that alias permission was granted.
							Log.i("VpnClient","Acquired cert permission for alias:" + chosenAlias); 
							
							// start service
							Intent startServiceintent = new Intent("com.cytalia.via.vpn.service.action.CONNECT_VPN");
							// Explicit intent for ViaVpnService with the connect action, sent only
							// after the alias is granted.
							startServiceintent.setClass(getApplicationContext(), ViaVpnService.class);
							startService(startServiceintent);
						}
						finish();
					}
				});
    }
}
