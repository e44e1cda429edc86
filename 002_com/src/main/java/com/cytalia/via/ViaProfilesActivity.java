/*
 * Lists the controller profiles of the current config and lets the user select one, open its
 * details, or clear them all. Each row's link holds the controller's list index, which the row and
 * button listeners pass on. Selecting a row saves the index in preferences and ViaData, then
 * starts the main activity and finishes. The Clear All button tracks VPN state: disabled on
 * connect, enabled on disconnect, and always disabled on managed devices.
 */
package com.cytalia.via;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.vpn.ViaVpnConnectionControl;
import com.cytalia.via.vpn.VpnState;

import java.util.List;

public class ViaProfilesActivity extends ViaVpnConnectionControl {
	private ViaListAdapter mViaListAdapter;	
	private Button mClearAllBtn;
	private ViaData mViaData;

	/**
	 * The index is persisted first, so the choice survives a restart, and then set in memory
	 * before leaving.
	 */
	private void changeProfile(int controllerIndex) {
		ViaPreferences prefs = new ViaPreferences(this);
		prefs.setController(controllerIndex);
		
		mViaData.setSelectedProfile(controllerIndex);
		returnToViaArubaActivity();
	}
	
	private void clearAll() {
		ViaHelper.clearProfile(true, true);
		
		startViaLoginActivity();
	}
	
	private void onClearAllClick() {
		// While bsecActive is set, only an informational dialog is shown; its listener ignores the
		// click, so nothing is cleared.
		if (mViaData.bsecActive) {
			ViaDialogs.showDialog(this, R.string.profiles_ClearAll_title, 
					R.string.profiles_ClearAll_bSec_active_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
		}
		else {
			ViaDialogs.showDialog(this, R.string.profiles_ClearAll_title, 
					R.string.profiles_ClearAll_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						clearAll();
					}
				}
			});
		}
	}
	
	private void onProfileSelected(final int controllerIndex) {
		// Selection is ignored without any feedback unless the VPN is DISCONNECTED.
		if (mViaData.vpnState == VpnState.DISCONNECTED) {
			ViaDialogs.showDialog(this, R.string.profiles_Select_title, 
					R.string.profiles_Select_msg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						changeProfile(controllerIndex);
					}
				}
			});
		}
	}

	private void returnToViaArubaActivity() {
		startActivity(new Intent(this, ViaArubaActivity.class));
		finish();
	}
	
	private void startViaLoginActivity() {
		startActivity(new Intent(this, ViaLoginActivity.class));
		finish();
	}

	private void startViaProfileDetailsActivity(int controllerIndex) {
		Intent intent = new Intent(this, ViaProfileDetailsActivity.class);
		intent.putExtra("com.cytalia.via.intent.extra.ProfileNumber", controllerIndex);

		startActivity(intent);
		finish();
	}
	
	@Override
	protected void doVpnConnect() {
		mClearAllBtn.setEnabled(Boolean.FALSE);
		
		super.doVpnConnect();
	}
	
	@Override
	public void onBackPressed() {
		returnToViaArubaActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViaApplication app = ViaApplication.getInstance();
		
		// Before the app is initialized, this activity hands off to the startup screen and stops,
		// leaving its fields unset.
		if (!app.isInited()) {
			startActivity(new Intent(this, ViaStartupActivity.class));
			finish();
			return;
		}
		
		mViaData = app.getViaData();
		
		setContentView(R.layout.via_profiles);

		mViaListAdapter = new ViaListAdapter(this);
		// Populate list with profiles
		List<ControllerEntry> controllerEntries = mViaData.viaConfig.controllers;
		for (ControllerEntry entry : controllerEntries) {
		    mViaListAdapter.add(ViaListItem.ListItemType.BTN, entry.description)
		    .setLink(controllerEntries.indexOf(entry))
			.setOnRowClickListener(new ViaListItem.OnRowClickListener() {
				@Override
				public void onRowClick(ViaListItem viaListItem) {
					onProfileSelected((Integer)viaListItem.link);						
				}
			})
			.setOnBtnClickListener(new ViaListItem.OnBtnClickListener() {
				@Override
				public void onBtnClick(ViaListItem viaListItem) {
					startViaProfileDetailsActivity((Integer)viaListItem.link);
				}
			});
		}
		
		setListAdapter(mViaListAdapter); // Set the adapter to use the list created above
		
		// CLEAR ALL button
		mClearAllBtn = (Button)findViewById(R.id.clear_all_button);
		// For KNOX devices, disable the "Clear All" button.
		if(ViaApplication.getInstance().isKNOXManaged()){
			mClearAllBtn.setEnabled(false);
		}
		else{
		    // Outside managed devices, Clear All starts enabled only when the VPN is DISCONNECTED.
		    mClearAllBtn.setEnabled( mViaData.vpnState == VpnState.DISCONNECTED ? Boolean.TRUE : Boolean.FALSE);
		}
		mClearAllBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClearAllClick();
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mViaListAdapter.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onMaxConnection(Message msg) {
	    
	}

    @Override
    public void onVpnConnecting() {

    }
	@Override
	public void onVpnDisconnecting() {

	}
	@Override
	public void onVpnDisconnected() {
		// The net result is that the button is enabled after disconnect except on managed devices.
		super.onVpnDisconnected();
		mClearAllBtn.setEnabled(Boolean.TRUE);
		// For KNOX devices, disable the "Clear All" button.
		if(ViaApplication.getInstance().isKNOXManaged()){
			mClearAllBtn.setEnabled(Boolean.FALSE);
		}
		else{
			mClearAllBtn.setEnabled(Boolean.TRUE);
		}
	}
}
