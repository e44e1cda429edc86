/*
 * Shows the details of one VPN profile as a list: name, server, account, authentication type,
 * authentication profile and, for certificate-based authentication, the certificate. Tapping the
 * profile or certificate row opens a chooser dialog, and the chosen value is written back into
 * that row. Before the certificate chooser opens, a Suite B cert store may first need its type
 * (protected or not) and a keystore password, so the certificate rows run through
 * showCertStoreTypePopup and showPasswordPopup. The Back key always goes to the profiles list and
 * closes this screen.
 */
package com.cytalia.via;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.vpn.core.ViaKeyStore;
import com.cytalia.via.config.ControllerEntry;

public class ViaProfileDetailsActivity extends ListActivity
{
  /**
   * Row handles kept so the chooser callbacks can update the shown value without rebuilding the
   * list.
   */
  private ViaListItem mAuthProfileListItem;
  private ViaListItem mCertificateListItem;
  /**
   * Index into viaConfig.controllers for the profile being shown.
   */
  private int mProfileNo;
  private ViaData mViaData;
  private ViaListAdapter mViaListAdapter;
  
  /**
   * Starts the profiles screen and closes this one, so Back never returns to whatever activity was
   * below.
   */
  private void returnToProfilesActivity()
  {
    Intent intent = new Intent(this, ViaProfilesActivity.class);
    startActivity(intent);
    finish();
  }
  
  private void startChooseIkeAuthProfileActivity()
  {
    ViaDialogs.showIkeAuthProfileChooserDialog(this, this.mProfileNo, new ViaDialogs.IkeAuthProfileCallback()
    {
      public void profile(int profileIndex)
      {
        // A negative index means nothing was chosen, and the row keeps its old value.
        if (profileIndex >= 0) {
          ViaProfileDetailsActivity.this.mAuthProfileListItem.setValue(ViaProfileDetailsActivity.this.getListView(), ViaProfileDetailsActivity.this.mViaData.viaConfig.authProfiles.get(profileIndex).toString());
        }
      }
    });
  }
  
  private void startChooseIkeCertificateActivity()
  {
    ViaDialogs.showIkeCertificateChooserDialog(this, this.mProfileNo, new KeyChainAliasCallback()
    {
      public void alias(String certificateAlias)
      {
        // A null alias means the user cancelled, and the row stays as it was.
        if (certificateAlias != null)
        {
          ViaProfileDetailsActivity.this.mCertificateListItem.setValue(ViaProfileDetailsActivity.this.getListView(), certificateAlias);
        }
      }
    });
  }
  
  public void onBackPressed()
  {
    returnToProfilesActivity();
  }
  
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // If the app has not finished starting, this sends the user to the startup screen and stops
    // before any ViaData field is read.
    if (!ViaApplication.getInstance().isInited())
    {
      startActivity(new Intent(this, ViaStartupActivity.class));
      finish();
      return;
    }
    this.mViaData = ViaApplication.getInstance().getViaData();
    // Without the extra, this shows the currently selected profile.
    this.mProfileNo = getIntent().getIntExtra("com.cytalia.via.intent.extra.ProfileNumber", this.mViaData.selectedProfile);
    ControllerEntry controllerEntry = this.mViaData.viaConfig.controllers.get(this.mProfileNo);
    setContentView(R.layout.via_profile_details);
    ((TextView)findViewById(R.id.profile_name)).setText(controllerEntry.description);
    this.mViaListAdapter = new ViaListAdapter(this);
    this.mViaListAdapter.add(R.string.via_profile_ProfileName, controllerEntry.description);
    this.mViaListAdapter.add(R.string.via_profile_RemoteServer, controllerEntry.hostname);
    // Certificate-based authentication has no account name to show, so the row shows the "novalue"
    // string instead of the user.
    if (mViaData.viaConfig.ikeSettings.authType.isCertificateBased()) {
      this.mViaListAdapter.add(R.string.via_profile_Account, getString(R.string.novalue));
    } else {
      this.mViaListAdapter.add(R.string.via_profile_Account, mViaData.viaConfig.user);
    }
    this.mViaListAdapter.add(R.string.via_profile_AuthenticationType, this.mViaData.viaConfig.ikeSettings.authType.name());
    // A negative index means no authentication profile is set for this profile, and the row shows
    // "".
    int i = this.mViaData.getProfileIndex(this.mProfileNo);
    String str = "";
    if (i >= 0) {
      str = this.mViaData.viaConfig.authProfiles.get(i).toString();
    }


    // A click on the row and a click on its button do the same thing.
    mAuthProfileListItem = mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_profile_AuthenticationProfile, str)
            .setOnRowClickListener(new ViaListItem.OnRowClickListener() {

                @Override
                public void onRowClick(ViaListItem item) {
                	startChooseIkeAuthProfileActivity();
                }
            })
            .setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
                
                @Override
                public void onBtnClick(ViaListItem item) {
                    startChooseIkeAuthProfileActivity();
                }
            });

    if (mViaData.viaConfig.ikeSettings.authType.isCertificateBased()) {
    	// The certificate row exists only for certificate-based authentication, so
    	// mCertificateListItem stays null otherwise.
    	String certificateName = mViaData.getIkeCertificateAlias(mProfileNo);
    	
    	         mCertificateListItem = mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_profile_Certificates, certificateName)
                .setOnRowClickListener(new ViaListItem.OnRowClickListener() {

                    @Override
                    public void onRowClick(ViaListItem item) {
                    	final ViaData viaData = ViaApplication.getInstance().getViaData();                       
                        
                    	String certStoreType = viaData.certStoreType;
                    	// The type question is asked only when Suite B is on, no store type is
                    	// known, no store exists yet, and the OS lacks EC support. In every other
                    	// case it goes on to the password check or the chooser.
                    	if ((viaData.viaConfig.suiteBEnabled == true) && (certStoreType == null) && !ViaKeyStore.certStoreExists(ViaApplication.getInstance())) {
                			//Ask user if the cert store is protected
                			if(!EnvironmentProvider.isECSupportedByOS()){ 
	                			Log.i ("ArubaVia", " Showing cert store type selection from profiledetails activity");
	                            showCertStoreTypePopup();
	                        	return;
                			}
                		}
                		// A protected store needs its password before the chooser opens. Any other
                		// non-null type goes straight to the chooser.
                		if (certStoreType != null && certStoreType.equalsIgnoreCase("Protected")){
                			Log.i ("ArubaVia", " Showing cert store password prompt from profiledetails activity");
                			showPasswordPopup();
                    		return;
                    	}
                		
                		Log.i ("ArubaVia", " not cert store type or pwd prompt from profiledetails activity");
                    	startChooseIkeCertificateActivity();
                    	
                    }
                })
                .setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
                    
                    @Override
                    public void onBtnClick(ViaListItem item) {
                    	final ViaData viaData = ViaApplication.getInstance().getViaData();
                    	String certStoreType = viaData.certStoreType;
                    	// Same gate as the row click, so the button and the row behave alike.
                    	if ((viaData.viaConfig.suiteBEnabled == true) && (certStoreType == null) && !ViaKeyStore.certStoreExists(ViaApplication.getInstance())) {
                			//Ask user if the cert store is protected
                			if(!EnvironmentProvider.isECSupportedByOS()){
	                			Log.i ("ArubaVia", " Showing cert store type selection from profiledetails activity BtnListner");
	                            showCertStoreTypePopup();
	                        	return;
                			}
                		}
                		if (certStoreType != null && certStoreType.equalsIgnoreCase("Protected")){
                			Log.i ("ArubaVia", " Showing cert store password prompt from profiledetails activity BtnListner");
                			showPasswordPopup();
                    		return;
                    	}
                		Log.i ("ArubaVia", " not cert store type or pwd prompt from profiledetails activity BtnListner");
                    	startChooseIkeCertificateActivity();
                    }
                });
    }
    
    setListAdapter(mViaListAdapter);

  }
  
  /**
   * Passes list taps to the adapter, which calls the row's own listener.
   */
  protected void onListItemClick(ListView l, View v, int position, long id) {
      mViaListAdapter.onListItemClick(l,v,position,id);
  }

  public void showCertStoreTypePopup()
  {
  	final ViaData viaData = ViaApplication.getInstance().getViaData();
  	String title = "";
  	String body = "";
	ViaDialogs.showCertStoreTypePopup(ViaProfileDetailsActivity.this, title,
				body, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int btnId) 
					{
						// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Yes
						// records "Protected" and then asks for the password. No records
						// "Unprotected" and opens the chooser directly.
						if(btnId == -1){//if yes is selected
							viaData.setIkeAuthName("Protected", ViaProfileDetailsActivity.this);//update value for viaData ikeauthname
			            	showPasswordPopup();
						} 
						else if(btnId == -2){//if no is selected
							viaData.setIkeAuthName("Unprotected", ViaProfileDetailsActivity.this);//update value for viaData ikeauthname
							startChooseIkeCertificateActivity();
						}
					}
				});
  }
  
  public void showPasswordPopup()
  {
  	String title ="";
  	ViaData viaData = ViaApplication.getInstance().getViaData();;
  	// A null userId is treated as meaning no keystore password exists yet, so the dialog asks to
  	// set one (two entries) instead of entering it.
  	if(viaData.userId == null){
  		title = "Set KeyStore Password";
  	}else{
  		title = "Enter KeyStore Password";
  	}
		
		final ViaData viaData1 = viaData;
		ViaDialogs.showPasswordPopup(ViaProfileDetailsActivity.this, title, "",
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int btnId) 
					{
						// Only the positive button does anything; any other button closes the
						// dialog without opening the chooser.
						if(btnId == -1){//if Okay is selected
							
							// In set mode the first field holds the new password and the second
							// its confirmation. Both are trimmed before they are compared.
							if(viaData1.userId == null){//password confirmation 
								String passwd = viaData1.usernameField.getText().toString().trim();
								String confpasswd = viaData1.passwordField.getText().toString().trim();
								// On a mismatch, this shows a toast and opens the dialog again;
								// the loop only ends when the two match or the user cancels.
								if(!passwd.equals(confpasswd)){
									Toast.makeText(getApplicationContext(), "Paasswords do not match \n\t\t\t\t\tEnter again", Toast.LENGTH_SHORT).show();
									showPasswordPopup();
									return;
								}
								else{
									// setCredentials returning 1 is taken as success, and only
									// then does the certificate chooser open.
									if(viaData1.setCredentials(passwd, "KeyStorePassword", ViaProfileDetailsActivity.this) ==1){//set value
										Toast.makeText(getApplicationContext(), "KeyStore Password SET success", Toast.LENGTH_SHORT).show();
										startChooseIkeCertificateActivity();
									}
								}
							}
							else{
								String passwd = viaData1.usernameField.getText().toString().trim();
								// In enter mode only the first field is read. Any result other
								// than 1 is treated as a wrong password, and the prompt opens
								// again.
								if(viaData1.setCredentials(passwd, "KeyStorePassword", ViaProfileDetailsActivity.this) ==1){//set value
									startChooseIkeCertificateActivity();
								}
								else{
									Toast.makeText(getApplicationContext(), "Password Incorrect!! \nPlease enter correct password", Toast.LENGTH_LONG).show();
									showPasswordPopup();
								}
							}
						}
					}
				});

  }
}
