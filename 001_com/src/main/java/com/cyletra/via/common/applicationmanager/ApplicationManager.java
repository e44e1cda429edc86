/*
 * Coordinates the VPN client's UI and its VPN service as one process-wide object. It turns
 * connection events from the bound ViaVpnService and the network receiver into connection-log
 * entries and UI refreshes. It also drives the connect flow (auth profile choice, certificate
 * store prompts, credentials, logon banner) before sending start or stop intents to the service.
 * initialize must be called first: it stores the context and runs an initializer task whose
 * completion binds the service and registers for network events. A UI attaches an IUINavigator
 * through onAttachNavigator and detaches through onDetachNavigator, and screen work goes through
 * that navigator. State is shared through the ConnectionState from getViaData and through
 * UIApplicationStateInfo, and a one-second timer refreshes the UI while connected.
 */
package com.cyletra.via.common.applicationmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChainAliasCallback;

import androidx.annotation.AnimRes;
import androidx.annotation.StringRes;

import app.dialog.model.DialogResult;
import app.dialog.model.DialogType;
import app.dialog.model.ObjectMap;
import app.dialog.model.ProtectionState;
import app.dialog.model.Status;
import app.dialog.model.StatusMessage;
import app.dialog.model.StringMap;

import cert.CertStore;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.EnvironmentProvider;
import com.cyletra.via.Log;
import com.cyletra.via.NetworkCategory;
import com.cyletra.via.NetworkStateReceiver;
import com.cyletra.via.R;
import com.cyletra.via.ViaAppInitializer;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.ViaHelper;
import com.cyletra.via.ViaPreferences;
import com.cyletra.via.common.protocols.ui.IUINavigator;
import com.cyletra.via.common.protocols.ui.UICallback;
import com.cyletra.via.common.utils.LogoDownloadTask;
import com.cyletra.via.config.AuthProfile;
import com.cyletra.via.config.ConfigStorage;
import com.cyletra.via.config.IkeAuthType;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.ui.activities.MainActivityTablet;
import com.cyletra.via.ui.fragments.FragmentTransactionListener;
import com.cyletra.via.ui.utils.AccessibilityUtils;
import com.cyletra.via.ui.utils.CommonSDKUtils;
import com.cyletra.via.vpn.ViaVpnService;
import com.cyletra.via.vpn.VpnState;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

/**
 * Implements both listener interfaces so the VPN service binder and NetworkStateReceiver can
 * deliver their events straight to the singleton; those callbacks may arrive off the main thread,
 * which is why UI work is routed through the main handler.
 */
public class ApplicationManager implements ViaVpnService.VpnStateListener, NetworkStateReceiver.NetworkStateListener {
    private static final String UI_UPDATE_TIMER_NAME = "ui_update_timer";
    /**
     * Period of the UI refresh timer in milliseconds; the first tick is delayed by half of it, 500
     * ms.
     */
    private static final long UI_UPDATE_TIME_INTERVAL = 1000L;
    private Context mContext;
    /**
     * Created eagerly when the class loads; with the private constructor this is the one instance
     * returned by getInstance.
     */
    private static final ApplicationManager INSTANCE = new ApplicationManager();
    /**
     * Non-null exactly while a refresh timer is scheduled; it is set and cleared only inside
     * synchronized(this) blocks in scheduleUIUpdateTimer and stopUIUpdateTimer.
     */
    private Timer mUIUpdateTimer;
    /**
     * Null until a UI attaches and again after it detaches; most screen operations check it and
     * skip their work when it is null.
     */
    private IUINavigator mUiNavigator;
    /**
     * Bound to the main looper, so runnables posted from timer or service threads run on the UI
     * thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    private FragmentTransactionListener fragmentTransactionListener;

    /**
     * Notifies the registered listener just before this class shows a modal fragment or dialog;
     * does nothing when no listener is set.
     */
    private void onFragmentTransaction() {
        if (fragmentTransactionListener != null)
            fragmentTransactionListener.onFragmentTransaction();
    }

    /**
     * Background initializer whose completion hands control back to this manager once
     * ViaAppInitializer has finished.
     */
    class ApplicationInitializationTask extends ViaAppInitializer {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Startup continues only after the base class has done its own post-execution work.
            onApplicationInitialization();
        }
    }

    public static ApplicationManager getInstance() {
        return INSTANCE;
    }

    private ApplicationManager() {
        Log.i("ArubaVia", "ApplicationManager instantiated");
    }

    /**
     * Decides whether the logon banner must be accepted before connecting. Empty banner text means
     * no prompt, and a stored acceptance time of 0 means it was never accepted. Otherwise the
     * elapsed whole hours are compared with authConfig.expiresAt. Accepted 30 hours ago with
     * expiresAt 24 gives 30 >= 24, so the banner is shown again; after 23 hours it would not be.
     */
    private boolean needLogonBanner() {
        boolean expired = false;

        if (getLogonBannerText().isEmpty() ) {
            return false;
        }
        long logonBannerTime = getLogonBannerAcceptanceTime();
        if (0 == logonBannerTime) {
            expired = true;
        } else {
            // Integer division truncates toward zero, so 59 minutes since acceptance counts as 0
            // hours.
            long hours = (new Date().getTime() - logonBannerTime)/3600000;

            if (hours >= getViaData().authConfig.expiresAt) {
                expired = true;
            }
        }
        return expired;
    }

    /**
     * True only when a private cert store is required, no store type has been picked yet and no
     * store file exists; startVPNConnection then asks for the type before connecting.
     */
    public boolean needCertStoreTypePrompt() {
        return isPrivateCertStoreNeeded() &&
                UIApplicationStateInfo.getCertStoreType() == null &&
                !CertStore.exists(ViaApplication.getInstance());
    }

    /**
     * Asks for the store password when a private store is required and the chosen type is
     * "Protected" in any letter case; a null type never prompts.
     */
    public boolean needPasswordPrompt() {
        String certStoreType = UIApplicationStateInfo.getCertStoreType();

        return isPrivateCertStoreNeeded() &&
                certStoreType != null &&
                certStoreType.equalsIgnoreCase("Protected");
    }

    /**
     * Must run before methods that use the context. A null context throws IllegalArgumentException
     * before any state changes.
     */
    public void initialize(final Context context) {
        Log.i("ArubaVia", "Initializing ApplicationManager");
        if (context == null) {
            Log.e("ArubaVia", "Null context provided while initialization. Expected valid context");
            throw new IllegalArgumentException("Null context provided");
        }

        // Set the Ui Navigator to null in case it is not already null
        setUiNavigator(null);
        // Stored before the task starts because onApplicationInitialization uses this context to
        // bind the service.
        setContext(context);

        // Initialize ViaAppInitializer in background
        Log.i("ArubaVia", "Starting ViaAppInitialization");
        // Runs asynchronously; onApplicationInitialization is reached from the task's
        // onPostExecute, so the service binding and network listener are not yet in place when
        // initialize returns.
        new ApplicationInitializationTask().execute();
    }

    /**
     * Called when a UI becomes available; both arguments are required and a null throws
     * IllegalArgumentException. Storing the navigator triggers an immediate updateUI, then the VPN
     * screen is pushed. The refresh timer starts only if the app is initiated and the VPN is
     * already connected, so a UI attaching mid-session resumes live updates. Returns true whenever
     * it returns normally.
     */
    public boolean onAttachNavigator(IUINavigator navigator, Context context) {
        Log.i("ArubaVia", "Attaching ui navigator with app manager");


        if (navigator == null) {
            Log.e("ArubaVia", "Null navigator provided. Raising exception");
            throw new IllegalArgumentException("Null ui navigator provided");
        }

        if (context == null) {
            Log.e("ArubaVia", "Null context provided. Raising exception");
            throw new IllegalArgumentException("Null context provided");
        }

        setContext(context);
        setUiNavigator(navigator);


        pushFragment(getClassNameString(R.string.CLASS_NAME_VPN_FRAGMENT), null);

        if (UIApplicationStateInfo.isApplicationInitiated() &&
                UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED) {
            scheduleUIUpdateTimer();
        }

        return true;
    }

    /**
     * Clears the navigator first, so later events skip screen work, then stops the refresh timer;
     * returns true whatever the timer outcome.
     */
    public boolean onDetachNavigator() {
        Log.i("ArubaVia", "De-attaching ui navigator from app manager");

        setUiNavigator(null);

        stopUIUpdateTimer();

        return true;
    }

    /**
     * Called by the VPN service through the listener installed in onServiceConnected. Besides
     * logging and announcing, it adds the last logon time when one is recorded, starts the
     * one-second refresh and downloads the logo from the current server.
     */
    @Override
    public void onVpnConnected() {
        Log.i("ArubaVia", "VPN Event: VPN connection established");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connection established", getContext());
        addConnectionLog(Status.None, "VPN connection established");
        if (!UIApplicationStateInfo.getLastLogonTime().isEmpty())
            addConnectionLog(Status.None, "Last Logon at " + UIApplicationStateInfo.getLastLogonTime());

        updateUI();

        scheduleUIUpdateTimer();
        // Indexes authConfig.servers with profileIndex, so the list must hold an entry at that
        // index.
        downloadOEMLogo(getViaData().authConfig.servers.get(getViaData().profileIndex).host);
    }

    @Override
    public void onVpnConnecting() {
        Log.i("ArubaVia", "VPN Event: VPN connecting");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connecting...", getContext());
        addConnectionLog(Status.None, "VPN connecting...");

        updateUI();
    }

    /**
     * Stops the refresh timer as soon as the disconnect begins; when onVpnDisconnected stops it
     * again, stopUIUpdateTimer returns early because the timer is already gone.
     */
    @Override
    public void onVpnDisconnecting() {
        Log.i("ArubaVia", "VPN Event: VPN disconnecting");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN disconnecting. Please wait...", getContext());
        addConnectionLog(Status.None, "VPN disconnecting...");
        stopUIUpdateTimer();

        updateUI();
    }

    @Override
    public void onVpnDisconnected() {
        Log.i("ArubaVia", "VPN Event: VPN connection disconnected");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connection disconnected", getContext());
        addConnectionLog(Status.None, "VPN disconnected");
        stopUIUpdateTimer();

        updateUI();
    }

    /**
     * A revoked VPN is stopped with credentialsEntered true, which marks the session active before
     * DISCONNECT_VPN is sent, provided the current state allows a stop; unlike the other events,
     * no announcement is made.
     */
    @Override
    public void onVpnRevoke() {
        Log.i("ArubaVia", "VPN Event: VPN connection revoked");
        stopVPNConnection(true);

        updateUI();
    }

    @Override
    public void onVpnConnectionError() {
        Log.e("ArubaVia", "VPN Event: Error in VPN connection");
        AccessibilityUtils.sendAccessibilityAnnouncement("Error in VPN connection", getContext());
        addConnectionLog(Status.Error, "Error in VPN connection");

        updateUI();
    }

    /**
     * Suspend and wake-up only log and refresh; the refresh timer keeps running or stays stopped
     * as it was.
     */
    @Override
    public void onVpnSuspended() {
        Log.i("ArubaVia", "VPN Event: VPN connection suspended");

        addConnectionLog(Status.None, "VPN connection suspended");

        updateUI();
    }

    @Override
    public void onVpnWokeUp() {
        Log.i("ArubaVia", "VPN Event: VPN connection woke up");

        addConnectionLog(Status.None, "VPN connection woke up");

        updateUI();
    }

    /**
     * Asks the user for extended-auth credentials. Optional text in msg.obj is passed to the
     * credentials screen under "message". On OK an IKE_XAUTH intent addressed to ViaVpnService
     * carries the entered name and password; any other result stops the connection.
     */
    @Override
    public void onXauthRequest(final Message msg) {
        ObjectMap msgArgs = new ObjectMap();
        if (msg.obj != null) {
            msgArgs.put("message", String.valueOf(msg.obj));
        }

        onFragmentTransaction();
        presentFragment(getClassNameString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT), msgArgs, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ObjectMap args) {
                        if (DialogResult.OK == result) {
                            ConnectionState via = getViaData();
                            Intent cIntent = new Intent("com.cyletra.via.vpn.service.action.IKE_XAUTH");
                            // The entered user name is kept in activeHost and the password in
                            // backupHost, and the intent extras below are filled from those same
                            // fields.
                            via.activeHost = args.get("ike_user").toString();
                            via.backupHost = args.get("ike_pwd").toString();

                            cIntent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredUser", via.activeHost);
                            cIntent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredPswd", via.backupHost);
                            cIntent.setClass(getContext(), ViaVpnService.class);

                            sendCommandToVPNService(cIntent);
                        } else {
                            // User did not provide credentials, stop the connection
                            stopVPNConnection(true);
                        }

                    }
                });

    }

    /**
     * SAML variant of extended auth: the screen gets the primary server as gateway and the name of
     * the first auth type. On OK the SSO user name and tunnel cookie travel in the same user and
     * password extras of IKE_XAUTH; otherwise the connection is stopped.
     */
    @Override
    public void onXauthSAMLRequest() {
        ConnectionState via = getViaData();

        ObjectMap samlArgs = new ObjectMap();
        samlArgs.put("gateway", via.primaryServer);
        // Reads authTypes at index 0, so at least one auth type must be configured.
        samlArgs.put("authProfile", via.authConfig.authTypes.get(0).name);

        onFragmentTransaction();
        presentFragment(getClassNameString(R.string.CLASS_NAME_SAML_FRAGMENT), samlArgs, new UICallback() {
            @Override
            public void onResult(DialogResult result, ObjectMap args) {
                if (DialogResult.OK == result) {
                    Intent cIntent = new Intent("com.cyletra.via.vpn.service.action.IKE_XAUTH");

                    cIntent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredUser", args.get("sso_user").toString()); // SSO username
                    cIntent.putExtra("com.cyletra.via.intent.extra.IkeXauthCredPswd", args.get("tunnel_cookie").toString()); // user cookie
                    cIntent.setClass(getContext(), ViaVpnService.class);

                    sendCommandToVPNService(cIntent);
                } else {
                    // SAML login was not completed, stop the connection
                    stopVPNConnection(true);
                }

            }
        });
    }

    /**
     * Main connect flow, re-entered from several callbacks. With credentialsEntered false it only
     * asks the navigator to prepare the VPN service. With true and a DISCONNECTED state it
     * resolves the auth profile, then follows either the certificate path or the EAP-MSCHAPv2
     * credentials path, and ends by sending CONNECT_VPN. Any other state only adds an error log
     * entry.
     */
    public void startVPNConnection(boolean credentialsEntered) {
        Log.i("ArubaVia", "User Event: Start VPN connection");
        AccessibilityUtils.sendAccessibilityAnnouncement("Starting VPN Connection...", getContext());
        addConnectionLog(Status.None, "Starting VPN Connection...");

        // In offline mode a saved config is applied as the current profile before connecting; a
        // load failure is only logged.
        if (getViaData().offline && ConfigStorage.hasConfig(this.getContext())) {
            Log.i("ArubaVia", "Loading config file...");

        	ViaConfig cfg = null;
        	try {
                cfg = ConfigStorage.loadConfig(this.getContext());
            } catch (Exception e) {
        		Log.e("ArubaVia", "Error loading config file", e);
            }

            ViaHelper.applyViaProfile(cfg);
            }

        if (!credentialsEntered) {
            if (getUINavigator() != null) {
                getUINavigator().prepareVPNService();
            }
        } else {
            if (UIApplicationStateInfo.getVPNStatus() == VpnState.DISCONNECTED) {
                // No auth profile chosen yet: show the list. On OK the chosen index goes into slot
                // 0, all indices are persisted and this method is re-entered with true, so the
                // checks run again with the profile set. Cancelling clears every profile. The
                // return keeps the rest of the flow from running before the choice is made.
                if(UIApplicationStateInfo.getIkeAuthProfile() == null) {
                    // user did not select the auth profile
                    ObjectMap argsAuthList = new ObjectMap();
                    argsAuthList.put("IkeAuthProfiles", getViaData().authConfig.authTypes);
                    onFragmentTransaction();
                    presentFragment(getClassNameString(R.string.CLASS_NAME_IKE_AUTH_LIST_FRAGMENT), argsAuthList, new UICallback() {
                        @Override
                        public void onResult(DialogResult result, ObjectMap data) {
                            if (result == DialogResult.OK && data != null) {
                                // update the UI
                                AuthProfile authProfile = (AuthProfile) data.get("ike_auth_profile");
                                getViaData().setProfileIndexAt(0, getViaData().authConfig.authTypes.indexOf(authProfile));
                                new ViaPreferences(getContext()).saveProfileIndices(getViaData().profileIndices);
                                startVPNConnection(true);
                            } else {
                                // No auth profile is selected. Delete all the profiles and clean up.
                                handleClearAllVIAProfiles();
                            }
                        }
                    });
                    return;
                }

                ConnectionState viaData = getViaData();
                // Certificate authentication: the store-type prompt takes precedence over the
                // password prompt, and with neither needed the certificate step runs at once.
                if (UIApplicationStateInfo.needCertificate()) {
                    if (needCertStoreTypePrompt()) {
                        Log.i("ArubaVia", " Showing cert store type selection from app manager");
                        StringMap message = new StringMap();

                        message.put("message_type", Status.None.toString());
                        message.put("description", "Select passord protected or unprotected");
                        message.put("suggestion", "Password needs to be provided for protected store");

                        onFragmentTransaction();
                        // On OK the chosen protection label is saved through storeServerName, and
                        // for a protected store the password is saved under "KeyStorePassword"
                        // before the certificate step. A cancel leaves the connection unstarted
                        // and writes no log entry.
                        showDialog(DialogType.CertificateStoreType, "Select certificate store type", message, new UICallback() {
                            @Override
                            public void onResult(DialogResult result, ObjectMap args) {
                                if (DialogResult.OK == result) {
                                    ProtectionState protection = (ProtectionState)args.get("out_cert_store_protection_type");
                                    viaData.storeServerName(protection.getLabel(), getContext());

                                    if (ProtectionState.Protected == protection) {
                                        viaData.storeCredentials(args.get("out_password").toString(), "KeyStorePassword", getContext());
                                    }

                                    startVPNConnectionWithCert();
                                }
                            }
                        });
                    } else if (needPasswordPrompt()) {
                        Log.i("ArubaVia", " Showing cert store password prompt from app manager");
                        StringMap message = new StringMap();

                        message.put("message_type", Status.Warning.toString());
                        message.put("description", "Enter password to use protected cert store");
                        message.put("suggestion", "");

                        onFragmentTransaction();
                        // A cancel here also returns without starting the connection or logging.
                        showDialog(DialogType.Password, "Password Required", message, new UICallback() {
                            @Override
                            public void onResult(DialogResult result, ObjectMap args) {
                                if (DialogResult.OK == result) {
                                    viaData.storeCredentials(args.get("out_password").toString(), "KeyStorePassword", getContext());
                                    startVPNConnectionWithCert();
                                }
                            }
                        });
                    } else {
                        startVPNConnectionWithCert();
                    }
                } else {
                    // Credentials are asked for only when the identity is not preconfigured and
                    // the EAP method is EAP_MSCHAPv2. The entered name and password go into
                    // activeHost and backupHost before CONNECT_VPN, which the logon banner can
                    // still hold back.
                    if (!viaData.authConfig.identity.preconfigured &&
                            viaData.authConfig.eapMethod.type == IkeAuthType.EAP_MSCHAPv2) {
                        onFragmentTransaction();
                        presentFragment(getClassNameString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT),
                                null,
                                new UICallback() {
                                    @Override
                                    public void onResult(DialogResult result, ObjectMap data) {
                                        if (DialogResult.OK == result) {
                                            viaData.activeHost = data.get("ike_user").toString();
                                            viaData.backupHost = data.get("ike_pwd").toString();
                                            sendCommandToVPNService("com.cyletra.via.vpn.service.action.CONNECT_VPN");
                                        }
                                    }
            });
    } else {
                        sendCommandToVPNService("com.cyletra.via.vpn.service.action.CONNECT_VPN");
                    }
                }
            } else {
                Log.i("ArubaVia", "Unable to start VPN connection, bad VPN state " + UIApplicationStateInfo.getVPNStatus());
                addConnectionLog(Status.Error, "Unable to start VPN connection. Bad VPN state.");
            }
        }
    }

    /**
     * Connects directly when a proxy password is set or the current profile already has a
     * certificate alias. Otherwise the navigator's certificate chooser is shown and a non-null
     * alias triggers CONNECT_VPN. A null alias, meaning nothing was chosen, is only logged.
     */
    private void startVPNConnectionWithCert() {
        final ConnectionState viaData = getViaData();

        if (!ViaApplication.getInstance().getViaData().proxyPassword.isEmpty() ||
                !viaData.getCertificateAlias(viaData.profileIndex).isEmpty()) {
            sendCommandToVPNService("com.cyletra.via.vpn.service.action.CONNECT_VPN");
        } else {
            showCertChooserUI(viaData.profileIndex, new KeyChainAliasCallback() {
                @Override
                public void alias(String aAlias) {
                    if (aAlias != null) {
                        sendCommandToVPNService("com.cyletra.via.vpn.service.action.CONNECT_VPN");
                    } else {
                        Log.e("ArubaVia", "User did not select certificate when prompted");
                    }
                }
            });
        }
    }

    /**
     * Sends DISCONNECT_VPN only from CONNECTING, CONNECTED or SUSPENDED; in any other state it
     * adds an error log entry instead. credentialsEntered true sets sessionActive before the stop
     * is sent.
     */
    public void stopVPNConnection(boolean credentialsEntered) {
        Log.i("ArubaVia", "User Event: Stop VPN connection");
        addConnectionLog(Status.None, "Stopping VPN Connection...");
        if (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTING ||
                UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED ||
                UIApplicationStateInfo.getVPNStatus() == VpnState.SUSPENDED) {

            if (credentialsEntered) {
                getViaData().sessionActive = true;
            }
            sendCommandToVPNService("com.cyletra.via.vpn.service.action.DISCONNECT_VPN");
        } else {
            Log.i("ArubaVia", "Unabe to stop VPN connection, bad VPN state " + UIApplicationStateInfo.getVPNStatus());
            addConnectionLog(Status.Error, "Unable to stop VPN connection. Bad VPN state");
        }
    }

    /**
     * Forwards to the navigator when one is attached; without one the message is only written to
     * the system log.
     */
    public void showMessage(Status messageType, String userId, StringMap message) {
        Log.i("ArubaVia", "User Event: Show message banner type: " + messageType.toString() + " title: " + userId + " message: " + message);
        if (getUINavigator() != null) {
            getUINavigator().showMessage(messageType, userId, message);
        }
    }

    public void showDialog(DialogType dialogType, String dialogId, StringMap dialogMessage, UICallback callback) {
        Log.i("ArubaVia", "User Event: Show dialog type: " + dialogType.toString() + " title: " + dialogId + " message: " + dialogMessage);
        if (getUINavigator() != null) {
            getUINavigator().showDialog(dialogType, dialogId, dialogMessage, callback);
        }
    }

    public void showCertChooserUI(int profileIndex, KeyChainAliasCallback callback) {
        Log.i("ArubaVia", "User Event: Show cert chooser for controller " + profileIndex);
        if (getUINavigator() != null) {
            getUINavigator().showCertChooserUI(profileIndex, callback);
        }
    }

    /**
     * Without a navigator the push is dropped and logged, not queued, so a screen requested before
     * a UI attaches is lost.
     */
    public void pushFragment(final String className, ObjectMap userData) {
        Log.d("ArubaVia", "Event: Push fragment " + className);
        if (getUINavigator() == null) {
            Log.e("ArubaVia", "null ui navigator. Can't push fragment " + className);
            return;
        }

        getUINavigator().pushFragment(className, userData);
    }

    /**
     * Follows the same drop-on-null rule as pushFragment; when no navigator is attached, this
     * method never invokes the callback.
     */
    public void presentFragment(final String className, ObjectMap userData, UICallback callback) {
        Log.d("ArubaVia", "Event: Present fragment " + className);
        if (getUINavigator() == null) {
            Log.e("ArubaVia", "null ui navigator. Can't present fragment " + className);
            return;
        }

        getUINavigator().presentFragment(className, userData, callback);
    }

    /**
     * Expects an attached navigator.
     */
    public void removeTopFragment(@AnimRes int inAnim) {
        Log.d("ArubaVia", "Event: Remove top fragment with animation " + inAnim);
        getUINavigator().removeTopFragment(inAnim);
    }

    public void removeTopFragment() {
        Log.d("ArubaVia", "Event: Remove top fragment with default animation");
        getUINavigator().removeTopFragment();
    }

    /*
     * Method to process incoming config from VIA server.
     */
    public void onVPNProfileDownload(final ViaConfig viaProfile) {
        // Ignores the event when no navigator or context is present. It rejects the profile when
        // it is null or fails isValid, and in those two cases also adds an error log entry.
        // Otherwise the earlier data is cleared with both flags false and the new profile is
        // applied.
        Log.i("ArubaVia", "User Event: onVPNProfileDownload. ViaProfile - " + viaProfile);
        if (getUINavigator() == null) {
            Log.e("ArubaVia", "Ignoring onVPNProfileDownload event as UINavigator is null");
            return;
        }

        if (getContext() == null) {
            Log.e("ArubaVia", "Ignoring onVPNProfileDownload event as context is null");
            return;
        }

        if (viaProfile == null) {
            Log.e("ArubaVia", "Can't process via profile. Null via profile provided");
            addConnectionLog(Status.Error, "Can't process via profile.");
            return;
        }

        if (!viaProfile.isValid()) {
            Log.e("ArubaVia", "Can't process via profile. Via profile is not valid");
            addConnectionLog(Status.Error, "Can't process via profile. Via profile is not valid");
            return;
        }

        // Clean up the earlier set of data
        ViaHelper.clearViaData(false, false);
        // Store profile data to ViaData
        ViaHelper.applyViaProfile(viaProfile);

        // With exactly one auth type it is selected as index 0, saved, and the VPN screen is
        // shown. With more, the user picks from a list, and cancelling clears all profiles.
        if (viaProfile.authTypes.size() == 1) {
            // Single Ike AuthType, select it directly

            getViaData().setProfileIndexAt(0 , 0);
            new ViaPreferences(getContext()).saveProfileIndices(getViaData().profileIndices);
            getUINavigator().pushFragment(getString(R.string.CLASS_NAME_VPN_FRAGMENT), null);
            addConnectionLog(Status.Success,"VPN profile downloaded successfully.");
        } else {
            // Multiple Ike AuthTypes found. Read it from user.
            ObjectMap userData = new ObjectMap();
            userData.put("IkeAuthProfiles", viaProfile.authTypes);
            onFragmentTransaction();
            presentFragment(getClassNameString(R.string.CLASS_NAME_IKE_AUTH_LIST_FRAGMENT),
                    userData,
                    new UICallback() {
                        @Override
                        public void onResult(DialogResult result, ObjectMap data) {
                            if (result == DialogResult.OK && data != null) {
                                // update the UI
                                AuthProfile authProfile = (AuthProfile) data.get("ike_auth_profile");
                                getViaData().setProfileIndexAt(0, viaProfile.authTypes.indexOf(authProfile));
                                new ViaPreferences(getContext()).saveProfileIndices(getViaData().profileIndices);
                                getUINavigator().pushFragment(getString(R.string.CLASS_NAME_VPN_FRAGMENT), null);
                                addConnectionLog(Status.Success, "VPN profile downloaded successfully");
                }
                        else {
                                // No auth profile is selected. Delete all the profiles and clean up.
                                handleClearAllVIAProfiles();
                }
                        }
            });
    }

        // These steps run right after the branch above, without waiting for the list choice. The
        // crypto library is initialised with the profile's schemaVersion, a CHECK_NETWORK
        // broadcast is sent and the logo download starts from the primary server.
        Log.i("ArubaVia", String.format("Initializing crypto library on config download with FIPS = %d.", viaProfile.schemaVersion));
        ViaApplication.getInstance().initMocana(viaProfile.schemaVersion);
        sendCommandToNetworkService("com.cyletra.via.network.CHECK_NETWORK");

        downloadOEMLogo(getViaData().primaryServer);
    }

    /**
     * Resets to an empty state. On a tablet the navigator is cast to MainActivityTablet and sent
     * to its home screen first, so there it must be that activity. Then all VIA data and the VPN
     * state are cleared. The VPN screen push is posted to the main handler, so it runs on the UI
     * thread after the current callback returns.
     */
    public void handleClearAllVIAProfiles()
    {
        if (CommonSDKUtils.isTablet(getContext()) && getUINavigator() != null) {
        	((MainActivityTablet)getUINavigator()).goToHomeScreen();
        }
        ViaHelper.clearViaData(true, true);
        ViaHelper.resetVpnState();
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                pushFragment(getClassNameString(R.string.CLASS_NAME_VPN_FRAGMENT), null);
            }
        });
        AccessibilityUtils.sendAccessibilityAnnouncement("Profiles cleared", getContext());
    }

    /**
     * Passes msg to the navigator's updateError on the main thread, posting it when called from
     * another thread; nothing happens without a navigator.
     */
    @Override
    public void onMaxConnection(final Message msg) {
        if (getUINavigator() == null) return;
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getMainHandler().post(new Runnable() {
                       @Override
                       public void run() {
                           getUINavigator().updateError(msg);
                       }
                   });
        } else {
            getUINavigator().updateError(msg);
        }
    }

    @Override
    public void onNetworkStateChanged() {
        Log.i("ArubaVia", "Network Event: Network changed");
        updateUI();
    }

    /**
     * Both categories must be non-null, since toString is called on each for the log line.
     */
    @Override
    public void onNetworkCategoryChanged(NetworkCategory newCategory, NetworkCategory oldCategory) {
        Log.i("ArubaVia", "Network Event: Network changed from " + oldCategory.toString() + " to " + newCategory.toString());

        updateUI();
    }

    /**
     * Runs on the main thread on each timer tick; it refreshes only when the current screen asks
     * for continuous refresh.
     */
    protected void onUpdateUIFromTimer() {
        if (getUINavigator() != null && getUINavigator().needsContinuousRefresh()) {
            getUINavigator().updateUI();
        }
    }

    /**
     * Returns false when no navigator is attached. It returns true when a timer is already
     * running, so repeated calls from onAttachNavigator and onVpnConnected leave a single timer.
     * Otherwise it returns true once scheduling succeeds. The check and the creation happen
     * together under synchronized(this), so two threads cannot both create a timer.
     */
    protected boolean scheduleUIUpdateTimer() {
        Log.i("ArubaVia", "Start ui update timer");
        if (getUINavigator() == null) {
            Log.e("ArubaVia", "Can't start ui update timer. UINavigator is null");
            return false;
        }

        boolean status = false;

        synchronized (this) {
            if (mUIUpdateTimer != null) {
                Log.e("ArubaVia", "Can't start ui update timer. Timer is already running");
                return true;
            }

            Log.i("ArubaVia", "Creating ui update task");
            // The Timer thread must not touch views, so each tick only posts onUpdateUIFromTimer
            // to the main handler.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Schedule a task on UI thread
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateUIFromTimer();
                        }
                    });
                }
            };



            Log.i("ArubaVia", "Creating timer");
            mUIUpdateTimer = new Timer(UI_UPDATE_TIMER_NAME);
            Log.i("ArubaVia", "Started ui update timer successfully");
            try {
                // The first tick comes after 500 ms (half the interval), then one every 1000 ms.
                // If schedule throws, status stays false.
                mUIUpdateTimer.schedule(timerTask, UI_UPDATE_TIME_INTERVAL/2, UI_UPDATE_TIME_INTERVAL);
                status = true;
            } catch (Exception e) {
                Log.e("ArubaVia", "Failed to start ui update timer. Exception caught - " + e.getMessage());
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * Builds warning-banner arguments for a failed download. For an SSLException it returns a map
     * with a description and a connect-anyway suggestion; which description is used depends on
     * whether server equals sessionCookie, and mitm true only adds a log entry. For any other
     * exception it clears certificate data, shows a download-error message and a log entry, and
     * returns null, which callers use to skip the dialog.
     */
    public StringMap showUnsecureWarningBanner(Exception e, Boolean mitm, String server) {
        StringMap message = new StringMap();
        message.put("message_type", Status.Warning.toString());
        // The default suggestion comes from the exception text; the SSL branch overwrites it, so
        // it only reaches the error message shown for other exceptions.
        message.put("suggestion",  e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        message.put("button1_title", "Continue");
        message.put("button2_title", "Cancel");

        if (e instanceof SSLException) {
            if (mitm) {
                ApplicationManager.getInstance().addConnectionLog(Status.Warning, "MITM Detected");
                Log.w("ArubaVia", "MITM Attack detected. " +
                        "Redoing the SSL Verification dialog");
            }

            if (!server.equals(getViaData().sessionCookie))
                message.put("description",
                        "The identity of this server has not been verified." +
                        " Server's certificate does not match the name.");
            else
                message.put("description",
                        "An SSL error has occurred and a secure connection to" +
                        " the server cannot be made.");

            message.put("suggestion", "Would you like to connect to the server anyway?");
        } else {
            clearCertData();
            ApplicationManager.getInstance().showMessage(
                Status.Error, getString(R.string.download_error), message);
            ApplicationManager.getInstance().addConnectionLog(
                Status.Error, "Download Error -"+e.getLocalizedMessage());
            return null;
        }

        return message;
    }

    /**
     * Resets the fields that the certificate-error dialog flow reads and fills; it is called after
     * a cancelled logo download, or after any logo download that ends while the VPN is not
     * connected.
     */
    public void clearCertData() {
        getViaData().clientCertPath = "";
        getViaData().trustedHosts.clear();
        getViaData().sessionCookie = "";
        getViaData().tokenValue = "";
    }

    /**
     * Returns true both when no timer exists and after a successful cancel. cancel stops future
     * ticks and purge drops cancelled tasks from the queue. The field is then cleared so
     * scheduleUIUpdateTimer can create a new timer.
     */
    public boolean stopUIUpdateTimer() {
        Log.i("ArubaVia", "Stop ui update timer");

        boolean status = false;

        synchronized (this) {
            if (mUIUpdateTimer == null) {
                Log.e("ArubaVia", "Can't stop ui update timer. Timer not scheduled yet");
                return true;
            }

            Log.i("ArubaVia", "Stopped ui update timer successfully");
            try {
                mUIUpdateTimer.cancel();
                mUIUpdateTimer.purge();
                mUIUpdateTimer = null;
                status = true;
            } catch (Exception e) {
                Log.e("ArubaVia", "Failed to stop ui update timer. Exception caught - " + e.getMessage());
                e.printStackTrace();
            }
        }

        return status;
    }

    /**
     * Inserts at index 0, so the log lists the newest entry first. The list insert happens on the
     * calling thread; only the refresh is moved to the main thread.
     */
    public void addConnectionLog(Status status, final String message) {
        StatusMessage sMessage = new StatusMessage(status, message);

        UIApplicationStateInfo.getConnectionLogs().add(0, sMessage);

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateIfUIRefreshNeeded();
                }
            });
        } else {
            updateIfUIRefreshNeeded();
        }
    }

    protected Context getContext() {
        return mContext;
    }

    private void setContext(final Context context) {
        mContext = context;
    }

    /**
     * Sets the user interface (ui) navigator to be used by app manager
     * @param uiNavigator Ui navigator
     */
    private void setUiNavigator(final IUINavigator uiNavigator) {
        // Held under the same lock as the timer methods. A non-null navigator gets an immediate
        // updateUI, which posts to the main thread when called from elsewhere.
        synchronized (this) {
            mUiNavigator = uiNavigator;
            if (getUINavigator() != null) {
                Log.i("ArubaVia", "Setting UINavigator to " + getUINavigator().toString());
                updateUI();
            } else {
                Log.i("ArubaVia", "Setting UINavigator to null");
            }
        }
    }

    /**
     * Each call fetches the shared ConnectionState from the application, so all methods here read
     * and write the same object.
     */
    public ConnectionState getViaData() {
        return ViaApplication.getInstance().getViaData();
    }

    /**
     * The banner text is taken from authConfig.portalUrl; an empty value turns the banner off in
     * needLogonBanner.
     */
    public String getLogonBannerText() {
        return getViaData().authConfig.portalUrl;
    }

    /**
     * Stored in ViaPreferences as milliseconds since the epoch by setLogonBannerAcceptanceTime; 0
     * is treated as never accepted.
     */
    private long getLogonBannerAcceptanceTime() {
        ViaPreferences preferences = new ViaPreferences(getContext());
        return preferences.getLogonBannerAcceptanceTime();
    }

    private void setLogonBannerAcceptanceTime() {
        ViaPreferences preferences = new ViaPreferences(getContext());
        preferences.setLogonBannerAcceptanceTime((new Date()).getTime());
    }

    /**
     * Sends a plain broadcast with the command as its action; without a context it only logs and
     * returns.
     */
    private void sendCommandToNetworkService(String command) {
        if (getContext() == null) {
            Log.e("ArubaVia", "Null context. Can't send command to network service. Command - "+command);
            return;
        }

        Log.i("ArubaVia", "Sending command to network service. Command - "+command);
        Intent cIntent = new Intent(command);
        getContext().sendBroadcast(cIntent);
    }

    /**
     * CONNECT_VPN is held back while the logon banner needs acceptance. The banner screen is
     * shown, and only OK starts the service and records the acceptance time, which restarts the
     * expiry count. Refusing resets the VPN state. Other commands, and CONNECT_VPN when no banner
     * is needed, start at once as an explicit ViaVpnService intent.
     */
    private void sendCommandToVPNService(final String command) {
        if ("com.cyletra.via.vpn.service.action.CONNECT_VPN".compareTo(command) == 0) {
            if (needLogonBanner()) {
                onFragmentTransaction();
                presentFragment(getClassNameString(R.string.CLASS_NAME_LOGON_BANNER_FRAGMENT),
                        null,
                        new UICallback() {
                            @Override
                            public void onResult(DialogResult result, ObjectMap data) {
                                if (DialogResult.OK == result) {
                                    Log.i("ArubaVia", "Sending command to VPN service. Command " + command);
                                    Intent cIntent = new Intent(command);
                                    cIntent.setClass(getContext(), ViaVpnService.class);
                                    getContext().startService(cIntent);

                                    setLogonBannerAcceptanceTime();
                                    addConnectionLog(Status.None, "Login warning agreed");
                                } else {
                                    // User did not agree to logon banner, stop the connection
                                    ViaHelper.resetVpnState();
                                    addConnectionLog(Status.Error, "Login warning not agreed");
                                }

                            }
                        });

                return;
            }
        }

        Log.i("ArubaVia", "Sending command to VPN service. Command " + command);
        Intent cIntent = new Intent(command);
        cIntent.setClass(getContext(), ViaVpnService.class);
        getContext().startService(cIntent);
    }

    /**
     * Sends a caller-built intent as it is, so it must already target ViaVpnService, as the XAUTH
     * callers do with setClass; it does not go through the logon banner check.
     */
    private void sendCommandToVPNService(Intent commandIntent) {
        Log.i("ArubaVia", "Sending command to VPN service using supplied Intent ");

        getContext().startService(commandIntent);
    }

    /**
     * Runs when the initializer task finishes. It logs startup and refreshes the UI, then binds
     * ViaVpnService with BIND_AUTO_CREATE, so VPN events arrive once onServiceConnected installs
     * this listener. It then registers for network events, and asks for a network check only when
     * a VPN profile exists.
     */
    protected void onApplicationInitialization() {
        Log.i("ArubaVia", "Application initialized");
        addConnectionLog(Status.Success, "Application Started");
        updateUI();
        if (getUINavigator() != null) {
            getUINavigator().focusScreenTitle();
        }

        if (!getContext().bindService(new Intent(getContext(), ViaVpnService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("ArubaVia", "Failed to bind vpn service");
        }

        Log.i("ArubaVia", "Registering for network events");
        NetworkStateReceiver.registerListener(this);

        // check the network category
        if (UIApplicationStateInfo.isVPNProfileAvailable()) {
            sendCommandToNetworkService("com.cyletra.via.network.CHECK_NETWORK");
        }
    }

    private void initializeInBackground() {
        Log.i("ArubaVia", "Initializing stuff in background");
    }

    /**
     * On connect, the local binder gets this manager as its VpnStateListener and a success entry
     * is logged; an unexpected disconnect is only reported at wtf level.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ViaVpnService.LocalBinder binder = (ViaVpnService.LocalBinder) service;
            (binder).setVpnStateListener(ApplicationManager.this);

            addConnectionLog(Status.Success, "VIA VPN service connected successfully.");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.wtf("ArubaVia", "VIA VPN service has been unexpectedly disconnected");
        }
    };

    /**
     * Refreshes the attached UI on the main thread. When posting from another thread, the
     * navigator is read again inside the runnable because it may be detached before the post runs.
     */
    protected void updateUI() {
        if (getUINavigator() != null) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        IUINavigator navigator = getUINavigator();
                        if (navigator != null) {
                            navigator.updateUI();
                        }
                    }
                });
            } else {
                getUINavigator().updateUI();
            }
        }
    }

    /**
     * Unlike updateUI, this refreshes only screens that need continuous refresh and runs on the
     * caller's thread, so addConnectionLog posts it to the main thread first.
     */
    private void updateIfUIRefreshNeeded() {
        if (getUINavigator() != null &&
                getUINavigator().needsContinuousRefresh()) {
            getUINavigator().updateUI();
        }
    }

    protected String getClassNameString(@StringRes int resId) {
        return this.getString(resId);
    }
    /**
     * Returns null when no context has been set yet.
     */
    protected String getString(@StringRes int resId) {
        if (this.getContext() == null) return null;

        return this.getContext().getString(resId);
    }

    /**
     * Downloads the logo for a server address and handles certificate errors through a dialog; the
     * address is kept so the same download can be retried.
     */
    class OEMLogoDownloadTask extends LogoDownloadTask {
        private String ipAddress;

        protected OEMLogoDownloadTask(final Context context, String ipAddress) {
            super(context);
            this.ipAddress = ipAddress;
        }

        /**
         * After the base handling, an SSL error shows a certificate-error dialog. OK adds
         * clientCertPath to trustedHosts and retries with the same address; cancel clears all
         * profiles and certificate data and cancels the task. Other errors have already been
         * reported by showUnsecureWarningBanner, and here they clear data and profiles only when
         * the VPN is not connected.
         */
        @Override
        protected void onError(final Exception e) {
            super.onError(e);
            final StringMap messageArgs = showUnsecureWarningBanner(e, Boolean.TRUE, getViaData().primaryServer);

            if (messageArgs != null) {
                onFragmentTransaction();
                getInstance().showDialog(
                        DialogType.Message,
                        "Server certificate error",
                        messageArgs,
                        new UICallback() {
                            @Override
                            public void onResult(DialogResult value, ObjectMap args) {
                                if (value == DialogResult.OK) {
                                    // if user wants to proceed anyway
                                    getViaData().trustedHosts.add(getViaData().clientCertPath);
                                    // retry the action
                                    ApplicationManager.this.downloadOEMLogo(ipAddress);
                                } else {
                                    ApplicationManager.this.handleClearAllVIAProfiles();
                                    ApplicationManager.this.clearCertData();
                                    onCancelled();
                                }
                            }
                        }
                );
            } else {
                if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) {
                    ApplicationManager.this.clearCertData();
                    ApplicationManager.this.handleClearAllVIAProfiles();
                }
            }
        }

        /**
         * On success the logo is loaded into the connection state and the UI is refreshed;
         * certificate data is cleared unless the VPN is connected.
         */
        @Override
        protected void onResult(Void aVoid) {
            super.onResult(aVoid);
            getViaData().loadLogo(this.getContext());
            updateUI();
            if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) {
                ApplicationManager.this.clearCertData();
            }
        }
    }

    /**
     * Each call, including a retry from onError, creates and executes a new task instance.
     */
    private void downloadOEMLogo(String ipAddress) {
        new OEMLogoDownloadTask(getContext(),ipAddress).execute(ipAddress);
    }

    protected Handler getMainHandler() {
        return mMainHandler;
    }

    protected IUINavigator getUINavigator() {
        return mUiNavigator;
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null turns notification
     * off.
     */
    public void setFragmentTransactionListener(FragmentTransactionListener fragmentTransactionListener) {
        this.fragmentTransactionListener = fragmentTransactionListener;
    }

    /**
     * A private cert store is required only when the OS lacks EC support and Suite B is enabled;
     * both prompt checks depend on this.
     */
    public boolean isPrivateCertStoreNeeded() {
        return !EnvironmentProvider.isECSupportedByOS() && UIApplicationStateInfo.isSuiteBEnabled();
    }
}
