/*
 * Process-wide singleton that connects the VPN service, network-state notifications and whichever
 * UI navigator is attached. initialize stores a context and starts ApplicationInitializationTask.
 * When that task finishes, onApplicationInitialization binds ViaVpnService, whose binder registers
 * this object as its VpnStateListener, and registers for network events. VPN and network callbacks
 * add entries to the shared connection log and refresh the navigator, posting to the main thread
 * when called from another thread. User flows (profile download, start and stop) prompt through
 * the navigator and then send action Intents to ViaVpnService. With no navigator attached,
 * presentFragment and showDialog return without ever calling their callbacks, so flows waiting on
 * a prompt stop there.
 */
package com.cytalia.via.common.applicationmanager;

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

import com.cytalia.via.EnvironmentProvider;
import com.cytalia.via.Log;
import com.cytalia.via.NetworkCategory;
import com.cytalia.via.NetworkStateReceiver;
import com.cytalia.via.R;
import com.cytalia.via.ViaAppInitializer;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.ViaData;
import com.cytalia.via.ViaHelper;
import com.cytalia.via.ViaPreferences;
import com.cytalia.via.common.protocols.ui.IUINavigator;
import com.cytalia.via.common.protocols.ui.UICallback;
import com.cytalia.via.common.utils.LogoDownloadTask;
import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ControllerEntry;
import com.cytalia.via.config.IkeAuthenticationType;
import com.cytalia.via.config.IkeSetting;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ui.activities.MainActivityTablet;
import com.cytalia.via.ui.fragments.FragmentTransactionListener;
import com.cytalia.via.ui.utils.AccessibilityUtils;
import com.cytalia.via.ui.utils.CommonSDKUtils;
import com.cytalia.via.vpn.IkeXauthDialog;
import com.cytalia.via.vpn.ViaVpnService;
import com.cytalia.via.vpn.VpnState;

import model.ConfigMap;
import model.DialogResult;
import model.DialogType;
import model.LogEntry;
import model.ParamMap;
import model.ProtectionLevel;
import model.Status;

import app.vpn.core.ViaKeyStore;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

public class ApplicationManager implements ViaVpnService.VpnStateListener, NetworkStateReceiver.NetworkStateListener {

    /**
     * Created eagerly, and the constructor is private, so getInstance always hands out this one
     * object.
     */
    private static final ApplicationManager sInstance = new ApplicationManager();
    private static final String UI_UPDATE_TIMER_NAME = "ui_update_timer";
    /**
     * Tick period. scheduleUIUpdateTimer adds a 500 ms initial delay, so the first refresh comes
     * about 0.5 s after scheduling and then one comes every 1 s.
     */
    private static final long UI_UPDATE_TIME_INTERVAL = 1000; // milli-seconds

    /**
     * Set only by initialize and onAttachNavigator, both of which reject null. onDetachNavigator
     * leaves it unchanged, so it keeps the last context given; getContext falls back to the
     * application while it is still null.
     */
    private Context mContext;
    /**
     * Bound to the main looper; service, timer and download callbacks use it to move navigator
     * calls onto the main thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only from a successful creation in scheduleUIUpdateTimer until stopUIUpdateTimer
     * clears it; both touch it while holding the lock on this.
     */
    private Timer mUIUpdateTimer;
    /**
     * Read and written only through the synchronized getUINavigator and setUiNavigator, so the
     * timer and service threads see the latest value.
     */
    private IUINavigator mUiNavigator;
    /**
     * Notified just before this class presents a fragment or dialog; it is not guarded by the
     * lock.
     */
    private FragmentTransactionListener fragmentTransactionListener;

    /**
     * Binding connection used in onApplicationInitialization. On connect the binder is cast to the
     * service's LocalBinder and this manager becomes its state listener; that is where the onVpn*
     * callbacks below come from.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ((ViaVpnService.LocalBinder) service).setVpnStateListener(ApplicationManager.this);
            addConnectionLog(Status.Success, "VIA VPN service connected successfully.");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only logged. The listener is set again only when onServiceConnected fires again.
            Log.wtf("VpnClient", "VIA VPN service has been unexpectedly disconnected");
        }
    };

    /**
     * Each call starts a new asynchronous download. OEMLogoDownloadTask handles success and
     * failure, and after the user accepts a certificate it calls this again with the same address.
     */
    private void downloadOEMLogo(String ipAddress) {
        new OEMLogoDownloadTask(getContext(), ipAddress).execute(ipAddress);
    }

    public static ApplicationManager getInstance() {
        return sInstance;
    }


    /**
     * Epoch milliseconds of the last acceptance. needLogonBanner treats 0 as never accepted.
     */
    private long getLogonBannerAcceptanceTime() {
        return new ViaPreferences(getContext()).getLogonBannerAcceptanceTime();
    }


    private void initializeInBackground() {
        Log.i("VpnClient", "Initializing stuff in background");
    }

    /**
     * Decides whether CONNECT_VPN must first go through the logon banner. Empty banner text means
     * never, no recorded acceptance means always, and otherwise the number of whole hours since
     * acceptance is compared with bannerReappearTimeoutHours.
     */
    private boolean needLogonBanner() {
        if (getLogonBannerText().isEmpty()) {
            return false;
        }

        long acceptanceTime = getLogonBannerAcceptanceTime();
        if (0 == acceptanceTime)
            return true;

        // Example: accepted 5 h 30 min ago gives 19,800,000 ms / 3,600,000 = 5, because integer
        // division truncates. With a 6-hour timeout that is false, and it becomes true once a full
        // 6 hours have passed.
        long diff = new Date().getTime() - acceptanceTime;
        return ((diff / (60 * 60 * 1000)) >= getViaData().viaConfig.bannerReappearTimeoutHours);
    }

    /**
     * Callers invoke this right before presentFragment or showDialog, so the listener hears about
     * a transaction before the navigator performs it.
     */
    private void onFragmentTransaction() {
        if (null != this.fragmentTransactionListener) {
            this.fragmentTransactionListener.onFragmentTransaction();
        }
    }

    /**
     * The command string becomes the broadcast action. No component is set, so every receiver
     * registered for that action gets it.
     */
    private void sendCommandToNetworkService(String command) {
        if (null != getContext()) {
            Log.i("VpnClient", "Sending command to network service. Command - " + command);
            Intent intent = new Intent(command);
            getContext().sendBroadcast(intent);
        } else {
            Log.e("VpnClient", "Null context. Can't send command to network service. Command - " + command);
        }
    }

    /**
     * CONNECT_VPN while a banner is due is held behind the banner fragment. Every other command,
     * and CONNECT_VPN with no banner due, goes straight to ViaVpnService as an explicit Intent
     * through startService.
     */
    private void sendCommandToVPNService(final String cmd) {

        if (("com.cytalia.via.vpn.service.action.CONNECT_VPN".compareTo(cmd) == 0) && needLogonBanner()) {
            onFragmentTransaction();
            // With no navigator attached, presentFragment returns without calling this callback,
            // so the connect command is never sent.
            presentFragment(getClassNameString(R.string.CLASS_NAME_LOGON_BANNER_FRAGMENT), null, new UICallback() {
                @Override
                public void onResult(DialogResult result, ConfigMap data) {
                    // On OK the service is started before the acceptance time is stored, so the
                    // next needLogonBanner check measures from this acceptance. On refusal no
                    // Intent is sent and the VPN state is reset.
                    if (DialogResult.OK == result) {
                        Log.i("VpnClient", "Sending command to VPN service. Command " + cmd);
                        Intent i = new Intent(cmd);
                        i.setClass(getContext(), ViaVpnService.class);
                        getContext().startService(i);
                        setLogonBannerAcceptanceTime();
                        addConnectionLog(Status.None, "Login warning agreed");
                    } else {
                        ViaHelper.resetVpnState();
                        addConnectionLog(Status.Error, "Login warning not agreed");
                    }
                }
            });
        } else {
            Log.i("VpnClient", "Sending command to VPN service. Command " + cmd);
            Intent i = new Intent(cmd);
            i.setClass(getContext(), ViaVpnService.class);
            getContext().startService(i);
        }
    }


    private void setContext(Context context) {
        mContext = context;
    }

    private void setLogonBannerAcceptanceTime() {
        new ViaPreferences(getContext()).setLogonBannerAcceptanceTime((new Date()).getTime());
    }

    /**
     * Runs under the lock. A new non-null navigator is refreshed immediately through updateUI; the
     * nested getUINavigator calls take the same lock again, which Java's reentrant monitors allow.
     */
    private void setUiNavigator(IUINavigator navigator) {
        synchronized (this) {
            mUiNavigator = navigator;
            if (getUINavigator() != null) {
                Log.i("VpnClient", "Setting UINavigator to " + getUINavigator().toString());
                updateUI();
            } else {
                Log.i("VpnClient", "Setting UINavigator to null");
            }
        }
    }

    /**
     * Certificate connect. When neither the preset alias nor the selected profile's alias is set,
     * the navigator's certificate chooser runs first. A chosen alias leads to CONNECT_VPN, which
     * may still pass through the logon banner. A null alias is only logged, and the VPN state is
     * not reset.
     */
    private void startVPNConnectionWithCert() {
        final ViaData data = getViaData();
        if (ViaApplication.getInstance().getViaData().presetCertAlias.isEmpty() &&
                data.getIkeCertificateAlias(data.selectedProfile).isEmpty()) {
            showCertChooserUI(data.selectedProfile, new KeyChainAliasCallback() {
                @Override
                public void alias(String s) {
                    if (s != null) {
                        sendCommandToVPNService("com.cytalia.via.vpn.service.action.CONNECT_VPN");
                    } else {
                        Log.e("VpnClient", "User did not select certificate when prompted");
                    }

                }
            });
        } else {
            sendCommandToVPNService("com.cytalia.via.vpn.service.action.CONNECT_VPN");
        }
    }

    /**
     * Refreshes only navigators that ask for continuous refresh. onUpdateUIFromTimer applies the
     * same test on each timer tick.
     */
    private void updateIfUIRefreshNeeded() {
        if (null != getUINavigator() && getUINavigator().needsContinuousRefresh()) {
            getUINavigator().updateUI();
        }
    }


    /**
     * Resets the certificate-acceptance state that the logo download's certificate dialog relies
     * on: the pending thumbprint, the accepted set, the allowed host and the server common name.
     */
    public void clearCertData() {
        getViaData().pendingThumbprint = "";
        getViaData().acceptedThumbprints.clear();
        getViaData().allowedHost = "";
        getViaData().serverCommonName = "";
    }

    /**
     * Index 0 keeps the list newest-first. The add runs on the caller's thread, and only the
     * refresh is posted to the main thread when the caller is elsewhere.
     */
    public void addConnectionLog(Status status, String description) {
        LogEntry logEntry = new LogEntry(status, description);
        UIApplicationStateInfo.getConnectionLogs().add(0, logEntry);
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

    /**
     * The string resource holds a fragment class name, which is handed to the navigator's present
     * and push calls.
     */
    protected String getClassNameString(@StringRes int resource) {
        return getString(resource);
    }

    protected Context getContext() {
        // before any screen of this UI attached (the classic screens, the service alone): the app
        return mContext != null ? mContext : ViaApplication.getInstance();
    }

    /**
     * needLogonBanner calls isEmpty on this value, so a non-null message is required there.
     */
    public String getLogonBannerText() {
        return getViaData().viaConfig.bannerMessage;
    }

    protected Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * Returns null instead of throwing when no context is available.
     */
    protected String getString(@StringRes int resource) {
        return (getContext() != null ? getContext().getString(resource) : null);
    }

    protected IUINavigator getUINavigator() {
        synchronized (this) {
            return mUiNavigator;
        }
    }

    public ViaData getViaData() {
        return ViaApplication.getInstance().getViaData();
    }


    /**
     * On tablets the attached navigator must be a MainActivityTablet; any other type makes the
     * cast fail. With none attached the home-screen step is skipped.
     */
    public void handleClearAllVIAProfiles() {

        if (CommonSDKUtils.isTablet(getContext()) && getUINavigator() != null) {
            ((MainActivityTablet) getUINavigator()).goToHomeScreen();
        }
        // The profile is cleared with both flags set and the VPN state reset before the VPN screen
        // is pushed. The push is posted to the main handler, so it runs on the main thread after
        // the current message, even when this is reached from a dialog callback.
        ViaHelper.clearProfile(true, true);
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
     * The navigator is cleared before the context is stored. A navigator attached earlier is
     * therefore dropped, and onAttachNavigator has to be called after this. The initialization
     * task continues in onApplicationInitialization once it completes.
     */
    public void initialize(Context context) {
        Log.i("VpnClient", "Initializing ApplicationManager");
        if (null == context) {
            Log.e("VpnClient", "Null context provided while initialization. Expected valid context");
            throw new IllegalArgumentException("Null context provided");
        }

        setUiNavigator(null);
        setContext(context);

        Log.i("VpnClient", "Starting ViaAppInitialization");
        new ApplicationInitializationTask().execute();
    }

    /**
     * True only when the OS lacks elliptic-curve support and Suite B is enabled.
     */
    public boolean isPrivateCertStoreNeeded() {
        return !EnvironmentProvider.isECSupportedByOS() && UIApplicationStateInfo.isSuiteBEnabled();
    }

    /**
     * The store type is asked for only when a private store is needed, no type has been chosen
     * yet, and no key store exists yet.
     */
    public boolean needCertStoreTypePrompt() {
        return isPrivateCertStoreNeeded() && (null == UIApplicationStateInfo.getCertStoreType() &&
                !ViaKeyStore.certStoreExists(ViaApplication.getInstance()));
    }

    /**
     * The check is case-insensitive, so a stored "protected" also leads to the password prompt.
     */
    public boolean needPasswordPrompt() {
        String storeType = UIApplicationStateInfo.getCertStoreType();
        return isPrivateCertStoreNeeded() && (null != storeType && storeType.equalsIgnoreCase("Protected"));
    }

    /**
     * Runs when ApplicationInitializationTask finishes. Steps: log and refresh, focus the title
     * for accessibility, bind the service, listen for network changes, and check the network if a
     * profile exists.
     */
    protected void onApplicationInitialization() {

        Log.i("VpnClient", "Application initialized");

        addConnectionLog(Status.Success, "Application Started");
        updateUI();

        // isAccessibilityEnabled returns an int; only the value 1 moves focus to the screen title.
        if (1 == AccessibilityUtils.isAccessibilityEnabled(getContext()) &&
                (null != getUINavigator())) {
            getUINavigator().focusScreenTitle();
        }

        // BIND_AUTO_CREATE creates the service if it isn't running. A false return is only logged,
        // and no VPN state callbacks arrive until a bind succeeds.
        if (!getContext().bindService(new Intent(getContext(),
                ViaVpnService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("VpnClient", "Failed to bind vpn service");
        }

        Log.i("VpnClient", "Registering for network events");
        NetworkStateReceiver.registerListener(this);

        // The network check is requested only when a VPN profile already exists;
        // onVPNProfileDownload requests it after a download.
        if (UIApplicationStateInfo.isVPNProfileAvailable()) {
            sendCommandToNetworkService("com.cytalia.via.network.CHECK_NETWORK");
        }
    }

    /**
     * Throws on a null navigator or context. The context is stored before the navigator, the VPN
     * fragment is pushed as the first screen on every attach, and the refresh timer resumes only
     * if the app is initialised and already connected. Every path that returns gives true.
     */
    public boolean onAttachNavigator(IUINavigator navigator, Context context) {
        Log.i("VpnClient", "Attaching ui navigator with app manager");
        if (navigator == null) {
            Log.e("VpnClient", "Null navigator provided. Raising exception");
            throw new IllegalArgumentException("Null ui navigator provided");
        }
        if (context == null) {
            Log.e("VpnClient", "Null context provided. Raising exception");
            throw new IllegalArgumentException("Null context provided");
        }
        setContext(context);
        setUiNavigator(navigator);
        pushFragment(getClassNameString(R.string.CLASS_NAME_VPN_FRAGMENT), null);

        if (UIApplicationStateInfo.isApplicationInitiated() && (UIApplicationStateInfo.getVPNStatus() == VpnState.CONNECTED)) {
            scheduleUIUpdateTimer();
        }
        return true;
    }

    /**
     * The timer is stopped together with the detach because scheduleUIUpdateTimer refuses to run
     * without a navigator. The context is kept.
     */
    public boolean onDetachNavigator() {
        Log.i("VpnClient", "De-attaching ui navigator from app manager");
        setUiNavigator(null);
        stopUIUpdateTimer();
        return true;
    }

    /**
     * Forwards the service's message to the navigator's error display on the main thread. The
     * posted runnable reads the navigator again because it may detach before the runnable runs.
     */
    @Override
    public void onMaxConnection(final Message msg) {
        if (getUINavigator() != null) {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        IUINavigator navigator = getUINavigator();
                        if (navigator != null) {
                            navigator.updateError(msg);
                        }
                    }
                });
            } else {
                getUINavigator().updateError(msg);
            }
        }
    }

    @Override
    public void onNetworkCategoryChanged(NetworkCategory currentCat, NetworkCategory prevCat) {
        Log.i("VpnClient", "Network Event: Network changed from " + prevCat + " to " + currentCat);
        updateUI();
    }

    @Override
    public void onNetworkStateChanged() {
        Log.i("VpnClient", "Network Event: Network changed");
        updateUI();
    }

    /**
     * Runs on the main thread because the timer task posts it through the main handler.
     */
    protected void onUpdateUIFromTimer() {
        if (null != getUINavigator() && getUINavigator().needsContinuousRefresh()) {
            getUINavigator().updateUI();
        }
    }

    /**
     * Needs an attached navigator and a context, and logs and ignores null or invalid profiles.
     * The profile is cleared and the new config applied. With more than one auth profile a picker
     * runs; the crypto setup, network check and logo download at the end do not wait for the
     * picker's answer.
     */
    public void onVPNProfileDownload(final ViaConfig viaProfile) {
        Log.i("VpnClient", "User Event: onVPNProfileDownload. ViaProfile - " + viaProfile);

        if (getUINavigator() == null) {
            Log.e("VpnClient", "Ignoring onVPNProfileDownload event as UINavigator is null");
            return;
        }

        if (getContext() == null) {
            Log.e("VpnClient", "Ignoring onVPNProfileDownload event as context is null");
            return;
        }

        if (null == viaProfile) {
            Log.e("VpnClient", "Can't process via profile. Null via profile provided");
            addConnectionLog(Status.Error, "Can't process via profile.");
            return;
        }

        if (!viaProfile.isValid()) {
            Log.e("VpnClient", "Can't process via profile. Via profile is not valid");
            addConnectionLog(Status.Error, "Can't process via profile. Via profile is not valid");
            return;
        }

        ViaHelper.clearProfile(false, false);
        ViaHelper.applyConfig(viaProfile);

        // Example: one auth profile is selected automatically as index 0 and saved. With zero,
        // nothing is stored but the VPN screen is still pushed. With three, the picker fragment is
        // shown.
        if (viaProfile.authProfiles.size() <= 1) {
            if (viaProfile.authProfiles.size() == 1) {
                getViaData().setIkeProfile(0, 0);
                new ViaPreferences(getContext()).setIkeAuthProfiles(getViaData().ikeProfileIndexes);
            }
            getUINavigator().pushFragment(getString(R.string.CLASS_NAME_VPN_FRAGMENT), null);
            addConnectionLog(Status.Success, "VPN profile downloaded successfully.");
        } else { // more than 1 profile
            ConfigMap data = new ConfigMap();
            data.put("IkeAuthProfiles", viaProfile.authProfiles);
            onFragmentTransaction();
            presentFragment(getClassNameString(R.string.CLASS_NAME_IKE_AUTH_LIST_FRAGMENT), data, new UICallback() {
                @Override
                public void onResult(DialogResult result, ConfigMap outData) {
                    if (result == DialogResult.OK && null != outData) {
                        IkeSetting ikeAuthProfile = (IkeSetting) outData.get("ike_auth_profile");
                        getViaData().setIkeProfile(0, viaProfile.authProfiles.indexOf(ikeAuthProfile));
                        new ViaPreferences(getContext()).setIkeAuthProfiles(getViaData().ikeProfileIndexes);
                        getUINavigator().pushFragment(getString(R.string.CLASS_NAME_VPN_FRAGMENT), null);
                        addConnectionLog(Status.Success, "VPN profile downloaded successfully");
                    } else {
                        // Cancelling the picker, or an OK without data, clears every profile,
                        // including the one just applied.
                        handleClearAllVIAProfiles();
                    }
                }
            });
        }

        // The crypto library is initialised with the downloaded profile's FIPS mode before the
        // network check and logo download.
        Log.i("VpnClient", String.format("Initializing crypto library on config download with FIPS = %d.", viaProfile.fipsMode));
        ViaApplication.getInstance().initMocana(viaProfile.fipsMode);
        sendCommandToNetworkService("com.cytalia.via.network.CHECK_NETWORK");
        // This download uses the login server address; onVpnConnected downloads from the selected
        // controller's internal IP instead.
        downloadOEMLogo(getViaData().loginServer);
    }

    @Override
    public void onVpnConnected() {
        Log.i("VpnClient", "VPN Event: VPN connection established");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connection established", getContext());
        addConnectionLog(Status.None, "VPN connection established");
        if (!UIApplicationStateInfo.getLastLogonTime().isEmpty())
            addConnectionLog(Status.None, "Last Logon at " + UIApplicationStateInfo.getLastLogonTime());
        updateUI();
        // When a timer already exists, scheduleUIUpdateTimer only logs and returns true, so
        // repeated connected events do not stack timers. Without a navigator it returns false and
        // no timer starts.
        scheduleUIUpdateTimer();

        // selectedProfile is used as the index into the controllers list.
        final ControllerEntry selectedController = getViaData().viaConfig.controllers.get(getViaData().selectedProfile);
        final String oemLogoURL = selectedController.internalIp;
        downloadOEMLogo(oemLogoURL);
    }

    @Override
    public void onVpnConnecting() {
        Log.i("VpnClient", "VPN Event: VPN connecting");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connecting...", getContext());
        addConnectionLog(Status.None, "VPN connecting...");
        updateUI();
    }

    @Override
    public void onVpnConnectionError() {
        Log.e("VpnClient", "VPN Event: Error in VPN connection");
        AccessibilityUtils.sendAccessibilityAnnouncement("Error in VPN connection", getContext());
        addConnectionLog(Status.Error, "Error in VPN connection");
        updateUI();
    }

    @Override
    public void onVpnDisconnected() {
        Log.i("VpnClient", "VPN Event: VPN connection disconnected");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN connection disconnected", getContext());
        addConnectionLog(Status.None, "VPN disconnected");
        // The timer is stopped before the refresh. A tick already posted to the main handler can
        // still run once after this.
        stopUIUpdateTimer();
        updateUI();
    }

    @Override
    public void onVpnDisconnecting() {
        Log.i("VpnClient", "VPN Event: VPN disconnecting");
        AccessibilityUtils.sendAccessibilityAnnouncement("VPN disconnecting. Please wait...", getContext());
        addConnectionLog(Status.None, "VPN disconnecting...");
        // Like onVpnDisconnected, the timer is stopped as soon as disconnecting starts.
        stopUIUpdateTimer();
        updateUI();
    }

    @Override
    public void onVpnRevoke() {
        Log.i("VpnClient", "VPN Event: VPN connection revoked");
        // Passes true, so stopVPNConnection sets loggedIn before sending DISCONNECT_VPN. It logs
        // and does nothing if the state is not connecting, connected or suspended.
        stopVPNConnection(true);
        updateUI();
    }

    @Override
    public void onVpnSuspended() {
        Log.i("VpnClient", "VPN Event: VPN connection suspended");
        addConnectionLog(Status.None, "VPN connection suspended");
        updateUI();
    }

    @Override
    public void onVpnWokeUp() {
        Log.i("VpnClient", "VPN Event: VPN connection woke up");
        addConnectionLog(Status.None, "VPN connection woke up");
        updateUI();
    }

    /**
     * msg.obj, when present, is shown as the prompt text. On OK the credentials are kept in
     * ikeUsername and ikePassword and sent as extras. The Intent overload is used, so no
     * logon banner is shown. Cancel stops the connection.
     */
    @Override
    public void onXauthRequest(final Message msg) {
        if (getUINavigator() == null) {
            // no screen to ask on: the service's own credential dialog asks, as with no listener
            getContext().startActivity(new Intent(getContext(), IkeXauthDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("com.cytalia.via.intent.extra.IkeXauthDlgMsg", String.valueOf(msg.obj)));
            return;
        }
        // The message key is set only when msg.obj is non-null, so the credentials fragment may
        // get an empty map.
        ConfigMap data = new ConfigMap();
        final Object obj = msg.obj;
        if (null != obj) {
            data.put("message", String.valueOf(obj));
        }
        onFragmentTransaction();
        presentFragment(getClassNameString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT), data, new UICallback() {
            @Override
            public void onResult(DialogResult result, ConfigMap outData) {
                if (DialogResult.OK == result) {
                    final ViaData data = getViaData();
                    Intent i = new Intent("com.cytalia.via.vpn.service.action.IKE_XAUTH");
                    data.ikeUsername = outData.get("ike_user").toString();
                    data.ikePassword = outData.get("ike_pwd").toString();
                    i.putExtra("com.cytalia.via.intent.extra.IkeXauthCredUser", data.ikeUsername);
                    i.putExtra("com.cytalia.via.intent.extra.IkeXauthCredPswd", data.ikePassword);
                    i.setClass(getContext(), ViaVpnService.class);
                    sendCommandToVPNService(i);
                } else {
                    // Cancel goes through stopVPNConnection, which still checks the current state
                    // first.
                    stopVPNConnection(true);
                }
            }
        });
    }

    /**
     * SAML variant of the XAUTH prompt. It passes the login server and the name of the first auth
     * profile, so at least one auth profile must exist.
     */
    @Override
    public void onXauthSAMLRequest() {
        if (getUINavigator() == null) {
            // no screen to ask on: the connection is stopped rather than left waiting
            stopVPNConnection(true);
            return;
        }
        final ViaData data = getViaData();
        ConfigMap dataMap = new ConfigMap();
        dataMap.put("gateway", data.loginServer);
        dataMap.put("authProfile", data.viaConfig.authProfiles.get(0).name);
        onFragmentTransaction();
        presentFragment(getClassNameString(R.string.CLASS_NAME_SAML_FRAGMENT), dataMap, new UICallback() {
            @Override
            public void onResult(DialogResult result, ConfigMap outData) {
                if (DialogResult.OK == result) {
                    Intent i = new Intent("com.cytalia.via.vpn.service.action.IKE_XAUTH");
                    // The SSO user and tunnel cookie are sent in the same extras as an XAUTH user
                    // and password. Unlike onXauthRequest, nothing is kept in ViaData.
                    i.putExtra("com.cytalia.via.intent.extra.IkeXauthCredUser", outData.get("sso_user").toString());
                    i.putExtra("com.cytalia.via.intent.extra.IkeXauthCredPswd", outData.get("tunnel_cookie").toString());
                    i.setClass(getContext(), ViaVpnService.class);
                    sendCommandToVPNService(i);
                } else {
                    stopVPNConnection(true);
                }
            }
        });
    }

    /**
     * Without a navigator this only logs, and the callback is never called, so any flow that
     * continues from the callback stops here.
     */
    public void presentFragment(String className, ConfigMap data, UICallback callback) {
        Log.d("VpnClient", "Event: Present fragment " + className);
        if (null == getUINavigator()) {
            Log.e("VpnClient", "null ui navigator. Can't present fragment " + className);
            return;
        }
        getUINavigator().presentFragment(className, data, callback);
    }

    public void pushFragment(String className, ConfigMap data) {
        Log.d("VpnClient", "Event: Push fragment " + className);
        if (null == getUINavigator()) {
            Log.e("VpnClient", "null ui navigator. Can't push fragment " + className);
            return;
        }
        getUINavigator().pushFragment(className, data);
    }

    /**
     * Calls the navigator directly without a null check, so a navigator must be attached.
     */
    public void removeTopFragment(@AnimRes int animation) {
        Log.d("VpnClient", "Event: Remove top fragment with animation " + animation);
        getUINavigator().removeTopFragment(animation);
    }

    /**
     * Returns false when no navigator is attached or scheduling throws. Returns true when a timer
     * is created, or when one already exists (only logged). Each tick runs on the timer thread and
     * only posts onUpdateUIFromTimer to the main handler.
     */
    protected boolean scheduleUIUpdateTimer() {
        Log.i("VpnClient", "Start ui update timer");

        if (getUINavigator() == null) {
            Log.e("VpnClient", "Can't start ui update timer. UINavigator is null");
            return false;
        }

        synchronized (this) {
            if (mUIUpdateTimer == null) {
                Log.i("VpnClient", "Creating ui update task");
                TimerTask uiUpdateTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateUIFromTimer();
                            }
                        });
                    }
                };

                Log.i("VpnClient", "Creating timer");

                // java.util.Timer(String) creates a non-daemon background thread with this name;
                // it runs until cancel.
                mUIUpdateTimer = new Timer(UI_UPDATE_TIMER_NAME);

                Log.i("VpnClient", "Started ui update timer successfully");

                boolean success = false;
                try {
                    mUIUpdateTimer.schedule(uiUpdateTimerTask, 500, UI_UPDATE_TIME_INTERVAL);
                    success = true;
                } catch (Exception e) {
                    Log.e("VpnClient", "Failed to start ui update timer. Exception caught - " + e.getMessage());
                    e.printStackTrace();
                }

                return success;
            } else {
                Log.e("VpnClient", "Can't start ui update timer. Timer is already running");
            }
        }
        return true;
    }

    /**
     * Replaces any earlier listener; passing null turns the notifications off. The field is not
     * synchronized.
     */
    public void setFragmentTransactionListener(FragmentTransactionListener listener) {
        this.fragmentTransactionListener = listener;
    }

    /**
     * Without a navigator the alias callback is never called, so startVPNConnectionWithCert stops
     * here.
     */
    public void showCertChooserUI(int index, KeyChainAliasCallback keyChainAliasCallback) {
        Log.i("VpnClient", "User Event: Show cert chooser for controller " + index);
        if (null != getUINavigator()) {
            getUINavigator().showCertChooserUI(index, keyChainAliasCallback);
        }
    }


    public void showDialog(DialogType type, String title, ParamMap data, UICallback callback) {
        // type.toString() is called for the log line, so type must be non-null even when no
        // navigator is attached.
        Log.i("VpnClient", "User Event: Show dialog type: " + type.toString() + " title: " + title + " message: " + data);
        if (null != getUINavigator()) {
            getUINavigator().showDialog(type, title, data, callback);
        }
    }

    public void showMessage(Status type, String title, ParamMap data) {
        // As in showDialog, the log line dereferences type, and the call does nothing without a
        // navigator.
        Log.i("VpnClient", "User Event: Show message banner type: " + type.toString() + " title: " + title + " message: " + data);
        if (null != getUINavigator()) {
            getUINavigator().showMessage(type, title, data);
        }
    }


    /**
     * For an SSLException it returns the data for a Continue/Cancel dialog that the caller shows.
     * Otherwise it clears certificate data, shows an error banner and returns null.
     * OEMLogoDownloadTask takes null to mean no dialog.
     */
    public ParamMap showUnsecureWarningBanner(Exception exception, Boolean clearProfile, String targetHost) {
        ParamMap warningData = new ParamMap();
        warningData.put("message_type", Status.Warning.toString());
        // The exception text is kept only for the error banner; the SSL branch overwrites it with
        // a fixed question.
        warningData.put("suggestion", exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : exception.toString());
        warningData.put("button1_title", "Continue");
        warningData.put("button2_title", "Cancel");
        if (exception instanceof SSLException) {
            // clearProfile only adds the warning log entry; no profile is cleared in this method.
            if (clearProfile) {
                ApplicationManager.getInstance().addConnectionLog(Status.Warning, "MITM Detected");
                Log.w("VpnClient", "MITM Attack detected. Redoing the SSL Verification dialog");
            }

            // Example: after clearCertData has set serverCommonName to "", any non-empty
            // targetHost takes the name-mismatch text. targetHost must be non-null.
            if (!(targetHost.equals(getViaData().serverCommonName))) {
                warningData.put("description", "The identity of this server has not been verified. Server's certificate does not match the name.");
            } else {
                warningData.put("description", "An SSL error has occurred and a secure connection to the server cannot be made.");
            }

            warningData.put("suggestion", "Would you like to connect to the server anyway?");
            return warningData;
        }

        clearCertData();
        ApplicationManager.getInstance().showMessage(Status.Error, getString(R.string.download_error), warningData);
        ApplicationManager.getInstance().addConnectionLog(Status.Error, ("Download Error -") + exception.getLocalizedMessage());
        return null;
    }

    /**
     * Runs in two passes. With false, consent is prepared through the navigator, or the method
     * re-enters with true when none is attached. With true, the VPN must be disconnected and an
     * auth profile chosen. Then the route is chosen: the service's own INIT_AND_CONNECT_VPN
     * without a navigator, otherwise the certificate flow, a credential prompt, or a plain
     * connect.
     */
    public void startVPNConnection(boolean triggeredBySystem) {

        Log.i("VpnClient", "User Event: Start VPN connection");
        AccessibilityUtils.sendAccessibilityAnnouncement("Starting VPN Connection...", getContext());
        addConnectionLog(Status.None, "Starting VPN Connection...");

        // This runs on every call, so the re-entry with true repeats the config load together with
        // the log entry and announcement above.
        if (getViaData().proxyConfigured && ConfigStorage.existsConfigFile(getContext())) {
            Log.i("VpnClient", "Loading config file...");
            ViaConfig prevProfile = null;
            try {
                prevProfile = ConfigStorage.readConfig(getContext());
            } catch (Exception e) {
                Log.e("VpnClient", "Error loading config file", e);
            }
            // When reading fails prevProfile stays null and is still passed to applyConfig.
            ViaHelper.applyConfig(prevProfile);
        }

        if (!triggeredBySystem) {
            if (getUINavigator() != null) {
                getUINavigator().prepareVPNService();
            } else {
                // no screen to ask for consent on (auto-connect on an untrusted network): go on as
                // after the consent, where the service is asked to connect
                startVPNConnection(true);
            }
        } else {

            // Example: a press while CONNECTING or SUSPENDED logs a bad-state error and sends
            // nothing.
            if (UIApplicationStateInfo.getVPNStatus() != VpnState.DISCONNECTED) {
                Log.i("VpnClient", "Unable to start VPN connection, bad VPN state " + UIApplicationStateInfo.getVPNStatus());
                addConnectionLog(Status.Error, "Unable to start VPN connection. Bad VPN state.");
                return;
            }

            // The picker comes before the navigator check. Without a navigator presentFragment
            // returns silently, so nothing beyond the log entries happens. On OK the chosen index
            // is saved and the second pass runs again.
            if (null == UIApplicationStateInfo.getIkeAuthProfile()) {
                ConfigMap data = new ConfigMap();
                data.put("IkeAuthProfiles", getViaData().viaConfig.authProfiles);
                onFragmentTransaction();
                presentFragment(getClassNameString(R.string.CLASS_NAME_IKE_AUTH_LIST_FRAGMENT), data, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ConfigMap outData) {
                        if (result == DialogResult.OK && null != outData) {
                            IkeSetting ikeAuthProfile = (IkeSetting) outData.get("ike_auth_profile");
                            getViaData().setIkeProfile(0, getViaData().viaConfig.authProfiles.indexOf(ikeAuthProfile));
                            new ViaPreferences(getContext()).setIkeAuthProfiles(getViaData().ikeProfileIndexes);
                            startVPNConnection(true);
                        } else {
                            handleClearAllVIAProfiles();
                        }
                    }
                });
                // the connect goes on from the picker's OK
                return;
            }

            if (getUINavigator() == null) {
                // no screen of this UI to ask on (auto-connect, or a reconnect under the classic
                // screens or none): the service prepares the VPN, connects with what the session
                // holds and asks for what it lacks, as it does at boot
                sendCommandToVPNService("com.cytalia.via.vpn.service.action.INIT_AND_CONNECT_VPN");
                return;
            }

            final ViaData viaData = getViaData();
            // Certificate auth: the store type is asked first, then the store password, or the
            // connect goes straight on. In both dialogs only OK is handled, and a cancel leaves
            // the state as it is without a reset.
            if (UIApplicationStateInfo.needCertificate()) {
                if (needCertStoreTypePrompt()) {
                    Log.i("VpnClient", " Showing cert store type selection from app manager");
                    ParamMap data = new ParamMap();
                    data.put("message_type", Status.None.toString());
                    data.put("description", "Select passord protected or unprotected");
                    data.put("suggestion", "Password needs to be provided for protected store");
                    onFragmentTransaction();
                    showDialog(DialogType.CertificateStoreType,
                            "Select certificate store type", data, new UICallback() {
                                @Override
                                public void onResult(DialogResult result, ConfigMap outData) {
                                    if (DialogResult.OK == result) {
                                        ProtectionLevel protectionLevel = (ProtectionLevel) outData.get("out_cert_store_protection_type");
                                        // The protection level's label is stored as the auth name;
                                        // only Protected also stores the entered password under
                                        // "KeyStorePassword".
                                        viaData.setIkeAuthName(protectionLevel.getLabel(), getContext());
                                        if (ProtectionLevel.Protected == protectionLevel) {
                                            viaData.setCredentials(outData.get("out_password").toString(), "KeyStorePassword", getContext());
                                        }
                                        startVPNConnectionWithCert();
                                    }
                                }
                            });
                } else if (needPasswordPrompt()) {
                    Log.i("VpnClient", " Showing cert store password prompt from app manager");
                    ParamMap data = new ParamMap();
                    data.put("message_type", Status.Warning.toString());
                    data.put("description", "Enter password to use protected cert store");
                    data.put("suggestion", "");
                    onFragmentTransaction();
                    showDialog(DialogType.Password,
                            "Password Required", data, new UICallback() {
                                @Override
                                public void onResult(DialogResult result, ConfigMap outData) {
                                    if (DialogResult.OK == result) {
                                        viaData.setCredentials(outData.get("out_password").toString(), "KeyStorePassword", getContext());
                                        startVPNConnectionWithCert();
                                    }
                                }
                            });
                } else {
                    startVPNConnectionWithCert();
                }
            } else if (viaData.viaConfig.vpnOptions.savePasswords == false && viaData.viaConfig.ikeSettings.authType == IkeAuthenticationType.EAP_MSCHAPv2) { // user/password

                // Reached when no certificate is needed, passwords are not saved and the auth type
                // is EAP-MSCHAPv2, so credentials are asked on each connect. OK stores them and
                // sends CONNECT_VPN, which may still show the logon banner. Cancel sends nothing.
                onFragmentTransaction();
                presentFragment(getClassNameString(R.string.CLASS_NAME_CREDENTIALS_FRAGMENT), null, new UICallback() {
                    @Override
                    public void onResult(DialogResult result, ConfigMap outData) {
                        if (DialogResult.OK == result) {
                            viaData.ikeUsername = outData.get("ike_user").toString();
                            viaData.ikePassword = outData.get("ike_pwd").toString();
                            sendCommandToVPNService("com.cytalia.via.vpn.service.action.CONNECT_VPN");
                        }
                    }
                });
            } else {
                // All remaining cases connect with the credentials already held, still subject to
                // the logon banner.
                sendCommandToVPNService("com.cytalia.via.vpn.service.action.CONNECT_VPN");
            }
        }
    }

    /**
     * Returns true when the timer was stopped or none existed. Returns false if cancel or purge
     * threw, in which case the reference is kept. cancel ends the timer thread's future ticks, and
     * purge drops the cancelled task.
     */
    public boolean stopUIUpdateTimer() {
        synchronized (this) {
            Log.i("VpnClient", "Stop ui update timer");
            if (mUIUpdateTimer != null) {

                boolean success = true;
                Log.i("VpnClient", "Stopped ui update timer successfully");
                try {
                    mUIUpdateTimer.cancel();
                    mUIUpdateTimer.purge();
                    mUIUpdateTimer = null;
                } catch (Exception e) {
                    Log.e("VpnClient", "Failed to stop ui update timer. Exception caught - " + e.getMessage());
                    e.printStackTrace();
                    success = false;
                }

                return success;

            } else {
                Log.e("VpnClient", "Can't stop ui update timer. Timer not scheduled yet");
            }
            return true;
        }
    }

    /**
     * Only CONNECTING, CONNECTED and SUSPENDED can be stopped; any other state logs an error and
     * sends nothing. DISCONNECT_VPN goes through the String overload but is not CONNECT_VPN, so no
     * banner is shown.
     */
    public void stopVPNConnection(boolean triggeredInApp) {

        Log.i("VpnClient", "User Event: Stop VPN connection");
        addConnectionLog(Status.None, "Stopping VPN Connection...");

        if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTING &&
                UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED &&
                UIApplicationStateInfo.getVPNStatus() != VpnState.SUSPENDED) {
            Log.i("VpnClient", "Unabe to stop VPN connection, bad VPN state " + UIApplicationStateInfo.getVPNStatus());
            addConnectionLog(Status.Error, "Unable to stop VPN connection. Bad VPN state");
            return;
        }

        if (triggeredInApp) {
            // Set only for stops started inside the app; the flag is written before the disconnect
            // command goes out.
            getViaData().loggedIn = true;
        }
        sendCommandToVPNService("com.cytalia.via.vpn.service.action.DISCONNECT_VPN");
    }

    /**
     * Refreshes on the main thread. Off it, the refresh is posted and the navigator is read again
     * at run time in case it was detached in between.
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
     * Like the animated overload, this needs an attached navigator.
     */
    public void removeTopFragment() {
        Log.d("VpnClient", "Event: Remove top fragment with default animation");
        getUINavigator().removeTopFragment();
    }

    private ApplicationManager() {
        Log.i("VpnClient", "ApplicationManager instantiated");
    }

    /**
     * Starts whatever Intent is given. Callers set its class to ViaVpnService, and the logon
     * banner check of the String overload is skipped.
     */
    private void sendCommandToVPNService(Intent intent) {
        Log.i("VpnClient", "Sending command to VPN service using supplied Intent ");
        getContext().startService(intent);
    }

    /**
     * Logo download that remembers its address so it can be retried after the user accepts a
     * server certificate.
     */
    class OEMLogoDownloadTask extends LogoDownloadTask {

        private String ipAddress;

        protected OEMLogoDownloadTask(Context context, String ipAddress) {
            super(context);
            this.ipAddress = ipAddress;
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            // The target host is always the login server, even when this download used a
            // controller's internal IP.
            ParamMap warningData = showUnsecureWarningBanner(e, true, getViaData().loginServer);
            if (warningData != null) {
                onFragmentTransaction();
                ApplicationManager.getInstance().showDialog(DialogType.Message,
                        "Server certificate error",
                        warningData, new UICallback() {
                            @Override
                            public void onResult(DialogResult result, ConfigMap outData) {
                                if (result == DialogResult.OK) {
                                    // The current pendingThumbprint joins the accepted set before
                                    // the same address is retried. Cancelling clears all profiles
                                    // and certificate data and cancels this task.
                                    getViaData().acceptedThumbprints.add(getViaData().pendingThumbprint);
                                    downloadOEMLogo(ipAddress);
                                } else {
                                    handleClearAllVIAProfiles();
                                    clearCertData();
                                    onCancelled();
                                }
                            }
                        });
            } else {
                // For non-SSL errors the banner has already been shown by
                // showUnsecureWarningBanner; profiles are cleared only when not connected.
                if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) {
                    clearCertData();
                    handleClearAllVIAProfiles();
                }
            }
        }

        @Override
        protected void onResult(Void res) {
            super.onResult(res);
            ViaData data = ApplicationManager.this.getViaData();
            data.loadOemLogo(this.getContext());
            ApplicationManager.this.updateUI();

            if (UIApplicationStateInfo.getVPNStatus() != VpnState.CONNECTED) {
                ApplicationManager.this.clearCertData();
            }
        }
    }


    /**
     * Hooks the end of ViaAppInitializer: its own onPostExecute runs first, then
     * onApplicationInitialization.
     */
    class ApplicationInitializationTask extends ViaAppInitializer {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onApplicationInitialization();
        }
    }
}
