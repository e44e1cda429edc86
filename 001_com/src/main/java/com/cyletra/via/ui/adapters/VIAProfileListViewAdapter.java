/*
 * Builds the single summary row for the current VPN connection profile: name, FIPS flag, logged-in
 * user, download time, IKE version, authentication type, current server, auth profile and
 * certificate alias. getView inflates a fresh row each time, stores its views in fields, wires the
 * three menus and then calls updateRow. updateRow reads the values from UIApplicationStateInfo and
 * applies the lock flag. The server and auth profile menus present the details fragment with a
 * category parameter and notify the optional FragmentTransactionListener. The certificate menu
 * opens the certificate chooser for the current server index.
 */
package com.cyletra.via.ui.adapters;

import android.content.Context;
import android.security.KeyChainAliasCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.dialog.model.ObjectMap;
import app.dialog.model.SettingsCategory;

import com.cyletra.via.Log;
import com.cyletra.via.R;
import com.cyletra.via.common.applicationmanager.ApplicationManager;
import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.fragments.FragmentTransactionListener;

import java.text.SimpleDateFormat;

public class VIAProfileListViewAdapter extends ArrayAdapter<String> {
    /**
     * These view fields point into the row most recently built by getView. updateRow and
     * applyLockdownAllSetings write through them, so those two must only run after getView has
     * assigned them.
     */
    private TextView mSerialNumberTextView;
    private TextView mViaProfileNameTextView;
    private TextView mViaFipsEnableTextView;    
    private TextView mLoggedInUserNameTextView;
    private TextView mDownloadDateTextView;
    private TextView mIkeVersionTextView;
    private TextView mAuthenticationTypeTextView;    
    private TextView mServerValueTextView;
    private View     mServerMenu;
    private TextView mAuthProfileValueTextView;
    private View     mAuthProfileMenu;
    private TextView mCertificateValueTextView;
    private View     mCertificateMenu;
    
    /**
     * When true, the three menus stop taking clicks. It is set through setLockdownAllSettings.
     */
    private boolean bLockAllSettings = false;

    private FragmentTransactionListener fragmentTransactionListener;

    public VIAProfileListViewAdapter(Context context, int resId) {
        super(context, resId);
    }

    /**
     * Clickability is set on every call, so clearing the flag and redrawing makes the menus
     * clickable again.
     */
    private void applyLockdownAllSetings() {
    	// Apply lock down to the three menus - change server, change auth profile & change certificate
    	mServerMenu.setClickable(!this.bLockAllSettings);
    	mAuthProfileMenu.setClickable(!this.bLockAllSettings);
    	mCertificateMenu.setClickable(!this.bLockAllSettings);
    }
    
    private void updateRow(View r) {
        ViaConfig vpnProfile = UIApplicationStateInfo.getVPNConnectionProfile();

        // With no profile loaded, the row keeps the values from its layout and only the lock state
        // is applied.
        if (vpnProfile == null) {
            Log.e("ArubaVia", "Check why via profile is null here");
            applyLockdownAllSetings();
            return;
        }

        String profileName = vpnProfile.name;
        mViaProfileNameTextView.setText((profileName == null) ? "" : profileName);
        
        // The FIPS label shows only for schema version 1, and any other value hides it.
        if(1 == vpnProfile.schemaVersion) {
        	mViaFipsEnableTextView.setVisibility(View.VISIBLE);
        } else {
        	mViaFipsEnableTextView.setVisibility(View.GONE);
        }
        
        String loggedInUserName = UIApplicationStateInfo.getLoginUsername();
        mLoggedInUserNameTextView.setText((loggedInUserName == null) ? "" : loggedInUserName);
        
        // A missing lastModified gives an empty download-date label rather than the text null.
        String dateStr = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy, h:mm aaa");
        if (vpnProfile.lastModified != null) {
            dateStr = dateFormat.format(vpnProfile.lastModified);
        }
        mDownloadDateTextView.setText((dateStr == null) ? "" : dateStr);
        
        // The label reads version 2 when the profile's hidden flag is set, and version 1
        // otherwise.
        String ikeVersion = "1";
        if(vpnProfile.hidden) {
        	ikeVersion = "2";
        }
        mIkeVersionTextView.setText("Internet Key Exchange Protocol Version: " + ikeVersion);
        
        String AuthenticationType =  vpnProfile.eapMethod.type.toString();
        mAuthenticationTypeTextView.setText("Authentication Type: " + AuthenticationType);
        
        String currentServer = UIApplicationStateInfo.getCurrentRemoteServerAddress();
        mServerValueTextView.setText(((currentServer == null) ? "" : currentServer));
        
        // The content description reads back the text just set, so an absent server gives
        // "Server", an empty line, then the button name.
        mServerMenu.setContentDescription("Server \n" + mServerValueTextView.getText().toString() + "\nChange server button");
        
        String authProfile = UIApplicationStateInfo.getIkeAuthProfile();
        mAuthProfileValueTextView.setText(((authProfile == null) ? "" : authProfile));
        
        mAuthProfileMenu.setContentDescription("Auth Profile \n" + mAuthProfileValueTextView.getText().toString() + "\nChange auth profile button");
       
        // The alias is looked up by the current server index, the same index the certificate menu
        // passes to the chooser.
        String certAlias = UIApplicationStateInfo.getCertAlias(UIApplicationStateInfo.getCurrentServerIndex());
        mCertificateValueTextView.setText(certAlias);
        
        mCertificateMenu.setContentDescription("Certificate \n" + mCertificateValueTextView.getText().toString() + "\nChange certificate button");
        
        applyLockdownAllSetings();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates a new row and rebinds every field and
        // listener. With getCount fixed at 1 there is only ever one row.
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.vpn_profiles_row_item, null);

        mSerialNumberTextView = (TextView) v.findViewById(R.id.serialNumberTextView);

        mViaProfileNameTextView = (TextView) v.findViewById(R.id.viaProfileNameTextView);
        
        mViaFipsEnableTextView = (TextView) v.findViewById(R.id.viaFIPSTextView);
        
        mLoggedInUserNameTextView = (TextView) v.findViewById(R.id.loggedInUserNameTextView);

        mDownloadDateTextView = (TextView) v.findViewById(R.id.downloadDateTextView);

        mIkeVersionTextView = (TextView) v.findViewById(R.id.ikeVersionTextView);

        mAuthenticationTypeTextView = (TextView) v.findViewById(R.id.authenticationTypeTextView);

        mServerValueTextView = (TextView) v.findViewById(R.id.serverValueTextView);
        mServerMenu = v.findViewById(R.id.serverMenuPlaceholderView);
        // The server and auth profile menus present the same fragment and differ only in the
        // category stored under vpn_profile_detail_view_type.
        mServerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectMap launchParams = new ObjectMap();
                launchParams.put("vpn_profile_detail_view_type", SettingsCategory.Controllers);
                ApplicationManager.getInstance().presentFragment("VPNProfileDetailsFragment", launchParams, null);
                // The listener is optional. With none set, the fragment is still presented.
                if(VIAProfileListViewAdapter.this.fragmentTransactionListener != null) {
                    VIAProfileListViewAdapter.this.fragmentTransactionListener.onFragmentTransaction();
                }
            }
        });

        mAuthProfileValueTextView = (TextView) v.findViewById(R.id.authProfileValueTextView);
        mAuthProfileMenu = v.findViewById(R.id.authProfileMenuPlaceholderView);
        mAuthProfileMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectMap launchParams = new ObjectMap();
                launchParams.put("vpn_profile_detail_view_type", SettingsCategory.AuthProfiles);
                ApplicationManager.getInstance().presentFragment("VPNProfileDetailsFragment", launchParams, null);
                if(VIAProfileListViewAdapter.this.fragmentTransactionListener != null) {
                    VIAProfileListViewAdapter.this.fragmentTransactionListener.onFragmentTransaction();
                }
            }
        });

        mCertificateValueTextView = (TextView) v.findViewById(R.id.certificateValueTextView);
        mCertificateMenu = v.findViewById(R.id.certificateMenuPlaceholderView);
        mCertificateMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ObjectMap().put("vpn_profile_detail_view_type", SettingsCategory.Certificates);
                // The chooser callback only logs when no alias comes back. A chosen alias is not
                // handled in this adapter.
                ApplicationManager.getInstance().showCertChooserUI(UIApplicationStateInfo.getCurrentServerIndex(), new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
						if(alias == null) {
							Log.w("ArubaVia", "User did not select certificate when prompted");
						}
                    }
                });
            }
        });

        // The certificate menu is hidden unless needCertificate reports that a certificate is
        // required.
        int visibility = UIApplicationStateInfo.needCertificate() ? View.VISIBLE : View.GONE;
        mCertificateMenu.setVisibility(visibility);

        // The serial number is one-based, so position 0 shows 1.
        mSerialNumberTextView.setText("" + (pos + 1));

        updateRow(v);

        return v;
    }

    @Override
    public int getCount() {
        // There is always exactly one row, for the current profile. getItem returns null because
        // the row takes its data from UIApplicationStateInfo, not from the adapter's items.
        return 1;
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setFragmentTransactionListener(FragmentTransactionListener fragmentTransactionListener) {
        this.fragmentTransactionListener = fragmentTransactionListener;
    }
    
    /**
     * Only stores the flag. It reaches the menus the next time getView runs updateRow, so the
     * caller must redraw the list, for example with notifyDataSetChanged.
     */
    public void setLockdownAllSettings(boolean bLockAllSettings) {
    	this.bLockAllSettings = bLockAllSettings;
    }
}
