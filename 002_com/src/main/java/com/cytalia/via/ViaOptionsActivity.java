package com.cytalia.via;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.vpn.core.CertStorageActivity;
import app.vpn.core.ViaKeyStore;

import com.cytalia.via.vpn.ViaVpnConnectionControl;

public class ViaOptionsActivity extends ViaVpnConnectionControl {
	private TextView mCopyrightTv;
	private Button mSendLogsBtn;
	private ViaListAdapter mViaListAdapter;
	/**
	 * Current sub-menu; onBackPressed uses it to decide between leaving the screen and going back
	 * to the main menu.
	 */
	private OptionsMenu mMenu;

	public enum OptionsMenu {
		MAIN, ABOUT, DIAGNOSTICS, LOG_SETTINGS;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ViaApplication.getInstance().isInited()) {
			startActivity(new Intent(this, ViaStartupActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.via_options);
		
		mViaListAdapter = new ViaListAdapter(this);
		mSendLogsBtn = (Button) findViewById(R.id.send_logs_button);
		
		mSendLogsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.sendLogs(ViaOptionsActivity.this);
			}
		});
		
		mCopyrightTv = (TextView) findViewById(R.id.footer_copyright);

		// The extra must be an enum constant name such as DIAGNOSTICS; valueOf throws for any
		// other non-null string, and a missing extra opens the main menu.
		final String menu = getIntent().getStringExtra("com.cytalia.via.intent.extra.OptionsMenu");
		showOptionsMenu(menu == null ? OptionsMenu.MAIN : OptionsMenu.valueOf(menu));
		
	}

	@Override
	public void onBackPressed() {
		switch (mMenu) {
		case MAIN:
			// Only the main menu leaves the screen, and it does so by starting the main activity
			// rather than just finishing.
			returnToViaArubaActivity();
			break;
		case ABOUT:
			// Visibility set by a sub-menu builder has to be undone here, because showOptionsMenu
			// doesn't reset the footer or the button.
			mCopyrightTv.setVisibility(View.INVISIBLE);
			showOptionsMenu(OptionsMenu.MAIN);
			break;
		case LOG_SETTINGS:
			showOptionsMenu(OptionsMenu.MAIN);
			break;
		case DIAGNOSTICS:
			mSendLogsBtn.setVisibility(View.INVISIBLE);
			showOptionsMenu(OptionsMenu.MAIN);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Row clicks are handed to the adapter, which dispatches them to the listener set on each
		// row.
		mViaListAdapter.onListItemClick(l, v, position, id);
	}

	private void showOptionsMenu(final OptionsMenu menu) {
		mMenu = menu;
		// Clearing first means each builder fills an empty list; setting the adapter afterwards
		// refreshes the view.
		mViaListAdapter.clear();
		switch (mMenu) {
		case ABOUT:
			showOptionsAbout();
			break;
		case DIAGNOSTICS:
			showOptionsDiagnostics();
			break;
		case LOG_SETTINGS:
			showOptionsLogSettings();
			break;
		case MAIN:
			showOptionsMain();
			break;
		default:
			break;
		}
		setListAdapter(mViaListAdapter);
	}

	private void showOptionsMain() {
		mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_About).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
			@Override
			public void onRowClick(final ViaListItem row) {
				showOptionsMenu(OptionsMenu.ABOUT);
			}
		});

		mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_Diagnostics).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
			@Override
			public void onRowClick(final ViaListItem row) {
				showOptionsMenu(OptionsMenu.DIAGNOSTICS);
			}
		});

		mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_LogSettings).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
			@Override
			public void onRowClick(final ViaListItem row) {
				showOptionsMenu(OptionsMenu.LOG_SETTINGS);
			}
		});
		
		// The certificate storage row is offered only when the OS lacks EC support.
		if(EnvironmentProvider.isECSupportedByOS() == false){
			mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_CertificateStorage).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
				@Override
				public void onRowClick(final ViaListItem row) {
					ViaData sessionObject = ViaApplication.getInstance().getViaData();
					String certStoreType = sessionObject.certStoreType;
					// No store type yet, Suite B enabled and no existing keystore leads to the
					// type choice; a Protected type leads to the password prompt; anything else
					// opens storage directly.
					if (sessionObject.viaConfig.suiteBEnabled && (certStoreType == null) && !ViaKeyStore.certStoreExists(ViaApplication.getInstance())
							&& (EnvironmentProvider.isECSupportedByOS() == false)) {
						Log.i("ArubaVia", " Showing cert store type selection from options activity");
						showCertStoreTypePopup();
					} else if ((certStoreType != null) && certStoreType.equalsIgnoreCase("Protected")) {
						Log.i("ArubaVia", " Showing cert store password prompt from options activity");
						showPasswordPopup();
					} else {
						Log.i("ArubaVia", " not cert store type or pwd prompt from options activity");
						startViaCertificateStorageActivity();
					}
				}
			});
		}
		
	}	

	@Override
	public void showCertStoreTypePopup() {
		final ViaData viaData = ViaApplication.getInstance().getViaData();
		ViaDialogs.showCertStoreTypePopup(this, "", "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Positive means a protected store, which then needs a password; negative
					// records an unprotected store and skips the password.
					viaData.setIkeAuthName("Protected", ViaOptionsActivity.this);
					showPasswordPopup();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					viaData.setIkeAuthName("Unprotected", ViaOptionsActivity.this);
					startViaCertificateStorageActivity();
				}
			}
		});
	}

	/*
	 * show password prompt
	 */
	@Override
	public void showPasswordPopup() {
		final ViaData viaData = ViaApplication.getInstance().getViaData();
		// A null userId is taken to mean no password exists yet, so the dialog asks to set one and
		// expects it typed twice.
		final String title = viaData.userId == null ? "Set KeyStore Password" : "Enter KeyStore Password";
		ViaDialogs.showPasswordPopup(this, title, "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					String key;
					if (viaData.userId == null) {
						// In set mode the two dialog fields referenced from the session data hold
						// the password and its confirmation, both trimmed before comparing.
						final String pw = viaData.usernameField.getText().toString().trim();
						final String pwAgain = viaData.passwordField.getText().toString().trim();
						if (!pw.equals(pwAgain)) {
							Toast.makeText(getApplicationContext(), "Paasswords do not match \n\t\t\t\t\tEnter again", Toast.LENGTH_SHORT).show();
							// On a mismatch the prompt is shown again and nothing is saved.
							showPasswordPopup();
							return;
						}
						key = "KeyStorePassword";
						// A return of 1 counts as success; any other result in set mode closes the
						// dialog without a message.
						if (viaData.setCredentials(pw, key, ViaOptionsActivity.this) == 1) {
							Toast.makeText(getApplicationContext(), "KeyStore Password SET success", Toast.LENGTH_SHORT).show();
							startViaCertificateStorageActivity();
						}
					} else {
						final String pw = viaData.usernameField.getText().toString().trim();
						key = "KeyStorePassword";

						// In enter mode any result other than 1 is treated as a wrong password,
						// and the prompt is shown again.
						if (viaData.setCredentials(pw, key, ViaOptionsActivity.this) == 1) {
							startViaCertificateStorageActivity();
						} else {
							Toast.makeText(getApplicationContext(), "Password Incorrect!! \nPlease enter correct password", Toast.LENGTH_LONG).show();
							showPasswordPopup();
						}
					}
				}
			}
		});
	}

	/**
	 * The connection callbacks required by the base class are left empty, so this screen does not
	 * react to VPN state changes.
	 */
	@Override
	public void onVpnConnecting() {

	}

	@Override
	public void onVpnDisconnecting() {

	}

	@Override
	public void onMaxConnection(Message msg) {

	}

	/**
	 * Show about section including copyright
	 */
	private void showOptionsAbout() {
		mViaListAdapter.add(R.string.via_options_list_Version, ViaApplication.getInstance().getAppVersionName());
		mViaListAdapter.add(R.string.via_options_list_CurrentStatus, ViaApplication.getInstance().getAppCurrentStatus());
		// Made visible here and hidden again by onBackPressed when leaving About.
		mCopyrightTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Show diagnostics options menu: the connectivity test entry and the
	 * send logs button.
	 */
	private void showOptionsDiagnostics() {
		mViaListAdapter.add(ViaListItem.ListItemType.MENU, R.string.via_options_list_ConnectivityTest).setOnRowClickListener(new ViaListItem.OnRowClickListener() {
			@Override
			public void onRowClick(final ViaListItem row) {
				startViaConnectivityTestActivity();
			}
		});
		// The send-logs button is shown only inside Diagnostics; onBackPressed hides it again.
		mSendLogsBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * show log level selection list
	 */
	private void showOptionsLogSettings() {
		final LoggingLevel currentLevel = ViaApplication.getInstance().getViaData().loggingLevel;
		// One checkable row per level, with the current level checked; each row carries its level
		// in link so the listener can read it back.
		for (final LoggingLevel logLevel : LoggingLevel.values()) {
			mViaListAdapter.add(ViaListItem.ListItemType.CHECKABLE, logLevel.getStringRid()).setChecked(logLevel == currentLevel).setLink(logLevel)
					.setOnRowClickListener(new ViaListItem.OnRowClickListener() {
						@Override
						public void onRowClick(final ViaListItem row) {
							final LoggingLevel level = (LoggingLevel) row.link;
							new ViaPreferences(ViaOptionsActivity.this).setLoggingLevel(level);
							ViaApplication.getInstance().getViaData().loggingLevel = level;

							// update the checked items in the list
							for (final ViaListItem listRow : mViaListAdapter.getList()) {
								// Comparing by link checks only the tapped level, since each row
								// in this menu links to a different level.
								listRow.setChecked(listRow.link == level);
							}

							// notify the list view that it's content has been
							// changed
							onContentChanged();
						}
					});
		}
		// Signals the content change once all rows have been added.
		onContentChanged();
	}
	
	
	/**
	 * Start the certificate storage activity
	 */
	private void startViaCertificateStorageActivity() {
		startActivity(new Intent(this, CertStorageActivity.class));
		// Finishing means leaving certificate storage won't return to this options screen.
		finish();
	}
	

	/**
	 * Start ViaConnectivityTestActivity
	 */
	private void startViaConnectivityTestActivity() {
		startActivity(new Intent(this, ViaConnectivityTestActivity.class));
		finish();
	}

	
	
	/**
	 * Return to ViaArubaActivity
	 */
	private void returnToViaArubaActivity() {
		startActivity(new Intent(this, ViaArubaActivity.class));
		finish();
	}

}
