/*
 * Shared base for screens that show a VPN on/off switch, the connection state and the network
 * category, and that drive ViaVpnService from that switch. Checking the switch runs vpnConnect,
 * which asks Android for VPN permission and passes the result to onActivityResult. That method is
 * a chain of checks: IKE profile, client certificate and its key store, and MSCHAPv2 credential.
 * Each helper dialog re-enters the chain with its own request code, so only the check it just
 * satisfied is skipped, and doVpnConnect sends CONNECT_VPN once every check passes. Between
 * onStart and onStop the activity is bound to the service as its VpnStateListener and registered
 * for network events, and those callbacks update the switch and labels.
 */
package com.cytalia.via.vpn;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Message;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.Log;
import com.cytalia.via.NetworkCategory;
import com.cytalia.via.NetworkStateReceiver;
import com.cytalia.via.R;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaDialogs;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.bsec.ViaBSecService;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.IkeAuthenticationType;
import com.cytalia.via.config.ViaConfig;
import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext;

import app.vpn.core.ViaKeyStore;

public abstract class ViaVpnConnectionControl extends ListActivity implements
        CompoundButton.OnCheckedChangeListener, NetworkStateReceiver.NetworkStateListener,
        ViaVpnService.VpnStateListener {

    private static final String TAG = "ArubaVia";
	
	/**
	 * Tags the step that just finished in the onActivityResult chain: VPN_CONNECT skips no check,
	 * and each other code skips the check of the same name.
	 */
	private static final class RequestCodes {
        public static final int VPN_CONNECT = 0;
        public static final int IKE_AUTH_PROFILE = 1;
        public static final int IKE_CERTIFICATE = 2;
        public static final int MSCHAP_CREDENTIAL = 3;
    }
	
	private TextView mErrorTv;
    private TextView mConnectionStateTv;
    private Switch mConnectionSwt;
    private View mConnectionControl;
    private TextView mNetworkCategoryTv;
    /**
     * Set from ViaApplication in onStart, so it is usable only after the first onStart.
     */
    private ViaData mViaData;

    /**
     * On connect, registers this activity as the service's VpnStateListener; that is how the
     * onVpn* callbacks below get called.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ViaVpnService.LocalBinder binder = (ViaVpnService.LocalBinder) service;
            binder.setVpnStateListener(ViaVpnConnectionControl.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.wtf(TAG, "VIA VPN service has been unexpectedly disconnected");
        }
    };

	/**
	 * Asks which kind of certificate store to use. Positive records Protected and moves on to the
	 * key store password prompt. Negative records Unprotected, then opens the certificate chooser
	 * if the selected profile has no certificate alias yet, or connects right away.
	 */
	public void showCertStoreTypePopup()
	{
    	final ViaData viaData = ViaApplication.getInstance().getViaData();
        ViaDialogs.showCertStoreTypePopup(this, "", "", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
					viaData.setIkeAuthName("Protected",ViaVpnConnectionControl.this);
                    showPasswordPopup();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
					viaData.setIkeAuthName("Unprotected",ViaVpnConnectionControl.this);
					String ikeCert = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
					if(ikeCert.isEmpty())
				   	    startChooseIkeCertificateActivity();
					else
					{
						Log.i(TAG," Not prompting user cert alias already selected: " + mViaData.getIkeCertificateAlias(mViaData.selectedProfile));
						doVpnConnect();
					}
                }
            }

        });
	}

	/**
	 * Asks for the key store password in one of two modes, chosen by viaData.userId. When userId
	 * is null the user sets a new password and must type it twice. Otherwise the single entry is
	 * checked through setCredentials. A setCredentials result of 1 counts as success and moves on
	 * to the certificate chooser or doVpnConnect. A rejected or mismatched entry shows a toast and
	 * reopens this prompt, so it repeats until it succeeds or is cancelled.
	 */
	public void showPasswordPopup()
	{
    	final ViaData viaData = ViaApplication.getInstance().getViaData();
        String title =  viaData.userId == null?"Set KeyStore Password":"Enter KeyStore Password"; 
        ViaDialogs.showPasswordPopup(this, title, "",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
			  String storePassword = "";
                if (which == DialogInterface.BUTTON_POSITIVE) {
					if(viaData.userId != null) 
					{  
					   // In this mode the entry read from usernameField is the password being
					   // checked.
					   storePassword = viaData.usernameField.getText().toString().trim();
					   if(viaData.setCredentials(storePassword,"KeyStorePassword",ViaVpnConnectionControl.this) == 1)
					   {
							String ikeCert = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
							if(ikeCert.isEmpty())
							  startChooseIkeCertificateActivity();
							else
								doVpnConnect();
					   } else {
							Toast.makeText(getApplicationContext(),"Password Incorrect!! \nPlease enter correct password", Toast.LENGTH_LONG ).show();
							showPasswordPopup();
					   }
					} else {
					   storePassword = viaData.usernameField.getText().toString().trim();
					   String cnfms_password = viaData.passwordField.getText().toString().trim();
					   // Both entries are trimmed before comparing, so " abc" and "abc " count as
					   // a match.
					   if(storePassword.equals(cnfms_password)) 
					   {
					      if(viaData.setCredentials(storePassword,"KeyStorePassword",ViaVpnConnectionControl.this) == 1)
					      {
							Toast.makeText(getApplicationContext(),"KeyStore Password SET success", Toast.LENGTH_SHORT).show();								
					   		String ikeCert = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
							if(ikeCert.isEmpty()) 
						      startChooseIkeCertificateActivity();
						    else
						      doVpnConnect();
					   	  }
					  } else { 
						Toast.makeText(getApplicationContext(), "Paasswords do not match \n\t\t\t\t\tEnter again", Toast.LENGTH_SHORT).show();
						showPasswordPopup();
					  }
                   }
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					Log.i(TAG, "Updating connect status when password prompt cancelled");
					// Unchecking fires onCheckedChanged(false); vpnDisconnect then does nothing
					// unless the state is CONNECTING, CONNECTED or SUSPENDED.
					mConnectionSwt.setChecked(false);
                }
            }

        });
	}

    /**
     * Lets in-app dialogs report into the same chain as real activity results, with no Intent
     * data; true maps to RESULT_OK and false to RESULT_CANCELED.
     */
    private void onActivityResult(int requestCode, boolean result) {
        onActivityResult(requestCode, result ? RESULT_OK : RESULT_CANCELED, null);
    }

    private void onActivityResult(int requestCode, int result) {
        onActivityResult(requestCode, result, null);
    }

    /**
     * Worked run: the user checks the switch and permission is already granted, so vpnConnect
     * calls this with VPN_CONNECT and RESULT_OK. The profile check passes when selectedProfile has
     * an index of 0 or more. With certificate-based auth the certificate branch returns after
     * handing off to a popup, the chooser or doVpnConnect. The chooser answers with
     * IKE_CERTIFICATE, which skips that branch, so the run continues to the MSCHAP check and then
     * doVpnConnect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (RequestCodes.IKE_AUTH_PROFILE != requestCode) {
                // Runs on every step except the profile chooser's own answer, so the profile is
                // checked again after each later dialog; a negative index opens the profile
                // chooser.
                int profileIndex = mViaData.getProfileIndex(mViaData.selectedProfile);
                if (profileIndex < 0) {
                    startChooseIkeAuthProfileActivity();
                    return;
                }
            }
            if (RequestCodes.IKE_CERTIFICATE != requestCode) {
                IkeAuthenticationType authType = mViaData.viaConfig.ikeSettings.authType;
                if (authType.isCertificateBased()) {
                    ViaData viaData = ViaApplication.getInstance().getViaData();
                    String certStoreType = viaData.certStoreType;
                    // The store-type question comes up only when Suite B is enabled, no store type
                    // has been chosen, ViaKeyStore reports no certificate store and
                    // isECSupportedByOS() is false.
                    if (viaData.viaConfig.suiteBEnabled && (certStoreType == null) && !ViaKeyStore.certStoreExists(ViaApplication.getInstance()) && !EnvironmentProvider.isECSupportedByOS())
                    {
                        Log.i(TAG," Showing cert store type selection from vpnconnectioncontrol");
                        showCertStoreTypePopup();
                    }  else if(certStoreType != null && certStoreType.equalsIgnoreCase("Protected")) {
                        Log.i(TAG," Showing cert store password prompt from vpnconnectioncontrol");
						showPasswordPopup();
                    } else {
                        Log.i(TAG," not cert store type or pwd prompt from vpnconnectioncontrol");
                        String ikeCert = mViaData.getIkeCertificateAlias(mViaData.selectedProfile);
                        if(ikeCert.isEmpty()) 
                           startChooseIkeCertificateActivity();
                        else 
                        {
                          Log.i(TAG,"Not prompting user cert alias already selected: " + mViaData.getIkeCertificateAlias(mViaData.selectedProfile));
                          doVpnConnect();
                        }
                    }	
                    // In this pass the chain stops here for certificate-based auth; it goes on
                    // only when the popup, chooser or doVpnConnect path reports back.
                    return;
                }
            }

            if (RequestCodes.MSCHAP_CREDENTIAL != requestCode) {
                // Request user's MSCHAP credential if the password shall NOT
                // be saved.
                ViaConfig config = mViaData.viaConfig;
                if ((config.ikeSettings.authType == IkeAuthenticationType.EAP_MSCHAPv2)
                        && !config.vpnOptions.savePasswords) {
                    showMschapCredentialRequestDialog();
                    return;
                }
            }

            doVpnConnect();
        } else {
            Log.i(TAG, "updating connect status from activity result");
            // Permission refusal, the offline popup and cancelled dialogs all end here, turning
            // the switch back off.
            mConnectionSwt.setChecked(false);
        }
    }

    /**
     * Restarts this activity with its own intent and finishes the current instance, so the new
     * instance builds its views and state from the reloaded config.
     */
    private void refreshUI() {
        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    /**
     * The entered values go into ikeUsername and ikePassword. Cancel calls dialog.cancel()
     * so that the cancel listener, which also handles Back, reports failure and unchecks the
     * switch.
     */
    private void showMschapCredentialRequestDialog() {
        View v = View.inflate(this, R.layout.ike_mschap_dialog, null);
        final TextView usernameTv = (TextView) v.findViewById(R.id.ike_mschap_dlg_username);
        final TextView passwordTv = (TextView) v.findViewById(R.id.ike_mschap_dlg_password);

        String gw = mViaData.ikeUsername;
        if (!TextUtils.isEmpty(gw)) {
            usernameTv.setText(gw);
            passwordTv.requestFocus();
        }
        ViaDialogs.viaDialogBuilder(this)
            .setTitle(R.string.ike_mschap_dlg_title)
            .setView(v)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is written to preferences here; this dialog only appears when
                    // savePasswords is false.
                    mViaData.ikeUsername = usernameTv.getText().toString();
                    mViaData.ikePassword = passwordTv.getText().toString();
                    onActivityResult(RequestCodes.MSCHAP_CREDENTIAL, true);
                }

            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }

            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onActivityResult(RequestCodes.MSCHAP_CREDENTIAL, false);
                }

            }).show();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	Log.i(TAG, "Checked changed called");
        VpnState state = mViaData.vpnState;
        // Switch changes are ignored while SUSPENDED; onVpnSuspended also disables the switch.
        if (state == VpnState.SUSPENDED)
            return;
        if (isChecked) {
            Log.i(TAG, "Calling vpn connect");
            vpnConnect();
        } else {
            if ((state == VpnState.CONNECTING) || (state == VpnState.CONNECTED)) {
                Log.i(TAG, "User manual disconnect");
                // Setting loggedIn marks a manual disconnect. onNetworkStateChanged auto-connects
                // only while loggedIn is false, so a later network change will not turn the VPN
                // straight back on.
                mViaData.loggedIn = true;
            }
            vpnDisconnect();
        }
    }

    @Override
    public void onNetworkCategoryChanged(NetworkCategory current, NetworkCategory previous) {
        mNetworkCategoryTv.setText(
                getString(R.string.network_category, getString(current.getStringRid())));
    }

    /**
     * Auto-connects by checking the switch, which runs onCheckedChanged and then vpnConnect. This
     * needs loggedIn false, a config, autoLogin or allowSplitTunnel, DISCONNECTED and an
     * UNTRUSTED network.
     */
    @Override
    public void onNetworkStateChanged() {
        if (!mViaData.loggedIn) {
            ViaConfig config = mViaData.viaConfig;
            if ((config != null) && (config.vpnOptions.autoLogin || mViaData.allowSplitTunnel)
                    && (mViaData.vpnState == VpnState.DISCONNECTED)
                    && (mViaData.networkCategory == NetworkCategory.UNTRUSTED)) {
                Log.i(TAG, "Updating connect status from on network state changed.");
                mConnectionSwt.setChecked(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mViaData = ViaApplication.getInstance().getViaData();

        // The control is inflated and inserted only once, at index 0 of
        // via_vpn_connection_control_layout, which the host layout must contain; later onStart
        // calls reuse the same views.
        if (null == mConnectionControl) {
            mConnectionControl = View.inflate(this, R.layout.via_vpn_connection_control, null);

            ViewGroup ll = (ViewGroup) findViewById(R.id.via_vpn_connection_control_layout);
            ll.addView(mConnectionControl, 0);

            // The error area is optional in the host layout, so each use checks it for null.
            mErrorTv = (TextView) findViewById(R.id.via_connection_error_area);
            mConnectionSwt = (Switch) mConnectionControl.findViewById(
                    R.id.via_vpn_connection_switch);
            mConnectionStateTv = (TextView) mConnectionControl.findViewById(
                    R.id.via_vpn_connection_state);
            mNetworkCategoryTv = (TextView) mConnectionControl.findViewById(
                    R.id.via_vpn_network_category);

            if (null != mErrorTv)
                mErrorTv.setVisibility(View.INVISIBLE);
        }

        Log.i(TAG, "Updating connect status from onStart");
        VpnState state = mViaData.vpnState;
        // The switch is on only for CONNECTING and CONNECTED. On the first onStart the listener is
        // attached after this call, so this sync does not reach onCheckedChanged.
        mConnectionSwt.setChecked((state == VpnState.CONNECTING) || (state == VpnState.CONNECTED));
        // Under KNOX management the switch is shown but cannot be clicked.
        mConnectionSwt.setClickable(!ViaApplication.getInstance().isKNOXManaged());
        // The switch is disabled while DISCONNECTING or SUSPENDED, matching the enable and disable
        // calls in the state callbacks.
        mConnectionSwt.setEnabled((mViaData.vpnState != VpnState.DISCONNECTING) && (mViaData.vpnState != VpnState.SUSPENDED));
        mConnectionSwt.setOnCheckedChangeListener(this);
        mConnectionStateTv.setText(mViaData.vpnState.getStringRid());
        mNetworkCategoryTv.setText(getString(R.string.network_category,
                getString(mViaData.networkCategory.getStringRid())));

        // Binding is what registers the state listener; see mConnection.
        bindService(new Intent(this, ViaVpnService.class), mConnection,
                Context.BIND_AUTO_CREATE);

        NetworkStateReceiver.registerListener(this);

        // Issue a manual network detection request if the network state is
        // not known yet.
        if (mViaData.networkCategory == NetworkCategory.UNDEFINED) {
            sendBroadcast(new Intent("com.cytalia.via.network.CHECK_NETWORK"));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        NetworkStateReceiver.unregisterListener(this);
        // Undoes the listener registration and service binding from onStart.
        unbindService(mConnection);
    }

    @Override
    public void onVpnConnected() {
	Log.i(TAG, "Updating connect status from after vpn connected");
        // If the switch was off, this fires onCheckedChanged(true); vpnConnect then does nothing
        // unless mViaData.vpnState is DISCONNECTED, so no second connect starts.
        mConnectionSwt.setChecked(true);
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_connected);
    }

    @Override
    public void onVpnConnectionError() {
        if (null != mErrorTv) {
            mErrorTv.setText(R.string.via_connection_error_text);
            mErrorTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVpnDisconnected() {
        // doVpnConnect clears proxyConfigured at the start of each connection. When it is set
        // here, the stored config is reloaded in the background, and a successful reload restarts
        // this activity.
        if (mViaData.proxyConfigured) {
            new ReloadConfig().execute();
        }
	Log.i(TAG, "Udating connect status after vpn disconnected");
        mConnectionSwt.setChecked(false);
        // Re-enables the switch that doVpnDisconnect disabled.
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_disconnected);
    }

    @Override
    public void onVpnRevoke() {
        // vpnDisconnect checks the state first, so a revoke while not CONNECTING, CONNECTED or
        // SUSPENDED does nothing.
        vpnDisconnect();
    }

    @Override
    public void onVpnSuspended() {
	Log.i(TAG, "Updating connect status from vpn suspended");
        mConnectionSwt.setChecked(false);
        // The switch stays disabled until onVpnWokeUp, onVpnConnected or onVpnDisconnected enables
        // it again.
        mConnectionSwt.setEnabled(false);
        mConnectionStateTv.setText(R.string.state_disconnected);
    }

    @Override
    public void onVpnWokeUp() {
	Log.i(TAG, "Updating connect status on wokeup");
        mConnectionSwt.setChecked(true);
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_connected);
    }

    /**
     * ApplicationManager, bound from the app's start, asks through IkeXauthDialog while no new-UI
     * screen is up: one dialog for one request.
     */
    @Override
    public void onXauthRequest(Message msg) {
        // The base class does nothing. To be overridden upon need.
    }

    @Override
    public void onXauthSAMLRequest() {
        // The base class does nothing. To be overridden upon need.
    }

    private void startChooseIkeAuthProfileActivity() {
        ViaDialogs.showIkeAuthProfileChooserDialog(this, mViaData.selectedProfile, new ViaDialogs.IkeAuthProfileCallback() {

            @Override
            public void profile(int index) {
                // A negative index means no profile was chosen; it becomes RESULT_CANCELED, which
                // unchecks the switch.
                onActivityResult(RequestCodes.IKE_AUTH_PROFILE, index >= 0);
            }
        });
    }

    private void startChooseIkeCertificateActivity() {
        ViaDialogs.showIkeCertificateChooserDialog(this, mViaData.selectedProfile, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
               // A null alias means the chooser closed without a certificate.
               onActivityResult(RequestCodes.IKE_CERTIFICATE, alias != null);
            }
        });
    }

    private void vpnConnect() {
        // Only a DISCONNECTED VPN starts a connect; in any other state this returns and the switch
        // keeps the position the user gave it.
        if (mViaData.vpnState == VpnState.DISCONNECTED) {
            if (EnvironmentProvider.isOnline(this)) {
                final Intent prepareIntent;
                // A non-empty knoxProfileName makes the permission request go through a
                // GenericVpnContext carrying that hint.
                if(!mViaData.knoxProfileName.isEmpty())
                {   
                   GenericVpnContext gvc = new GenericVpnContext(this);
                   gvc.setGenericVpnParams(mViaData.knoxProfileName, true);
				   prepareIntent = android.net.VpnService.prepare(gvc);
                }
				else
				{ 
                  prepareIntent = android.net.VpnService.prepare(this);
				}
                // VpnService.prepare returns null when this app already holds VPN permission, and
                // then the chain continues at once with RESULT_OK.
                if (null != prepareIntent) {
                    // force the system to prompt the user for VPN service
                    // permissions
                    startActivityForResult(prepareIntent, RequestCodes.VPN_CONNECT);
                } else {
                    onActivityResult(RequestCodes.VPN_CONNECT, RESULT_OK);
                }
            } else {
                // While offline, the popup's button reports RESULT_CANCELED, so the switch is
                // unchecked.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActivityResult(RequestCodes.VPN_CONNECT, RESULT_CANCELED);
                    }

                };
                ViaDialogs.showPopUp(this, R.string.offline_title, R.string.offline_msg, listener);
            }
        }
    }

    private void vpnDisconnect() {
        VpnState state = mViaData.vpnState;
        // DISCONNECTED and DISCONNECTING need no action.
        if ((state != VpnState.CONNECTING) && (state != VpnState.CONNECTED)
                && (state != VpnState.SUSPENDED))
            return;
        doVpnDisconnect();
    }

    protected void doVpnConnect() {
        // Both flags start false for each new connection; onVpnDisconnected reads proxyConfigured
        // to decide whether to reload the config.
        mViaData.dnsConfigured = false;
        mViaData.proxyConfigured = false;
        // Only the label changes here; the switch and final label follow the service callbacks.
        mConnectionStateTv.setText(R.string.state_connecting);

        // request VPN connection
        Intent intent = new Intent("com.cytalia.via.vpn.service.action.CONNECT_VPN");
        intent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(intent);
    }

    protected void doVpnDisconnect() {
        // Prevents further toggles until a state callback enables the switch again.
        mConnectionSwt.setEnabled(false);
        mConnectionStateTv.setText(R.string.state_disconnecting);

        // request VPN disconnection
        Intent intent = new Intent("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
        intent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(intent);
    }

    /**
     * Reloads the stored config and applies it. The profile is cleared before the new config is
     * applied, the logon banner acceptance too when the new bannerMessage differs from the current
     * one. Any exception yields false, and then no refresh happens.
     */
    private class ReloadConfig extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Reading first means a failed read throws before clearProfile, so the current
                // profile stays in place.
                ViaConfig newConfig = ConfigStorage.readConfig(ViaVpnConnectionControl.this);

                String bannerMessage = newConfig.bannerMessage;
                // Compared with the config still held in ViaData, before applyConfig replaces it;
                // a null bannerMessage in the new config keeps the current acceptance.
                if ((null != bannerMessage)
                        && !bannerMessage.equals(ViaApplication.getInstance().getViaData().viaConfig.bannerMessage)) {
                    ViaHelper.clearLogonBannerAcceptance();
                }
                ViaHelper.clearProfile(false, false);

                ViaHelper.applyConfig(newConfig);

                Log.i(TAG, "VIA profile has been updated");
                return true;

            } catch (Exception e) {
                Log.e(TAG, "Error reloading config file", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread: the BSec service learns of the new profile first, then the
            // activity restarts.
            if (result) {
                ViaBSecService.onViaProfileUpdate(ViaVpnConnectionControl.this);
                refreshUI();
            }
        }
    }
}
