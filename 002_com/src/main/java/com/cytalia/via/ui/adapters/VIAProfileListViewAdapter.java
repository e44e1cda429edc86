/*
 * Shows a single summary row for the current VPN connection profile: name, FIPS label, logged-in
 * user, last update time, IKE version, authentication type, current server, auth profile and
 * certificate. getView inflates a fresh row on every call, stores its views in fields, and wires
 * the three menu placeholders to open detail screens or the certificate chooser. It then fills the
 * row in updateRow. The lockdown flag from setLockdownAllSettings is applied only at the end of
 * updateRow, so it takes effect on the next getView.
 */
package com.cytalia.via.ui.adapters;

import android.content.Context;
import android.security.KeyChainAliasCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytalia.via.Log;
import com.cytalia.via.R;
import com.cytalia.via.common.applicationmanager.ApplicationManager;
import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.fragments.FragmentTransactionListener;

import model.ConfigMap;
import model.ConfigSection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class VIAProfileListViewAdapter extends ArrayAdapter<String> {
	
	/**
	 * These fields point at views of the row most recently built by getView and stay null until
	 * the first call.
	 */
	private TextView mSerialNumberTextView;
	private TextView mViaProfileNameTextView; 
	private TextView mViaFipsEnableTextView;
	private TextView mLoggedInUserNameTextView;
	private TextView mDownloadDateTextView;
	private TextView mIkeVersionTextView;
	private TextView mAuthenticationTypeTextView;
	private TextView mServerValueTextView;
	private TextView mAuthProfileValueTextView;
	private TextView mCertificateValueTextView;

	private View mCertificateMenu;
    private View mServerMenu;
    private View mAuthProfileMenu;
    private FragmentTransactionListener fragmentTransactionListener;

    /**
     * When true, the three menus are made unclickable after each bind.
     */
    private boolean bLockAllSettings = false;
	
	public VIAProfileListViewAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	/**
	 * Requires getView to have bound the menu fields first; before that they are null.
	 */
	private void applyLockdownAllSetings()
	{
		mServerMenu.setClickable(!bLockAllSettings);
		mAuthProfileMenu.setClickable(!bLockAllSettings);
		mCertificateMenu.setClickable(!bLockAllSettings);
	}
	
    @Override
    public String getItem(int position) {
        // The single row takes its data from UIApplicationStateInfo, so there is no item object.
        return null;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		// convertView is ignored and a new row is inflated on every call, so the fields always
		// refer to the views just created.
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    row = inflater.inflate(R.layout.vpn_profiles_row_item, null);
	    
	    mSerialNumberTextView = (TextView)row.findViewById(R.id.serialNumberTextView);
	    mViaProfileNameTextView = (TextView)row.findViewById(R.id.viaProfileNameTextView);
	    mViaFipsEnableTextView = (TextView)row.findViewById(R.id.viaFIPSTextView);
	    mLoggedInUserNameTextView = (TextView)row.findViewById(R.id.loggedInUserNameTextView);
	    mDownloadDateTextView = (TextView)row.findViewById(R.id.downloadDateTextView);
		mIkeVersionTextView = (TextView)row.findViewById(R.id.ikeVersionTextView);
		mAuthenticationTypeTextView = (TextView)row.findViewById(R.id.authenticationTypeTextView);
		mServerValueTextView = (TextView)row.findViewById(R.id.serverValueTextView);
		mAuthProfileValueTextView = (TextView)row.findViewById(R.id.authProfileValueTextView);
		mCertificateValueTextView = (TextView)row.findViewById(R.id.certificateValueTextView);
		mServerMenu = (View)row.findViewById(R.id.serverMenuPlaceholderView);
		// Opens the detail screen on its controllers section, then tells the optional listener
		// that a fragment transaction happened.
		mServerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ConfigMap config = new ConfigMap();
                config.put("vpn_profile_detail_view_type", ConfigSection.Controllers);
                ApplicationManager.getInstance().presentFragment("VPNProfileDetailsFragment", config, null);
                
                //Let the listener know about this fragment transaction
            	if( fragmentTransactionListener != null ){
            		fragmentTransactionListener.onFragmentTransaction();
            	}
            }
        });
		
		mAuthProfileMenu = (View)row.findViewById(R.id.authProfileMenuPlaceholderView);
        // Same flow as the server menu, but for the auth profiles section.
        mAuthProfileMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ConfigMap config = new ConfigMap();
                config.put("vpn_profile_detail_view_type", ConfigSection.AuthProfiles);
                ApplicationManager.getInstance().presentFragment("VPNProfileDetailsFragment", config, null);
                
                //Let the listener know about this fragment transaction
            	if( fragmentTransactionListener != null ){
            		fragmentTransactionListener.onFragmentTransaction();
            	}
                
            }
        });
        
        mCertificateMenu = (View)row.findViewById(R.id.certificateMenuPlaceholderView);
        mCertificateMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ConfigMap config = new ConfigMap();
                config.put("vpn_profile_detail_view_type", ConfigSection.Certificates);
                
                // Opens the certificate chooser for the current server index. The callback logs a
                // warning when no alias comes back, which means the user cancelled.
                ApplicationManager.getInstance().showCertChooserUI (UIApplicationStateInfo.getCurrentServerIndex(),new KeyChainAliasCallback() {
     					
                	@Override
                	public void alias(String chosenAlias) {
            	 	 		if (chosenAlias == null) {
            	 	 			Log.w("ArubaVia", "User did not select certificate when prompted");
            	 	 			return;// the user cancelled the dialog									 
            	 	 		}
            	 	 	}
     			});
            }
        });
        
		// The certificate menu is shown only when a certificate is needed; GONE also removes its
		// space from the layout.
		mCertificateMenu.setVisibility((UIApplicationStateInfo.needCertificate())? View.VISIBLE:View.GONE);
		
		// Numbering is one-based, so position 0 displays "1".
		mSerialNumberTextView.setText("" + (position + 1));
		updateRow(row);
		
		return row;
	}
	
	private void updateRow(View row)
	{
		ViaConfig viaProfile = UIApplicationStateInfo.getVPNConnectionProfile();  
		
		// With no profile, the other text views keep their inflated defaults, and only the
		// lockdown state is applied before returning.
		if(viaProfile ==null) { // Should never hit null
			Log.e("ArubaVia", "Check why via profile is null here");
			applyLockdownAllSetings();
			return;
		}
		String viaProfileName = viaProfile.name;		
		
		mViaProfileNameTextView.setText(viaProfileName==null?"":viaProfileName);
		
		// Only fipsMode 1 shows the FIPS label; any other value hides it.
		if(viaProfile.fipsMode == 1){ //FIPS via profile
			mViaFipsEnableTextView.setVisibility(View.VISIBLE);
		}else{
			mViaFipsEnableTextView.setVisibility(View.GONE);
		}
		
		//What is this profile login user
		String loggedInUser = UIApplicationStateInfo.getLoginUsername();
		mLoggedInUserNameTextView.setText(loggedInUser==null?"":loggedInUser);
		
		//when's this profile download/updates
		DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy, h:mm aaa");
		// A null lastUpdated yields empty text instead of a formatted time.
		String currentDateTimeString = (viaProfile.lastUpdated!=null)?dateFormat.format(viaProfile.lastUpdated):null;
		mDownloadDateTextView.setText(currentDateTimeString==null?"":currentDateTimeString);
				
		String currentIKEVersion= null;
		// Shows "2" when ikev2Enabled is set, otherwise "1".
		if(viaProfile.ikev2Enabled) {
			currentIKEVersion = "2";
		}else{
			currentIKEVersion= "1";
		}
		mIkeVersionTextView.setText("Internet Key Exchange Protocol Version: " + currentIKEVersion);

		String currentAuthenticationType=viaProfile.ikeSettings.authType.toString();
		mAuthenticationTypeTextView.setText("Authentication Type: " + currentAuthenticationType);
		
		//What server is this profile currently connect to
		String currentServer = UIApplicationStateInfo.getCurrentRemoteServerAddress();
		mServerValueTextView.setText(currentServer==null?"":currentServer);
		// Content descriptions join label, current value and action on separate lines so screen
		// readers announce the whole menu. The value is read back from the text view, so a null
		// source reads as empty.
		mServerMenu.setContentDescription("Server \n" + mServerValueTextView.getText().toString() + "\nChange server button");
		
		//What authentication protocol is this profile currently configured to use
		String currentAuthProfile =  UIApplicationStateInfo.getIkeAuthProfile();
		mAuthProfileValueTextView.setText(currentAuthProfile==null?"":currentAuthProfile);
		mAuthProfileMenu.setContentDescription("Auth Profile \n" + mAuthProfileValueTextView.getText().toString() + "\nChange auth profile button");

		//What certificate is this profile currently using
		mCertificateValueTextView.setText(UIApplicationStateInfo.getCertAlias(UIApplicationStateInfo.getCurrentServerIndex()));
		mCertificateMenu.setContentDescription("Certificate \n" + mCertificateValueTextView.getText().toString() + "\nChange certificate button");

		// Must come after the setOnClickListener calls, because setOnClickListener makes a view
		// clickable again and would undo a lock applied earlier.
		applyLockdownAllSetings();
	}
	
	public void setFragmentTransactionListener(FragmentTransactionListener fragmentTransactionListener){
		this.fragmentTransactionListener = fragmentTransactionListener;
	}
	
	public void setLockdownAllSettings(boolean bLockAllSettings)
	{
		// Only stores the flag; the menus change on the next getView, for example after
		// notifyDataSetChanged.
		this.bLockAllSettings = bLockAllSettings;
	}
	
	@Override
	public int getCount() {
		// Always exactly one row, whatever the profile data.
		return 1;
	}
	
	@Override
	public long getItemId(int position) {
		
		return 0;
	}

}
