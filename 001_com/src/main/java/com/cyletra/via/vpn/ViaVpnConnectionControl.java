/*
 * Activity base class that places a connect/disconnect switch at the top of its list layout and
 * drives ViaVpnService from it. Turning the switch on calls vpnConnect, which asks
 * VpnService.prepare for consent and then enters onActivityResult. onActivityResult works as a
 * step machine: it resolves an auth profile, and can ask for the keystore type, a keystore
 * password, a certificate alias or MSCHAP credentials. Each of these dialogs re-enters
 * onActivityResult with its own request code until doVpnConnect sends the CONNECT intent. Service
 * state callbacks arrive through the listener registered on the bound LocalBinder and update the
 * switch and state text. Every step reads and writes the shared ConnectionState that onStart
 * fetches from ViaApplication, so onStart must run before any handler.
 */
package com.cyletra.via.vpn;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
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

import cert.PrivateKeyStore;

import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.Log;
import com.cyletra.via.NetworkCategory;
import com.cyletra.via.NetworkStateReceiver;
import com.cyletra.via.R;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaDialogs;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.ConnectionState;
import com.cyletra.via.bsec.ViaBSecService;
import com.cyletra.via.config.IkeAuthType;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.ViaConfig;
import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext;

/**
 * UI control for VPN connection/disconnection. Used in contained activities.
 * 
 */
public abstract class ViaVpnConnectionControl extends ListActivity implements 
                                                                      CompoundButton.OnCheckedChangeListener,
                                                                      NetworkStateReceiver.NetworkStateListener,
                                                                      ViaVpnService.VpnStateListener
{

    private static final String TAG = "ArubaVia";

    private View mConnectionControl;
    private Switch mConnectionSwt;
    private TextView mConnectionStateTv;
    private TextView mNetworkCategoryTv;
    private TextView mErrorTv;
    /**
     * Shared connection state taken from ViaApplication in every onStart; it is null until the
     * first onStart runs.
     */
    private ConnectionState mViaData;

    /**
     * Identifies which step re-entered onActivityResult. Only VPN_CONNECT is passed to a real
     * startActivityForResult; the other codes come from dialog callbacks through the private
     * onActivityResult overloads.
     */
    private static final class RequestCodes 
    {
        public static final int VPN_CONNECT = 0;
        public static final int IKE_AUTH_PROFILE = 1;
        public static final int IKE_CERTIFICATE = 2;
        public static final int MSCHAP_CREDENTIAL = 3;
    }

    /**
     * Raw breach of oop to simulate an activity result programmically
     */
    private void onActivityResult(int requestCode, boolean success)
    {
        // Maps a dialog outcome to RESULT_OK or RESULT_CANCELED and passes no Intent, which is
        // fine because the three-argument onActivityResult never reads data.
        onActivityResult(requestCode, success ? RESULT_OK : RESULT_CANCELED, null);
    }

    private void onActivityResult(int requestCode, int resultCode)
    {
        onActivityResult(requestCode, resultCode, null);
    }

    private void refreshUI()
    {
        // Restarts this activity with the same intent and then finishes it, so a fresh instance
        // inflates its views again and reads the updated shared state.
        startActivity(getIntent());
        finish();
    }

    private void showMschapCredentialRequestDialog()
    {
        final View dialog = View.inflate(this, R.layout.ike_mschap_dialog, null);
        final TextView usernameTv = (TextView)dialog.findViewById(R.id.ike_mschap_dlg_username);
        final TextView passwordTv = (TextView)dialog.findViewById(R.id.ike_mschap_dlg_password);
        // Prefills the username from activeHost when it is non-empty and moves focus to the
        // password field, so a repeat prompt needs only the password.
        if (!TextUtils.isEmpty(mViaData.activeHost)) {
            usernameTv.setText(mViaData.activeHost);
            passwordTv.requestFocus();
        }

        ViaDialogs.viaDialogBuilder(this)
            .setTitle(R.string.ike_mschap_dlg_title)
            .setView(dialog)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Keeps the typed username in activeHost and the password in backupHost, then
                    // re-enters with MSCHAP_CREDENTIAL so the next pass skips this dialog and
                    // connects.
                    mViaData.activeHost = usernameTv.getText().toString();                    
                    mViaData.backupHost = passwordTv.getText().toString();
                    onActivityResult(RequestCodes.MSCHAP_CREDENTIAL, RESULT_OK);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Cancelling routes to the OnCancelListener below, so the cancel button and a
                    // back press both report RESULT_CANCELED, which turns the switch back off.
                    dialog.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    onActivityResult(RequestCodes.MSCHAP_CREDENTIAL, RESULT_CANCELED);                    
                }
            }).show();
    }

    private void vpnConnect()
    {
        // Turning the switch on does nothing unless the state is DISCONNECTED.
        if (mViaData.vpnState == VpnState.DISCONNECTED) 
        {
            if (EnvironmentProvider.isOnline(this))
            {
                Intent connectionIntent = null;

                // A non-empty MDM profile hint makes consent go through a GenericVpnContext
                // carrying that hint instead of this activity; isEmpty requires the hint to be
                // non-null.
                if (!mViaData.mdmProfileHint.isEmpty())
                {
                    GenericVpnContext pContext = new GenericVpnContext(this);
                    pContext.setGenericVpnParams(mViaData.mdmProfileHint, true);
                    connectionIntent = VpnService.prepare(pContext);
                }
                else
                {
                    connectionIntent = VpnService.prepare(this);
                }
                
                // prepare returns an Intent only when the user still has to grant VPN consent;
                // null means consent already exists, so the flow continues at once as if that
                // activity had returned OK.
                if (connectionIntent != null)
                {
                    startActivityForResult(connectionIntent, RequestCodes.VPN_CONNECT);
                }
                else
                {        
                    onActivityResult(RequestCodes.VPN_CONNECT, RESULT_OK);
                }
            }
            else
            {
                // When offline, a popup is shown and its button reports a cancelled VPN_CONNECT,
                // which unchecks the switch.
                ViaDialogs.showPopUp(this, R.string.offline_title, R.string.offline_msg, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            onActivityResult(RequestCodes.VPN_CONNECT, RESULT_CANCELED);   
                        }
                    });
            }
        }
    }

    private void vpnDisconnect()
    {
        final VpnState state = mViaData.vpnState;
        // Only CONNECTING, CONNECTED or SUSPENDED lead to a disconnect; DISCONNECTED and
        // DISCONNECTING are ignored, so repeated calls send no extra intents.
        if (state == VpnState.CONNECTING || state == VpnState.CONNECTED || state == VpnState.SUSPENDED) {
            doVpnDisconnect();
        }
    }

    /** Action to do after user grants permission to VPN the first time. */
    protected void doVpnConnect()
    {
        final ConnectionState ca = mViaData;
        // Clears both flags before the service starts. onVpnDisconnected later reads offline to
        // decide whether to reload the config.
        ca.mdmManaged = false;
        ca.offline = false;
        mConnectionStateTv.setText(R.string.state_connecting);

        final Intent vpnIntent = new Intent("com.cyletra.via.vpn.service.action.CONNECT_VPN");
        // Android requires the explicit class within the same package
        vpnIntent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(vpnIntent);
    }

    /** Action to do after user decides to disconnect the VPN manually from VIA. */
    protected void doVpnDisconnect()
    {
        // The switch stays disabled until onVpnDisconnected enables it again, which blocks a new
        // toggle while the service is tearing down.
        mConnectionSwt.setEnabled(false);
        mConnectionStateTv.setText(R.string.state_disconnecting);

        final Intent vpnIntent = new Intent("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
        // Android requires the explicit class within the same package
        vpnIntent.setClass(getApplicationContext(), ViaVpnService.class);
        startService(vpnIntent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        Log.i(TAG, "Checked changed called");
        VpnState state = mViaData.vpnState;
        // While SUSPENDED, switch changes are ignored entirely; onVpnSuspended also disables the
        // switch in that state.
        if (state != VpnState.SUSPENDED)
        {
            if (isChecked) 
            {
                Log.i(TAG, "Calling vpn connect");
                vpnConnect();
            }
            else 
            {
                if (state == VpnState.CONNECTING || state == VpnState.CONNECTED)
                {
                    Log.i(TAG, "User manual disconnect");
                    // Marks a user-driven disconnect. onNetworkStateChanged returns early while
                    // sessionActive is true, so the automatic reconnect below does not turn the
                    // switch back on.
                    mViaData.sessionActive = true;
                }
                vpnDisconnect();
            }
        }
    }

    @Override
    public void onNetworkCategoryChanged(NetworkCategory oldState, NetworkCategory newState)
    {
        mNetworkCategoryTv.setText(getString(R.string.network_category, getString(oldState.getStringRid())));
    }

    @Override
    public void onNetworkStateChanged()
    {
        ConnectionState ca = mViaData;
        if (ca.sessionActive)
            return;

        // The automatic connect needs a loaded config, lockdown or an up tunnel, and a
        // DISCONNECTED state. Only then is the network category checked.
        final ViaConfig ap = ca.authConfig;
        // the identity is lockdown or the tunnel is up, and we are disconnected from the VPN
        if (ap != null && (ap.identity.lockdown || ca.tunnelUp) && ca.vpnState == VpnState.DISCONNECTED)
        {
            // and the networkCategory change to untrusted
            NetworkCategory category = ca.networkCategory;
            if (category == NetworkCategory.UNTRUSTED)
            {
                Log.i(TAG, "Updating connect status from on network state changed.");
                // setChecked fires onCheckedChanged when the value changes, which runs vpnConnect
                // the same way a user tap would.
                mConnectionSwt.setChecked(true);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        mViaData = ViaApplication.getInstance().getViaData();

        // Views are inflated once for each activity instance. The activity layout must contain
        // via_vpn_connection_control_layout. The error area is looked up in the activity, not in
        // the inflated control, so it may be absent and is null-checked everywhere.
        if ( mConnectionControl == null )
        {
            mConnectionControl = View.inflate(this, R.layout.via_vpn_connection_control, null);
            final ViewGroup layout = (ViewGroup)findViewById(R.id.via_vpn_connection_control_layout);
            layout.addView(mConnectionControl, 0); // place it first in the layout
            mErrorTv = (TextView)findViewById(R.id.via_connection_error_area);
            mConnectionSwt = (Switch)mConnectionControl.findViewById(R.id.via_vpn_connection_switch);
            mConnectionStateTv = (TextView)mConnectionControl.findViewById(R.id.via_vpn_connection_state);
            mNetworkCategoryTv = (TextView)mConnectionControl.findViewById(R.id.via_vpn_network_category);
            if ( mErrorTv != null )
            {
                mErrorTv.setVisibility(View.INVISIBLE);
            }
        }

        Log.i(TAG, "Updating connect status from onStart");
        // On the first start the listener is attached only after this line, so setting the initial
        // value does not start a connect. On later starts the listener from the earlier start is
        // still attached.
        mConnectionSwt.setChecked(mViaData.vpnState == VpnState.CONNECTING || mViaData.vpnState == VpnState.CONNECTED); // init the button state
        // The user cannot toggle the switch when isKNOXManaged returns true, but code can still
        // change it with setChecked.
        mConnectionSwt.setClickable(!ViaApplication.getInstance().isKNOXManaged());
        // Disabled while DISCONNECTING or SUSPENDED; the matching service callbacks enable it
        // again.
        mConnectionSwt.setEnabled(mViaData.vpnState != VpnState.DISCONNECTING && mViaData.vpnState != VpnState.SUSPENDED);
        mConnectionSwt.setOnCheckedChangeListener(this);
        mConnectionStateTv.setText(mViaData.vpnState.getStringRid());
        mNetworkCategoryTv.setText(getString(R.string.network_category, getString(mViaData.networkCategory.getStringRid())));

        // Binding is asynchronous: service state callbacks reach this activity only after
        // onServiceConnected registers it on the binder.
        bindService(new Intent(this, ViaVpnService.class), mConnection, Context.BIND_AUTO_CREATE);

        NetworkStateReceiver.registerListener(this);

        // An UNDEFINED category means no check has run yet, so a network check is requested by
        // broadcast. The result arrives through the NetworkStateReceiver listener registered
        // above.
        if (mViaData.networkCategory == NetworkCategory.UNDEFINED)
        {
            // ask for a network checking
            Intent i = new Intent("com.cyletra.via.network.CHECK_NETWORK");
            sendBroadcast(i);
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Undoes the listener registration and the binding made in onStart; bindService and
        // unbindService must stay paired.
        NetworkStateReceiver.unregisterListener(this);
        unbindService(mConnection);
    }

    @Override
    public void onVpnConnected()
    {
        Log.i(TAG, "Updating connect status from after vpn connected");
        // Marks the connection as complete: the switch is checked and usable again after the
        // connecting phase.
        mConnectionSwt.setChecked(true);
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_connected);
    }

    @Override
    public void onVpnConnectionError()
    {
        // The error text appears only when the subclass layout has the error area; onStart hides
        // it on first inflation.
        if ( mErrorTv != null )
        {
            mErrorTv.setText(R.string.via_connection_error_text);
            mErrorTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reload the Via config, maybe it has been updated via mdm
     */
    private class ReloadConfig extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs in the background and loads the stored config, resets the state and applies the
         * config. Portal state is cleared only when the new portal URL is non-null and differs
         * from the one currently applied. Any exception is logged and yields false, so the UI is
         * not refreshed.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean res = false;
            try
            {
                ViaConfig p = ConfigStorage.loadConfig(ViaVpnConnectionControl.this);
                ViaHelper.resetState(false, false);
                String newPortalUrl = p.portalUrl;
                if (newPortalUrl != null && !newPortalUrl.equals(ViaApplication.getInstance().getViaData().authConfig.portalUrl))
                    ViaHelper.clearPortalState();
                ViaHelper.applyConfig(p);
                
                Log.i(TAG, "VIA profile has been updated");
                res = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error reloading config file", e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // On success, the bsec service is told that the profile changed, and the activity
            // restarts so every view reflects the new config.
            if (result)
            {
                ViaBSecService.onViaProfileUpdate(ViaVpnConnectionControl.this);
                refreshUI();
            }
        }
    };

    @Override
    public void onVpnRevoke()
    {
        // A revoke follows the same guarded path as a manual disconnect but does not set
        // sessionActive, so the automatic reconnect in onNetworkStateChanged stays possible.
        vpnDisconnect();
    }

    @Override
    public void onVpnDisconnected()
    {
        // When the session ended while the offline flag was set, the config is reloaded in the
        // background, and its onPostExecute restarts the activity if loading succeeds.
        if (mViaData.offline) // in case the config has been updated
            new ReloadConfig().execute();
        
        Log.i(TAG, "Udating connect status after vpn disconnected");
        mConnectionSwt.setChecked(false);
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_disconnected);
    }

    @Override
    public void onVpnSuspended()
    {
        Log.i(TAG, "Updating connect status from vpn suspended");
        // A suspended tunnel shows as unchecked and disabled; the label uses the disconnected
        // text, matching VpnState.SUSPENDED.
        mConnectionSwt.setChecked(false);
        mConnectionSwt.setEnabled(false);
        mConnectionStateTv.setText(R.string.state_disconnected);
    }

    @Override
    public void onVpnWokeUp()
    {
        Log.i(TAG, "Updating connect status on wokeup");
        mConnectionSwt.setChecked(true);
        mConnectionSwt.setEnabled(true);
        mConnectionStateTv.setText(R.string.state_connected);
    }

    @Override
    public void onXauthSAMLRequest()
    {
    }

    @Override
    public void onXauthRequest(Message msg)
    {
    }

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) 
        {
            // casts to the local binder to register this activity as state listener
            ViaVpnService.LocalBinder binder = (ViaVpnService.LocalBinder)service;
            // Registers this activity on the service's local binder so the VpnStateListener
            // callbacks above reach it.
            binder.setVpnStateListener(ViaVpnConnectionControl.this);
        }

        /**
         * This is called when the connection with the service has been
         * unexpectedly disconnected -- that is, its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            Log.wtf(TAG, "VIA VPN service has been unexpectedly disconnected");
        }
    };

    public void showCertStoreTypePopup()
    {
        // Asks how to store the certificate. The chosen answer is saved as the server name
        // "Protected" or "Unprotected", and onActivityResult later reads it to decide on the next
        // connects.
        final ConnectionState a = ViaApplication.getInstance().getViaData();
        ViaDialogs.showCertStoreTypePopup(this, "", "", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                if ( arg1 == DialogInterface.BUTTON_POSITIVE )
                {
                    a.storeServerName("Protected", ViaVpnConnectionControl.this);
                    showPasswordPopup();
                }
                else if ( arg1 == DialogInterface.BUTTON_NEGATIVE )
                {
                    a.storeServerName("Unprotected", ViaVpnConnectionControl.this);
                    // An empty alias means no certificate is chosen yet for the current profile,
                    // so the chooser opens; otherwise the connect starts directly.
                    if ( mViaData.getCertificateAlias(mViaData.profileIndex).isEmpty() )
                    {
                        startChooseIkeCertificateActivity();
                    }
                    else
                    {
                        Log.i(TAG, " Not prompting user cert alias already selected: " + mViaData.getCertificateAlias(mViaData.profileIndex));
                        doVpnConnect();
                    }
                }
            }
        });
    }

    public void showPasswordPopup()
    {
        final ConnectionState a = ViaApplication.getInstance().getViaData();
        String title;
        // A null keyAlias is treated as no keystore password set yet, so the prompt asks to set
        // one; otherwise it asks for the existing one.
        if ( a.keyAlias == null )
        {
            title = "Set KeyStore Password";
        }
        else
        {
            title = "Enter KeyStore Password";
        }
        ViaDialogs.showPasswordPopup(this, title, "", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                // Fixed key under which storeCredentials keeps the entered keystore password.
                String key = "KeyStorePassword";
                int result;
                if ( arg1 == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( a.keyAlias == null )
                    {
                        String username = a.usernameField.getText().toString().trim();
                        // When setting a password, both fields must hold the same text after
                        // trimming. A storeCredentials result other than 1 does nothing further
                        // here.
                        if ( username.equals(a.passwordField.getText().toString().trim()) )
                        {
                            // store the entered password under the keystore password key
                            result = a.storeCredentials(username, key, ViaVpnConnectionControl.this);
                            if ( result == 1 )
                            {
                                Toast.makeText(getApplicationContext(), "KeyStore Password SET success", Toast.LENGTH_SHORT).show();
                                if ( mViaData.getCertificateAlias(mViaData.profileIndex).isEmpty() )
                                {
                                    startChooseIkeCertificateActivity();
                                }
                                else
                                {
                                    doVpnConnect();
                                }
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Paasswords do not match \n\t\t\t\t\tEnter again", Toast.LENGTH_SHORT).show();
                            // A mismatch reopens the same prompt, repeating until the fields match
                            // or the user cancels.
                            showPasswordPopup();
                        }
                    }
                    else
                    {
                        String username = a.usernameField.getText().toString().trim();
                        // For an existing keystore, a result of 1 means the password was accepted.
                        // Any other value shows an error and reopens the prompt.
                        result = a.storeCredentials(username, key, ViaVpnConnectionControl.this);
                        if ( result == 1 )
                        {
                            if ( mViaData.getCertificateAlias(mViaData.profileIndex).isEmpty() )
                            {
                                startChooseIkeCertificateActivity();
                            }
                            else
                            {
                                doVpnConnect();
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Password Incorrect!! \n" + "Please enter correct password", Toast.LENGTH_LONG).show();
                            showPasswordPopup();
                        }
                    }
                }
                else if ( arg1 == DialogInterface.BUTTON_NEGATIVE )
                {
                    Log.i(TAG, "Updating connect status when password prompt cancelled");
                    // Unchecking fires onCheckedChanged and then vpnDisconnect, which does nothing
                    // because the state is still DISCONNECTED.
                    mConnectionSwt.setChecked(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Any result other than OK, from system consent or from a dialog, ends the attempt by
        // turning the switch off.
        if (resultCode == RESULT_OK)
        {
            // proceed when the profile chooser has just returned or a profile is already resolved
            if (RequestCodes.IKE_AUTH_PROFILE == requestCode
                || mViaData.resolveProfileIndex(mViaData.profileIndex) >= 0)
            {
                // certificate is not chosen yet, and it is necessary for the resolved profile
                // then ask for one
                if (RequestCodes.IKE_CERTIFICATE != requestCode
                    && mViaData.authConfig.eapMethod.authType.requiresCertificate())
                {
                    final ConnectionState a = ViaApplication.getInstance().getViaData();
                    String serverName = a.serverName;
                    // The store type is asked only once: the config is encrypted, no store type
                    // has been saved yet, no private key store exists, and the OS lacks EC
                    // support.
                    if(a.authConfig.encrypted && serverName == null && !PrivateKeyStore.exists(ViaApplication.getInstance()) && ! EnvironmentProvider.isECSupportedByOS())
                    {
                        Log.i(TAG, " Showing cert store type selection from vpnconnectioncontrol");
                        showCertStoreTypePopup();
                    }
                    else if ( serverName != null && serverName.equalsIgnoreCase("Protected") )
                    {
                        Log.i(TAG, " Showing cert store password prompt from vpnconnectioncontrol");
                        showPasswordPopup();
                    }
                    else
                    {
                        Log.i(TAG, " not cert store type or pwd prompt from vpnconnectioncontrol");
                        if ( mViaData.getCertificateAlias(mViaData.profileIndex).isEmpty() )
                        {
                            startChooseIkeCertificateActivity();
                        }
                        else
                        {
                            Log.i(TAG, "Not prompting user cert alias already selected: " + mViaData.getCertificateAlias(mViaData.profileIndex));
                            doVpnConnect();
                        }
                    }
                }
                else
                {
                    // check the necessary of MSCHAP 
                    if (RequestCodes.MSCHAP_CREDENTIAL != requestCode
                        && mViaData.authConfig.eapMethod.authType == IkeAuthType.EAP_MSCHAPv2 
                        && !mViaData.authConfig.identity.hasCredentials)
                    {
                        showMschapCredentialRequestDialog();
                    }
                    else
                        doVpnConnect();
                }
            }
            else
            {
                startChooseIkeAuthProfileActivity();
            }
        }
        else
        {
            Log.i(TAG, "updating connect status from activity result");
            mConnectionSwt.setChecked(false); // put back the switch button
        }
    }

    private void startChooseIkeAuthProfileActivity()
    {
        ViaDialogs.showIkeAuthProfileChooserDialog(this, mViaData.profileIndex, new ViaDialogs.IkeAuthProfileCallback()
        {
            @Override
            public void profile(int index)
            {
                // A negative index means no profile was picked, which is reported as a cancel and
                // turns the switch off.
                onActivityResult(RequestCodes.IKE_AUTH_PROFILE, index >= 0);
            }
        });
    }

    private void startChooseIkeCertificateActivity()
    {
        ViaDialogs.showIkeCertificateChooserDialog(this, mViaData.profileIndex, new KeyChainAliasCallback()
        {
            @Override
            public void alias(String alias)
            {
                // A null alias means the certificate chooser was dismissed without a selection,
                // which is reported as a cancel.
                onActivityResult(RequestCodes.IKE_CERTIFICATE, alias != null);
            }
        });
    }
}
