/*
 * Keeps the VPN client's mutable state in public fields that other code reads and writes directly.
 * loadFromPreferences fills login, IKE and certificate-store values from ViaPreferences. The
 * select and set methods keep per-controller lists of IKE profile indexes and certificate aliases,
 * and some of them also store those choices. getProfileIndex picks the IKE auth profile to use,
 * and isReadyToConnect depends on it. reset and resetConnectionState clear session values.
 * setViaConfig must run before the methods that read controller or auth profile counts.
 */
package com.cytalia.via;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import com.cytalia.via.config.ConnectionConfig;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.vpn.VpnState;

import app.vpn.core.ViaKeyStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds VIA state data.
 */
public final class ViaData {
    public boolean bsecActive = false;
    public boolean autoReconnect = true;
    public boolean useProxy = false;
    public boolean allowSplitTunnel = false;
    public boolean verifyCertificate = true;
    public NetworkCategory networkCategory = NetworkCategory.UNKNOWN;
    public boolean connecting = false;
    /** Number of retries that have been attempted */
    public int retryCount = 0;
    public boolean loggedIn = false;
    public int controllerCount = 0;
    public boolean enabled = true;
    public boolean hasIkeProfiles = false;
    public boolean hasCertificate = false;
    public String loginServer;
    public String loginUsername;
    public String loginPassword;
    public String loginAuthProfile;
    public String ikeUsername;
    public String certStoreType;
    public String ikePassword;
    /**
     * Raw list that reset clears; its element type is not checked.
     */
    public ArrayList failedControllers = new ArrayList();

    /**
     * Supplies controllerCount, authProfileCount and authProfiles to profile resolution and to the
     * per-route list builders; reset sets it to null, so those calls need setViaConfig first.
     */
    public ViaConfig viaConfig;

    /**
     * Route index of the chosen controller; selectServer sets it and it is loaded from the stored
     * controller value. isReadyToConnect and selectAuthProfile use it as the route.
     */
    public int selectedProfile = 0;

    public int packetsIn = 0;
    public int packetsOut = 0;
    /**
     * One IKE auth profile index per controller, indexed by route; null until loaded or lazily
     * built by setIkeProfile.
     */
    public List ikeProfileIndexes;
    /**
     * One certificate alias per controller, indexed by route; null until loaded or lazily built
     * with empty strings.
     */
    public List ikeCertificateAliases;
    public String bsecClientCertificate;
    public String userId;
    public EditText usernameField;
    public EditText passwordField;
    /**
     * Compared exactly by matchesPassword.
     */
    public String certStorePassword;

    public String connectionId;
    /**
     * resetConnectionState puts this back to -1.
     */
    public long startTime = -1;

    public String assignedIp = "";
    public String lastLogonTime = "";
    public VpnState vpnState = VpnState.DISCONNECTED;
    public boolean tunnelUp = false;
    public String routeInfo = "";
    public boolean dnsConfigured = false;
    public boolean proxyConfigured = false;
    public String localIpAddress = "";
    public boolean profilesChanged = false;
    public boolean autoLogin = false;
    public String presetInterfaceIp = "";
    public String presetUsername = "";
    public String presetPassword = "";
    public String presetCertAlias = "";
    /** IKE auth profile name supplied by the management app, or null. */
    public String presetIkeAuthProfile = null;

    public Bitmap oemLogo;
    public String knoxProfileName = "";
    public boolean showLogo = true;
    public boolean pinRequired = false;
    public boolean rememberLogin = false;
    public boolean offlineMode = false;
    public ArrayList connectionLogs = new ArrayList();
    public LoggingLevel loggingLevel;
    public String viaVpnPluginVersion;

    public CookieManager cookieManager = null;
    public SSLSocketFactory sslSocketFactory = null;
    public String certAuthPort = null;
    public String serverCommonName = "";
    public Boolean pinned = Boolean.valueOf(false);
    public String allowedHost = "";
    public ConnectionConfig config;
    public String pendingThumbprint = "";
    /**
     * loadFromPreferences empties this list instead of loading it.
     */
    public List acceptedThumbprints = new ArrayList();

    // VPN service session state
    public boolean xauthPending = false;
    public boolean maxSessionsReached = false;
    public boolean sessionTimedOut = false;
    public boolean manualDisconnect = false;
    public boolean reconnectOnNetworkUp = false;
    public boolean udpDropDetectionActive = false;
    public int udpDropCount = 0;
    public boolean configUpdateInProgress = false;
    public boolean forceInitMocana = false;
    /** Local address of the interface that reaches the controller. */
    public String interfaceIP = "";
    public String pluginLocalIP = "";
    // connect options from the management API
    public boolean broadcastVpnState = false;
    public boolean routingEnabled = true;
    public boolean disconnectInTrustedNetwork = false;

    /**
     * Returns the index of the first auth profile whose toString equals presetIkeAuthProfile. An
     * empty name or no match gives 0. Callers must first check that the name is non-null. Example:
     * with preset "b" and profiles [a, b] it returns 1, and with preset "c" it returns 0.
     */
    private int resolveIkeProfile() {
        if (this.presetIkeAuthProfile.isEmpty()) {
            Log.i("ArubaVia", "MDM has not supplied ike auth profile, using first ike auth profile");
            return 0;
        } else {
            // The scan is bounded by authProfileCount, not by the size of the list.
            for (int i = 0; i < this.viaConfig.authProfileCount; i++){
                if(this.presetIkeAuthProfile.equals(this.viaConfig.authProfiles.get(i).toString())){
                    Log.i("ArubaVia", "found match , using supplied ike auth profile");
                    return i;
                 }
             }
        }
        return 0;
    }


    /**
     * Reset to a freshly instantiated state.
     */
    public void reset() {
        // reset selected route variables here
        this.viaConfig = null;
        this.bsecActive = false;
        this.networkCategory = NetworkCategory.UNKNOWN;
        this.selectedProfile = 0;
        // Dropping the per-route lists makes the next setIkeProfile or setIkeCertificateAlias
        // rebuild them at the current controllerCount.
        this.ikeProfileIndexes = null;
        this.ikeCertificateAliases = null;
        this.bsecClientCertificate = null;
        // restores the backed-up values
        copyLoginCredentialsToIke();
        resetConnectionState();
        this.dnsConfigured = false;
        this.proxyConfigured = false;
        this.loggedIn = false;
        this.retryCount = 0;
        // Clearing this list lets controllers that failed earlier be tried again after a reset.
        this.failedControllers.clear();
    }

    /**
     * Overwrites the IKE credentials with the login ones, nulls included, so after clearSettings
     * and then reset both pairs are null.
     */
    public void copyLoginCredentialsToIke(){
        this.ikeUsername = this.loginUsername;
        this.ikePassword = this.loginPassword;
    }

   /**
    * Clears only the in-memory login fields; stored preferences and IKE credentials stay as they
    * are.
    */
   public void clearSettings() {
        this.loginServer = null;
        this.loginUsername = null;
        this.loginPassword = null;
        this.loginAuthProfile = null;
    }

    /**
     * Restores the per-connection fields to their declared defaults; credentials and profile
     * choices are left unchanged.
     */
    public void resetConnectionState() {
        this.connectionId = null;
        this.packetsIn = 0;
        this.packetsOut = 0;
        this.startTime = -1;
        this.assignedIp = "";
        this.vpnState = VpnState.DISCONNECTED;
        this.tunnelUp = false;
        this.localIpAddress = "";
    }

    /**
     * return the index set of the IKE profile to be used
     * @return
     */
    public int getProfileIndex(int route) {
       // a negative value means no profile is selected
        int rc;

        // The preset name wins first, then the stored per-route index, then a single configured
        // profile, and otherwise -1. Example: with no preset, no stored list and authProfileCount
        // 1 it returns 0; with a count of 3 it returns -1.
        if (this.presetIkeAuthProfile != null){
            Log.i("ArubaVia", "Get profile from name supplied by mgmt app");
            rc =  this.resolveIkeProfile(); // get the ike profile associated with the supplied name
        }
        else if (this.ikeProfileIndexes != null){
            // The stored element is unboxed to int, so the list must hold Integer values and route
            // must be within its size.
            rc = (int) this.ikeProfileIndexes.get(route);
        }
        else if (this.viaConfig.authProfileCount == 1) {
            rc = 0;
        }
        else{
            rc = -1;
        }
        return rc;
    }

    /**
     * get the IKE certificate that was selected by the user
     * @return
     */
    public String getIkeCertificateAlias(int route) {
        // Returns an empty string when there is no alias list or the lookup fails.
        String rc = "";
        if (this.ikeCertificateAliases != null)
        {
            try{
                // An out-of-range route or a non-String element is caught below, and the empty
                // default is kept.
                rc = (String)this.ikeCertificateAliases.get(route);
            }
            catch(Exception e){
                Log.e("ArubaVia", e.getMessage(), e);
            }

        }
        return rc;
    }

    /**
     * saves the user credential used for certificate store authentication
     * @param pwd
     * @param activity
     * @return
     */
    public int setCredentials(String pwd, String id, Context activity) {
        // Only the first id is kept: userId is set and stored just while it is null. The password
        // is updated in this object, in preferences and in ViaKeyStore on every call. Returns 1
        // each time.
        ViaPreferences mViaPreferences = new ViaPreferences(activity);
        // check if we already have a userid set if so only want to overwrite the credential
        if (userId == null){
           userId = id;
           mViaPreferences.setCertStoreCheckbox(id);
        }
        certStorePassword = pwd;
        mViaPreferences.setCertStorePassword(pwd);
        // pwd must be non-null, because toCharArray on null throws.
        ViaKeyStore.setPassword(pwd.toCharArray());
        return 1;
    }

    /**
     * save the user selected vpn profle name
     * @param pwd
     * @param activity
     * @return
     */
    public int setIkeAuthName(String pwd, Context activity) {
        // Stores pwd as certStoreType only while certStoreType is null; later calls change nothing
        // and still return 1.
        ViaPreferences mViaPreferences = new ViaPreferences(activity);
        if (certStoreType == null){
            certStoreType = pwd;
            mViaPreferences.setCertStoreType(pwd);
        }
        return 1;
    }

    /**
     * load any saved vpn information from settings
     * @param activity
     */
        public void loadFromPreferences(Context activity) {

        // Replaces the in-memory state with stored values. The thumbprint and host fields are
        // reset rather than loaded, so thumbprints accepted earlier are dropped.
        ViaPreferences mViaPreferences = new ViaPreferences(activity);
        loginServer = mViaPreferences.getLoginGateway();
        loginUsername = mViaPreferences.getLoginUsername();
        loginPassword = mViaPreferences.getLoginPassword();
        loginAuthProfile = mViaPreferences.getLoginAuthProfile();
        selectedProfile = mViaPreferences.getController();
        ikeUsername = mViaPreferences.getIkeUsername();
        ikePassword = mViaPreferences.getIkePassword();
        ikeProfileIndexes = mViaPreferences.getIkeAuthProfiles();
        ikeCertificateAliases = mViaPreferences.getIkeCertificates();
        bsecClientCertificate = mViaPreferences.getBsecClientCertificate();
        loggingLevel = mViaPreferences.getLoggingLevel();
        viaVpnPluginVersion = mViaPreferences.getViaVpnPluginVersion();
        certStorePassword =  mViaPreferences.getCertStorePassword();
        userId =  mViaPreferences.getCertStoreCheckbox();
        loadOemLogo(activity);
        certStoreType = mViaPreferences.getCertStoreType();
        pendingThumbprint = "";
        acceptedThumbprints.clear();
        serverCommonName = "";
        allowedHost = "";
    }

    public boolean isReadyToConnect() {
        // Readiness depends only on whether a non-negative profile resolves for the selected
        // controller. Example: with two auth profiles, no preset and no stored indexes it returns
        // false.
        int route = getProfileIndex(this.selectedProfile);
        if (route < 0) {
            Log.i("ArubaVia", "Not ready to connect, no ike auth profile was selected by the user");
            return false;
        }
        return true;
    }

    public void loadOemLogo(Context activity) {
        try {
            // Use try-with-resources to ensure the stream is closed automatically
            try (InputStream inputStream = activity.openFileInput("via_logo")) {
                // decodeStream returns null for data it cannot decode, which leaves oemLogo null.
                oemLogo = BitmapFactory.decodeStream(inputStream);
                if (oemLogo != null) {
                    Log.i("ArubaVia", "OEM logo loaded successfully");
                } else {
                    Log.w("ArubaVia", "OEM logo failed to decode from stream");
                }
            }
        } catch (FileNotFoundException e) {
            // On a missing file oemLogo is not assigned, so any earlier logo stays.
            Log.e("ArubaVia", "OEM logo file not found", e);
        } catch (IOException e) {
            Log.e("ArubaVia", "IOException while loading OEM logo", e);
        }
    }

    /**
     * Changes the value in memory only, while selectServer also stores it.
     */
    public void setSelectedProfile(int profile) {
        this.selectedProfile = profile;
    }

    /**
     * Selects the controller and stores the choice.
     */
    public void selectServer(int profile) {
        setSelectedProfile(profile);
        // Stored so that loadFromPreferences restores it through getController.
        new ViaPreferences(ViaApplication.getInstance()).setController(profile);
    }

    /**
     * Selects the IKE auth profile for the selected controller and stores the choice.
     */
    public void selectAuthProfile(int profile) {
        // Applies to the current controller, then stores the whole list.
        setIkeProfile(this.selectedProfile, profile);
        new ViaPreferences(ViaApplication.getInstance()).setIkeAuthProfiles(this.ikeProfileIndexes);
    }

    public void setIkeProfile(int route, int profile) {
        if (this.ikeProfileIndexes == null) {
            // Builds one zero per controller, so set works for any route below controllerCount and
            // throws for a route at or above it. Example: controllerCount 3 gives [0, 0, 0].
            this.ikeProfileIndexes = new ArrayList(Collections.nCopies(this.viaConfig.controllerCount, 0));
        }
        this.ikeProfileIndexes.set(route, profile);
    }

    /**
     * Writes profile into every route from 0 to controllerCount - 1 through setIkeProfile.
     */
    public void setIkeProfileForAll(int profile) {
        // set the ike profile for all the possible routes
       for (int i = 0; i < this.viaConfig.controllerCount; i++){
           setIkeProfile(i, profile);
       }
    }

    public void setIkeCertificateAlias(int route, String alias) {
        if (this.ikeCertificateAliases == null) {
            // Builds one empty alias per controller; a route outside that range throws.
            this.ikeCertificateAliases = new ArrayList(Collections.nCopies(this.viaConfig.controllerCount, ""));
        }
        this.ikeCertificateAliases.set(route, alias);
    }

    public void setIkeCertificateAliasForAll(String alias) {
        // Any exception, such as a null viaConfig or a loaded list shorter than controllerCount,
        // is logged and swallowed, so the aliases may be only partly set.
        try{
            if (this.ikeCertificateAliases == null) {
                this.ikeCertificateAliases = new ArrayList(Collections.nCopies(this.viaConfig.controllerCount, ""));
            }
            for (int i = 0; i < this.viaConfig.controllerCount; i++){
                this.ikeCertificateAliases.set(i,alias);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e("ArubaVia","setIkeCertificateAliasForAllControllers: exception" + e.getMessage());
        }
    }

    public void setConfig(ConnectionConfig  config) {
        this.config = config;
    }

    public void setViaConfig(ViaConfig config) {
        this.viaConfig = config;
        // Keeps a category from the previous configuration from carrying over.
        this.networkCategory = NetworkCategory.UNKNOWN; // reset the network category
    }
    /**
     * Uses a case-sensitive equals against certStorePassword. A null stored password gives false,
     * and a null argument throws.
     */
    public boolean matchesPassword(String password) {
            if (password.equals(certStorePassword)) {
               return true;
            }
       return false;
    }

}
