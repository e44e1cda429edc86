/*
 * Holds the mutable state for one connection: stored login and gateway values loaded by
 * loadFromPreferences, the per-gateway ike auth profile and certificate choices, and the progress
 * and error fields of the current attempt. reset clears a whole session and calls
 * reset_new_conn_args, which clears only the per-attempt fields. findProfileIndex picks the ike
 * auth profile from, in order, the name in ikeAuthName, the profileIndices list, or the only EAP
 * profile in authConfig. Several methods read authConfig, so setAuthConfig must have run before
 * them.
 */
package com.cyletra.via;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import app.dialog.model.StatusMessage;

import cert.PrivateKeyStore;

import com.cyletra.via.config.PpkProfile;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.vpn.VpnState;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public final class ConnectionState {

    public String backupHost;
    public List<Integer> profileIndices;
    public List<String> certificateAliases;
    public String authProfile;
    public PpkProfile ppkProfile;
    public String status;
    public LoggingLevel logLevel;
    public String vpnPluginVersion;
    public EditText userNameInput;
    public String password;
    public String keyAlias;
    public EditText passwordInput;
    public String certAlias;
    public ViaConfig authConfig;
    public String primaryServer;
    public Bitmap logoBitmap;
    public String primaryUser;
    public String domain;
    public String realm;
    public String activeHost;
    /**
     * A new state starts with reconnect and firstRun true and the other flags false; reset does
     * not touch reconnect, firstRun or the availability flags.
     */
    public boolean connecting = false, reconnect = true, reconnect_available = false, autoUpdateVpnAvl = false, firstRun = true;
    public NetworkCategory networkCategory = NetworkCategory.UNKNOWN;
    public boolean trusted = false;
    public int retryCount = 0;
    public boolean session_exists = false;
    public int serverIndex = 0;
    public boolean notificationsEnabled = true, userCancelled = false, passwordExpired = false;
    public ArrayList<Integer> attemptedServers = new ArrayList<>();
    public int profileIndex = 0;
    public int errorCode = 0;
    public int errorSubCode = 0;
    /**
     * -1 marks that no connect time has been recorded; reset_new_conn_args puts it back to -1.
     */
    public long connectTime = -1L;
    public String error = "";
    public String mdmProfileHint = "";
    public VpnState vpnState = VpnState.DISCONNECTED;
    public boolean tunnelEstablished = false;
    public String mdmProfileStr = "";
    public boolean inMdmMode = false, offline = false;
    public String assignedAddress = "";
    public boolean bsecTokenMode = false, mdmUserClickedVia = false;
    public String proxyHost = "", proxyPort = "", proxyUser = "", proxyPwd = "";
    public String ikeAuthName = null;  // No specific ike auth profile selected
    public String nativeUrl = "";
    public boolean validateCert = true;
    public boolean enableLogging = false;
    public boolean pkcsLoaded = false;
    public boolean locked = false;
    public ArrayList<StatusMessage> certificateList = new ArrayList<>();
    public CookieManager cookieHolder = null;
    public SSLSocketFactory ssFactory = null;
    public String trustedCertAlias = null;
    public String acfToken = "";
    public Boolean isACFSessionEstablished = Boolean.FALSE;
    public String acfSessionCookie = "";
    public String clientCertPath = "";
    public List<String> trustedHosts = new ArrayList<>();

    /**
     * Clears session data but keeps primaryServer, primaryUser, domain and realm. restoreHosts
     * runs here and copies primaryUser and domain, so those must still be set when this runs.
     */
    public void reset() {
        authConfig = null;
        connecting = false;
        networkCategory = NetworkCategory.UNKNOWN;
        profileIndex = 0;
        profileIndices = null;
        certificateAliases = null;
        authProfile = null;
        restoreHosts();
        reset_new_conn_args();
        inMdmMode = false;
        offline = false;
        session_exists = false;
        retryCount = 0;
        attemptedServers.clear();
    }

    // Active and backup hosts fall back to the stored login values
    public void restoreHosts() {
        activeHost = primaryUser;
        backupHost = domain;
    }

    public void clearStoredCaCredentials() {
        primaryServer = null;
        primaryUser = null;
        domain = null;
        realm = null;
    }

    /**
     * Clears only the status, error and tunnel fields of one attempt, so a retry can start fresh
     * while the selected profile and hosts stay in place.
     */
    public void reset_new_conn_args() {
        status = null;
        errorCode = 0;
        errorSubCode = 0;
        connectTime = -1L;
        error = "";
        vpnState = VpnState.DISCONNECTED;
        tunnelEstablished = false;
        assignedAddress = "";
    }

    // Resolve the ike auth profile for a connection attempt
    public int findProfileIndex(int prof_index) {
        // Stays -1 when no source gives a profile, and isReadyToConnect treats that as not ready.
        // For example, with no ikeAuthName, no profileIndices and authConfig.eapCount of 2, the
        // result is -1.
        int new_prof_idx = -1;
        if (ikeAuthName != null) {
            Log.i("ArubaVia", "Get profile from name supplied by mgmt app");
            new_prof_idx = getProfileFromIkeAuthName();
        } else if (profileIndices!= null) {
            // Throws when prof_index is outside the list, because get is not guarded here.
            new_prof_idx = profileIndices.get(prof_index);
        } else {
            // Needs authConfig to be set; with no name and no index list, only a config with
            // exactly one EAP profile gives a usable index.
            if (authConfig.eapCount == 1 ) {
                new_prof_idx = 0;
            }
        }
        return new_prof_idx;
    }

    private int getProfileFromIkeAuthName() {
        // An empty name means the name was supplied but left blank, which differs from null, where
        // findProfileIndex skips this method.
        if (ikeAuthName.isEmpty()) {
            Log.i("ArubaVia", "MDM has not supplied ike auth profile, using first ike auth profile");
            return 0;
        }
        int size = authConfig.eapCount;
        for (int i = 0; i < size; i++) {
            final String tmp_prof_name = authConfig.authTypes.get(i).toString();
            if (ikeAuthName.equals(tmp_prof_name)) {
                Log.i("ArubaVia", "found match , using supplied ike auth profile");
                return i;
            }
        }
        // A name that matches no profile also falls back to index 0, so this method never returns
        // -1.
        return 0;
    }

    public String getCertificateAlias(int task_index) {
        String alias = "";
        if (certificateAliases != null) {
            try {
                // An index out of range is caught and logged, so callers get "" both for a missing
                // list and for a bad index.
                alias = certificateAliases.get(task_index);
            } catch (Exception e) {
                Log.e("ArubaVia", e.getMessage(), e);
            }
        }
        return alias;
    }

    public int storePassword(String pwd, String arg, Context context) {
        ViaPreferences vpnStorage = new ViaPreferences(context);
        // Only the first call while keyAlias is null records the alias and persists it. Later
        // calls keep the alias but still replace the password.
        if (keyAlias == null) {
            keyAlias = arg;
            vpnStorage.setCertStoreCheckbox(arg);
        }

        password = pwd;
        // The password also goes into the shared PrivateKeyStore, not only this object.
        PrivateKeyStore.setPassword(pwd.toCharArray());
        // Always returns 1; there is no failure result.
        return 1;
    }

    public int storeServerName(String str_servername, Context context) {
        ViaPreferences vpnStorage = new ViaPreferences(context);
        // As with keyAlias, certAlias is set and persisted only once while it is null.
        if (certAlias == null) {
            certAlias = str_servername;
            vpnStorage.setCertStoreType(certAlias);
        }
        return 1;
    }

    public void loadFromPreferences(Context context) {
        ViaPreferences vpnStorage = new ViaPreferences(context);
        primaryServer = vpnStorage.getLoginGateway();
        primaryUser = vpnStorage.getLoginUsername();
        domain = vpnStorage.getLoginPassword();
        realm = vpnStorage.getLoginAuthProfile();
        profileIndex = vpnStorage.getController();
        activeHost = vpnStorage.getIkeUsername();
        backupHost = vpnStorage.getIkePassword();
        profileIndices = vpnStorage.getIkeAuthProfiles();
        certificateAliases = vpnStorage.getIkeCertificates();
        authProfile = vpnStorage.getBsecClientCertificate();
        logLevel = vpnStorage.getLoggingLevel();
        vpnPluginVersion = vpnStorage.getViaVpnPluginVersion();
        password = vpnStorage.getCertStorePassword();
        keyAlias = vpnStorage.getCertStoreCheckbox();
        loadLogo(context);
        certAlias = vpnStorage.getCertStoreType();
        // The client certificate path, trusted hosts and ACF token and cookie are cleared after
        // loading, so they never carry over from an earlier session.
        clientCertPath = "";
        trustedHosts.clear();
        acfToken = "";
        acfSessionCookie = "";

    }

    /**
     * Returns true when an ike auth profile can be determined for the connection.
     */
    public boolean isReadyToConnect() {

        // Checks profileIndex, the selected gateway, against the profile sources in
        // findProfileIndex.
        final int profile_index = findProfileIndex(profileIndex);
        if (profile_index < 0) {
            Log.i("ArubaVia", "Not ready to connect, no ike auth profile was selected by the user");
            return false;
        }
        return true;

    }

    public void setProfileIndexAt(int index, int value) {
        if (profileIndices == null)
            profileIndices = new ArrayList<Integer>(Collections.nCopies(authConfig.count, 0));
        profileIndices.set(index, value);
    }

    public void setProfileIndexForAll(int value) {
        // Loops over authConfig.count, so an existing list shorter than that count throws here.
        for (int i = 0; i < authConfig.count; i++)
            setProfileIndexAt(i, value);
    }

    public void setCertificateAlias(int index, String name) {
        if (certificateAliases == null) {
            // Creates the alias list on first use, with one empty string per gateway.
            certificateAliases = new ArrayList<String>(Collections.nCopies(authConfig.count, ""));
        }
        certificateAliases.set(index, name);
    }

    public void setCertificateAliasForAll(String name) {
        try {
            if (certificateAliases == null) {
                certificateAliases = new ArrayList<String>(Collections.nCopies(authConfig.count, ""));
            }
            for (int i = 0; i < authConfig.count; i++) {
                certificateAliases.set(i, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ArubaVia", "setIkeCertificateAliasForAllControllers: exception" + e.getMessage());
        }
    }

    public void setAuthConfig(ViaConfig auth_config) {
        authConfig = auth_config;
        // A new config makes the earlier network category unknown again.
        networkCategory = NetworkCategory.UNKNOWN;
    }

    public void setProfileIndex(int profileIndex) {
        this.profileIndex = profileIndex;
    }

    public void setPpkProfile(PpkProfile profile) {
        ppkProfile = profile;
    }

    public boolean matchesPassword(String pwd) {
        // Throws if pwd is null; a null stored password gives false.
        if (pwd.equals(password)) {
            return true;
        }
        return false;
    }

    public void loadLogo(Context context) {
        // A missing via_logo file leaves logoBitmap as it was. A file that cannot be decoded sets
        // it to null, because decodeStream returns null.
        try (FileInputStream in = context.openFileInput("via_logo")) {
            logoBitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
    }

}
