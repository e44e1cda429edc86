/*
 * Shows the details of one VPN profile as a list and lets the user pick its IKE authentication
 * profile and, for certificate-based auth, its certificate. onCreate sends the user to the startup
 * screen if the application is not initialised; otherwise it reads the shared ConnectionState and
 * picks the profile index from the intent or the current selection. The certificate row first
 * checks the certificate-store state kept in viaData.serverName and may ask for a store type or a
 * store password before opening the certificate chooser. The chooser callbacks write the picked
 * value back into the list rows held in fields. Back navigation always returns to the profiles
 * screen.
 */
package com.cyletra.via;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChainAliasCallback;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cert.PrivateKeyStore;

import com.cyletra.via.config.LogMessage;

public class ViaProfileDetailsActivity extends ListActivity {
    /**
     * These rows are kept so chooser callbacks can update their shown value. mCertificateListItem
     * stays null unless the auth type is certificate-based.
     */
    private ViaListItem mAuthProfileListItem;
    private ViaListItem mCertificateListItem;
    private ViaListAdapter mViaListAdapter;
    /**
     * Index into config.profiles for the profile being shown; it is also passed to both chooser
     * dialogs.
     */
    private int mProfileNo;

    private ConnectionState mViaData;

    /**
     * Finishing after the start keeps this screen from staying on the back stack.
     */
    private void returnToProfilesActivity() {
        startActivity(new Intent(this, ViaProfilesActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The redirect returns before any field or adapter is set, so nothing else in this method
        // may run while the application is uninitialised.
        if (!ViaApplication.getInstance().isInited()) {
            startActivity(new Intent(this, ViaStartupActivity.class));
            finish();
            return;
        }
        this.mViaData = ViaApplication.getInstance().getViaData();
        // Without the extra, this falls back to the profile currently selected in the shared
        // state. The index must be valid for config.profiles, or the get below throws.
        this.mProfileNo = getIntent().getIntExtra("com.cyletra.via.intent.extra.ProfileNumber", this.mViaData.profileIndex);
        // The entry's message fills the header and name row, and its level fills the remote-server
        // row.
        LogMessage profile = this.mViaData.config.profiles.get(this.mProfileNo);
        setContentView(R.layout.via_profile_details);
        ((TextView) findViewById(R.id.profile_name)).setText(profile.message);
        this.mViaListAdapter = new ViaListAdapter(this);
        this.mViaListAdapter.add(R.string.via_profile_ProfileName, profile.message);
        this.mViaListAdapter.add(R.string.via_profile_RemoteServer, profile.level);
        // Certificate-based auth shows the novalue string instead of the configured account.
        this.mViaListAdapter.add(R.string.via_profile_Account, !this.mViaData.config.authSettings.authType.isCertificateBased() ? this.mViaData.config.account : getString(R.string.novalue));
        this.mViaListAdapter.add(R.string.via_profile_AuthenticationType, this.mViaData.config.authSettings.authType.getDisplayName());
        // A negative result means no auth profile is resolved for this profile, so the row shows
        // an empty string.
        int resolveProfileIndex = this.mViaData.resolveProfileIndex(this.mProfileNo);
        // Both the row and its button open the same auth profile chooser.
        this.mAuthProfileListItem = this.mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_profile_AuthenticationProfile, resolveProfileIndex >= 0 ? this.mViaData.config.authProfiles.get(resolveProfileIndex).toString() : "").setOnRowClickListener(new ViaListItem.OnRowClickListener() {
            @Override
            public void onRowClick(ViaListItem listItem) {
                ViaProfileDetailsActivity.this.startChooseIkeAuthProfileActivity();
            }
        }).setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
            @Override
            public void onBtnClick(ViaListItem listItem) {
                ViaProfileDetailsActivity.this.startChooseIkeAuthProfileActivity();
            }
        });
        // The certificate row exists only for certificate-based auth.
        if (this.mViaData.config.authSettings.authType.isCertificateBased()) {
            String certificateAlias = this.mViaData.getCertificateAlias(this.mProfileNo);
            this.mCertificateListItem = this.mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_profile_Certificates, certificateAlias).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
                @Override
                public void onRowClick(ViaListItem listItem) {
                    ConnectionState viaData = ViaApplication.getInstance().getViaData();
                    String serverString = viaData.serverName;
                    // serverName records the store choice: null means none has been made, and
                    // "Protected" means the store has a password. The type popup appears only when
                    // the store is enabled, no choice is stored, no private key store exists and
                    // the OS lacks EC support. Otherwise a null or non-"Protected" value opens the
                    // chooser directly, for example "Unprotected", or null when a key store
                    // already exists. "Protected", in any case, asks for the password first.
                    if (viaData.config.certStoreEnabled && serverString == null && !PrivateKeyStore.exists(ViaApplication.getInstance()) && !EnvironmentProvider.isECSupportedByOS()) {
                        Log.i("ArubaVia", " Showing cert store type selection from profiledetails activity");
                        ViaProfileDetailsActivity.this.showCertStoreTypePopup();
                    } else if (serverString == null || !serverString.equalsIgnoreCase("Protected")) {
                        Log.i("ArubaVia", " not cert store type or pwd prompt from profiledetails activity");
                        ViaProfileDetailsActivity.this.startChooseIkeCertificateActivity();
                    } else {
                        Log.i("ArubaVia", " Showing cert store password prompt from profiledetails activity");
                        ViaProfileDetailsActivity.this.showPasswordPopup();
                    }
                }
            }).setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
                @Override
                public void onBtnClick(ViaListItem listItem) {
                    ConnectionState viaData = ViaApplication.getInstance().getViaData();
                    String serverString = viaData.serverName;
                    // Same three-way choice as the row click, so the row and its button behave
                    // alike.
                    if (viaData.config.certStoreEnabled && serverString == null && !PrivateKeyStore.exists(ViaApplication.getInstance()) && !EnvironmentProvider.isECSupportedByOS()) {
                        Log.i("ArubaVia", " Showing cert store type selection from profiledetails activity BtnListner");
                        ViaProfileDetailsActivity.this.showCertStoreTypePopup();
                    } else if (serverString == null || !serverString.equalsIgnoreCase("Protected")) {
                        Log.i("ArubaVia", " not cert store type or pwd prompt from profiledetails activity BtnListner");
                        ViaProfileDetailsActivity.this.startChooseIkeCertificateActivity();
                    } else {
                        Log.i("ArubaVia", " Showing cert store password prompt from profiledetails activity BtnListner");
                        ViaProfileDetailsActivity.this.showPasswordPopup();
                    }
                }
            });

        }
        setListAdapter(this.mViaListAdapter);
    }

    /**
     * The positive button marks the store "Protected" and asks for a password. The negative button
     * marks it "Unprotected" and goes straight to the certificate chooser. Any other button only
     * closes the dialog.
     */
    public void showCertStoreTypePopup() {
        final ConnectionState viaData = ViaApplication.getInstance().getViaData();
        ViaDialogs.showCertStoreTypePopup(this, "", "",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            viaData.storeServerName("Protected", ViaProfileDetailsActivity.this);
                            showPasswordPopup();

                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            viaData.storeServerName("Unprotected", ViaProfileDetailsActivity.this);
                            startChooseIkeCertificateActivity();

                        }
                    }
                });
    } // End of showcertStorePopup

    /**
     * With no key alias yet, the dialog sets a new store password; otherwise it checks the
     * password entered against the existing one. It reads the entry fields that are held on
     * viaData.
     */
    public void showPasswordPopup() {
        final ConnectionState viaData = ViaApplication.getInstance().getViaData();
        ViaDialogs.showPasswordPopup(this,
                (viaData.keyAlias == null) ? "Set KeyStore Password"
                        : "Enter KeyStore Password", "", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            int retVal = 0;
                            if (viaData.keyAlias == null) {
                                String userName = viaData.usernameField.getText().toString()
                                        .trim();
                                String passWord = viaData.passwordField.getText()
                                        .toString().trim();

                                // When setting a password, both entries must match. On a mismatch
                                // the dialog reopens and storeCredentials is not called.
                                if (!userName.equals(passWord)) {
                                    Toast.makeText(getApplicationContext(),
                                            "Paasswords do not match \n\t\t\t\t\tEnter again",
                                            Toast.LENGTH_SHORT).show();
                                    showPasswordPopup();
                                    return;
                                }

                                retVal = viaData.storeCredentials(userName,
                                        "KeyStorePassword", ViaProfileDetailsActivity.this);
                                // Only a result of 1 leads on to the chooser. Any other result
                                // closes the dialog without a message.
                                if (retVal == 1) {
                                    Toast.makeText(getApplicationContext(),
                                            "KeyStore Password SET success", Toast.LENGTH_SHORT)
                                            .show();
                                    startChooseIkeCertificateActivity();
                                }
                            } else {
                                // With an existing alias only the first field is read. A wrong
                                // password reopens the dialog, and this repeats until the password
                                // is accepted or the dialog is cancelled.
                                String userName = viaData.usernameField.getText().toString()
                                        .trim();
                                retVal = viaData.storeCredentials(userName,
                                        "KeyStorePassword", ViaProfileDetailsActivity.this);
                                if (retVal == 1) {
                                    startChooseIkeCertificateActivity();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Password Incorrect!! \nPlease enter correct password",
                                            Toast.LENGTH_LONG).show();
                                    showPasswordPopup();
                                }
                            }
                        }

                    }
                });
    }

    private void startChooseIkeAuthProfileActivity() {
        // The callback gets the chosen index into config.authProfiles. A negative index means
        // nothing was chosen, and the row is left as it was.
        ViaDialogs.showIkeAuthProfileChooserDialog(this, this.mProfileNo, new ViaDialogs.IkeAuthProfileCallback() {
            @Override
            public void profile(int i) {
                if (i >= 0) {
                    ViaProfileDetailsActivity.this.mAuthProfileListItem.setValue(ViaProfileDetailsActivity.this.getListView(), ViaProfileDetailsActivity.this.mViaData.config.authProfiles.get(i).toString());
                }
            }
        });
    }

    private void startChooseIkeCertificateActivity() {
        // A null alias means no certificate was picked, so the row keeps its current value.
        ViaDialogs.showIkeCertificateChooserDialog(this, this.mProfileNo, new KeyChainAliasCallback() {
            @Override
            public void alias(String str) {
                if (str != null) {
                    ViaProfileDetailsActivity.this.mCertificateListItem.setValue(ViaProfileDetailsActivity.this.getListView(), str);
                }
            }
        });
    }

    /**
     * Always goes to the profiles screen, whatever activity opened this one.
     */
    @Override
    public void onBackPressed() {
        returnToProfilesActivity();
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int i, long j) {
        // Passes the click to the adapter, which calls the clicked row's own listener.
        this.mViaListAdapter.onListItemClick(listView, view, i, j);
    }
}
