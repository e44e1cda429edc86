/*
 * Profile list screen that shows each EAP setting of the loaded auth config as a row. Tapping a
 * row selects that profile after a confirmation, the row's button opens the details screen, and
 * Clear All wipes every profile and goes to login. The Clear All button follows the VPN state
 * callbacks and stays disabled on KNOX-managed devices. Every navigation away finishes this
 * activity.
 */
package com.cyletra.via;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cyletra.via.config.LogMessage;
import com.cyletra.via.vpn.ViaVpnConnectionControl;
import com.cyletra.via.vpn.VpnState;

import java.util.List;

public class ViaProfilesActivity extends ViaVpnConnectionControl {


	private ViaData mViaData;
	private Button mClearAllBtn;
	private ViaListAdapter mViaListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViaApplication application = ViaApplication.getInstance();
		// Without initialization the startup screen runs first and this activity ends, so the rest
		// of onCreate can rely on ViaData.
		if (!application.isInited()) {
			startActivity(new Intent(this, ViaStartupActivity.class));
			finish();

			return;
		}

		mViaData = application.getViaData();
		setContentView(R.layout.via_profiles);

		mViaListAdapter = new ViaListAdapter(this);

		// authConfig is read without a null check, so this screen expects a profile to be loaded.
		List<LogMessage> eapSettings = mViaData.authConfig.eapSettings;
		for (LogMessage eapSetting : eapSettings) {
			// Each row's link holds the setting's list position, used as the profile number.
			// indexOf returns the first equal element, so entries that compare equal share the
			// first one's index.
			mViaListAdapter
					.add(ViaListItem.ListItemType.BTN, eapSetting.message)
					.setLink(eapSettings.indexOf(eapSetting))
					.setOnRowClickListener(
							new ViaListItem.OnRowClickListener() {
								@Override
								public void onRowClick(ViaListItem viaListItem) {
									int profileNo = (Integer) viaListItem.link;
									onProfileSelected(profileNo);
								}
							})
					.setOnBtnClickListener(
							new ViaListItem.OnBtnClickListener() {
								@Override
								public void onBtnClick(ViaListItem viaListItem) {
									int profileNo = (Integer) viaListItem.link;
									startViaProfileDetailsActivity(profileNo);
								}
							});
		}
		setListAdapter(mViaListAdapter);

		mClearAllBtn = (Button) findViewById(R.id.clear_all_button);
		// KNOX-managed devices never get Clear All; on other devices it is usable only while
		// DISCONNECTED.
		boolean knoxManaged = ViaApplication.getInstance().isKNOXManaged();
		if (knoxManaged)
		{
			mClearAllBtn.setEnabled(false);
		}else
		{
			mClearAllBtn.setEnabled(mViaData.vpnState == VpnState.DISCONNECTED);
		}

		mClearAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClearAllClick();
			}
		});
	}

	@Override
	public void onBackPressed() {
		returnToViaArubaActivity();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mViaListAdapter.onListItemClick(l, v, position, id);
	}

	/**
	 * The button is disabled before connecting so that clearing is not possible once a connection
	 * starts.
	 */
	@Override
	protected void doVpnConnect() {
		mClearAllBtn.setEnabled(false);
		super.doVpnConnect();
	}

	@Override
	public void onVpnConnecting() {
		// ignore

	}

	@Override
	public void onVpnDisconnecting() {
		// ignore

	}

	@Override
	public void onVpnDisconnected() {
		super.onVpnDisconnected();

		mClearAllBtn.setEnabled(true);

		// KNOX-managed devices keep the button disabled even after a disconnect.
		if (ViaApplication.getInstance().isKNOXManaged())
		{
			mClearAllBtn.setEnabled(false);

		}else{
			mClearAllBtn.setEnabled(true);

		}

	}

	@Override
	public void onMaxConnection(Message msg) {
		// ignore

	}

	private void onClearAllClick() {
		// While a connection attempt is flagged, only an informational dialog appears and nothing
		// is cleared.
		if (mViaData.connecting) {
			ViaDialogs.showDialog(this, R.string.profiles_ClearAll_title,
					R.string.profiles_ClearAll_bSec_active_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing to do
						}
					});
		} else {
			ViaDialogs.showDialog(this, R.string.profiles_ClearAll_title,
					R.string.profiles_ClearAll_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								clearAll();
							}
						}
					});
		}
	}

	/**
	 * Profile changes are allowed only while DISCONNECTED; in any other state the tap does
	 * nothing.
	 */
	private void onProfileSelected(final int profileNo) {
		if (mViaData.vpnState == VpnState.DISCONNECTED) {
			ViaDialogs.showDialog(this, R.string.profiles_Select_title,
					R.string.profiles_Select_msg,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								changeProfile(profileNo);
							}
						}
					});
		}
	}

	/**
	 * A full reset leaves no profile, so the user is sent to login.
	 */
	private void clearAll() {
		ViaHelper.resetProfile(true, true);
		startViaLoginActivity();
	}

	/**
	 * The choice is saved in preferences and applied to ViaData before returning to the main
	 * screen.
	 */
	private void changeProfile(int profileNo) {
		ViaPreferences preferences = new ViaPreferences(this);
		preferences.setController(profileNo);
		mViaData.setSelectedProfile(profileNo);

		returnToViaArubaActivity();
	}

	private void startViaLoginActivity() {
		startActivity(new Intent(this, ViaLoginActivity.class));
		finish();
	}

	private void returnToViaArubaActivity() {
		startActivity(new Intent(this, ViaArubaActivity.class));
		finish();
	}

	private void startViaProfileDetailsActivity(int profileNo) {
		final Intent intent = new Intent(this, ViaProfileDetailsActivity.class);
		intent.putExtra("com.cyletra.via.intent.extra.ProfileNumber",
				profileNo);
		startActivity(intent);

		finish();
	}
}
