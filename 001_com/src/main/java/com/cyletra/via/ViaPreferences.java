/*
 * Stores the VPN client's settings, credentials, cookies and profile choices in one private
 * SharedPreferences file and exposes them as typed getters and setters. Passwords are encrypted
 * through ViaCrypto on write and decrypted on read. Lists are kept as one ";"-joined string, and
 * cookies sit under keys with a "cookie_" prefix. Every write goes through an editor that is
 * committed with apply(). Most string setters remove the key when given null, and the IKE getters
 * fall back to the login values when their own keys are absent.
 */
package com.cyletra.via;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ViaPreferences {
    /**
     * The single backing store; every method below reads it or edits it through a fresh editor.
     */
    private final SharedPreferences preferences;

    /**
     * The key names used by the file. The methods below write the same key text out as literals,
     * so renaming a key means changing both places.
     */
    private static final class PreferencesStrings {
        public static final String COOKIE_NAME_STORE = "cookie_names";        
        public static final String COOKIE_NAME_PREFIX = "cookie_";
        public static final String VIA_VPN_PLUGIN_VERSION = "via_vpn_plugin_version";
        public static final String PREF_VER = "preferences_ver";
        public static final String LOGGING_LEVEL = "logging_level";
        public static final String CERT_STORE_TYPE = "cert_store_type";
        public static final String CERT_STORE_PASSWORD = "cert_store_password";
        public static final String PWD_SCHEME = "pwd_scheme";
        public static final String CERT_STORE_CHECKBOX = "cert_store_checkbox";

        public static final String CONTROLLER = "controller";
        public static final String LOGIN_AUTH_PROFILE = "loggin_auth_profile";
        public static final String LOGIN_GATEWAY = "loggin_gateway";
        public static final String LOGIN_USERNAME = "loggin_username";
        public static final String LOGIN_PASSWORD = "loggin_password";
        public static final String IKE_USERNAME = "ike_username";
        public static final String IKE_PASSWORD = "ike_password";
        public static final String IKE_AUTH_PROFILES = "ike_auth_profiles";
        public static final String IKE_CERTIFICATES = "ike_certificates";
        public static final String LOGON_BANNER_ACCEPTANCE_TIME = "logon_banner_acceptance_time";
        public static final String BSEC_CLIENT_CERTIFICATE = "bsec_client_certificate";
        public static final String BSEC_SELECTED_SSID = "bsec_selected_ssid";
        public static final String CONNECT_AFTER_BOOT = "start_after_boot";
    }

    /**
     * Returns null when the key is absent, otherwise the stored text split on ";". For example,
     * "a;b" gives [a, b]. Arrays.asList makes a fixed-size list, so callers cannot add to it or
     * remove from it.
     */
    private List<String> readList(String uid) {
        List<String> list = null;
        String sList = preferences.getString(uid, null);
        if (sList != null) {
            list = Arrays.asList(TextUtils.split(sList, ";"));
        }
        return list;
    }
    
    /**
     * Joins each element's toString() with ";", so [3, 7] is stored as "3;7". Elements must not
     * contain ";" or they come back as extra items. A null or empty iterable removes the key, so
     * readList later returns null rather than an empty list.
     */
    private void writeList(String uid, Iterable<?> iterable) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (iterable != null && iterable.iterator().hasNext()) {
            preferencesEditor.putString(uid, TextUtils.join(";", iterable));
        } else {
            preferencesEditor.remove(uid);
        }
        preferencesEditor.apply();
    }

    /**
     * Null passes through. If decryption throws, the error is logged and the stored text is
     * returned unchanged instead of null.
     */
    private static String decrypt(String pwd) {
        String string = pwd;
        if (string != null) {
            try {
                string = ViaCrypto.decryptWithMasterPassword(string);
            } catch (Exception exception) {
                Log.e("ArubaVia", "Decryption error", exception);
            }
        }
        return string;
    }

    /**
     * On failure null is returned, so nothing is stored for that key. Null passes through without
     * error.
     */
    private static String encrypt(String pwd) {
        String string = pwd;
        if (string != null) {
            try {
                string = ViaCrypto.encryptWithMasterPassword(string);
            } catch (Exception exception) {
                Log.e("ArubaVia", "Encryption error", exception);
                string = null;
            }
        }
        return string;
    }
    
    /**
     * Parses each piece of readList with Integer.valueOf, so "2;5" becomes [2, 5]. A piece that is
     * not a number throws NumberFormatException. Unlike readList, the result is a new, resizable
     * ArrayList, and it is null when the key is absent.
     */
    private List<Integer> readIntList(String uid) {
        List<String> stringList = readList(uid);
        List<Integer> integerList = null;
        if (stringList != null) {
            integerList = new ArrayList<Integer>();
            Iterator<String> stringListIter = stringList.iterator();
            while (stringListIter.hasNext()) {
                integerList.add(Integer.valueOf(stringListIter.next()));
            }
        }
        return integerList;
    }

    public ViaPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        this.preferences = context.getSharedPreferences("com.cyletra.via.preferences", 0);
    }

    /**
     * True if either password key holds any value.
     */
    public boolean hasStoredPassword() {
        return !(this.preferences.getString("loggin_password", null) == null && this.preferences.getString("cert_store_password", null) == null);
    }

    /**
     * Collects the removals in one editor while walking a snapshot of the keys, then applies them
     * together. The "cookie_names" key also starts with the prefix, so it is removed by the loop
     * as well as by the explicit call.
     */
    public void clearCookies() {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        Iterator<String> prefIter = this.preferences.getAll().keySet().iterator();
        while (prefIter.hasNext()) {
            String key = prefIter.next();
            if (key.startsWith("cookie_")) {
                preferencesEditor.remove(key);
            }
        }
        preferencesEditor.remove("cookie_names");
        preferencesEditor.apply();
    }

    /**
     * Removes only the value. The set stored under "cookie_names" is left as it was.
     */
    public void removeCookie(String name) {
        this.preferences.edit().remove("cookie_" + name).apply();
    }

    public void setBsecClientCertificate(String alias) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (alias != null) {
            preferencesEditor.putString("bsec_client_certificate", alias);
        } else {
            preferencesEditor.remove("bsec_client_certificate");
        }
        preferencesEditor.apply();
    }
    
    public void setBsecSelectedSsid(String name) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (name != null) {
            preferencesEditor.putString("bsec_selected_ssid", name);
        } else {
            preferencesEditor.remove("bsec_selected_ssid");
        }
        preferencesEditor.apply();
    }

    public void setCertStoreCheckbox(String checkbox) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (checkbox != null) {
            preferencesEditor.putString("cert_store_checkbox", checkbox);
        } else {
            preferencesEditor.remove("cert_store_checkbox");
        }
        preferencesEditor.apply();
    }

    /**
     * The value is encrypted first. If encryption fails, encrypt returns null, and putString with
     * null acts as a removal of the key.
     */
    public void setCertStorePassword(String pwd) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (pwd != null) {
            preferencesEditor.putString("cert_store_password", encrypt(pwd));
        } else {
            preferencesEditor.remove("cert_store_password");
        }
        preferencesEditor.apply();
    }

    public void setCertStoreType(String alias) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (alias != null) {
            preferencesEditor.putString("cert_store_type", alias);
        } else {
            preferencesEditor.remove("cert_store_type");
        }
        preferencesEditor.apply();
    }



    /**
     * Stored as an int; getStartAfterBoot returns 0 when nothing has been stored.
     */
    public void setStartAfterBoot(int startAfterBoot) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putInt("start_after_boot", startAfterBoot);
        preferencesEditor.apply();
    }

    /**
     * Passing a null value removes the key. This does not add the name to the cookie-name set.
     */
    public void setCookie(String name, String value) {
        this.preferences.edit().putString("cookie_" + name, value).apply();
    }

    public void setController(int controller) {
        this.preferences.edit().putInt("controller", controller).apply();
    }

    /**
     * A null username is passed to putString, which removes "ike_username". getIkeUsername then
     * falls back to the login username.
     */
    public void setIkeCredentials(String username, String password) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putString("ike_username", username);
        if (password != null) {
            preferencesEditor.putString("ike_password", encrypt(password));
        } else {
            preferencesEditor.remove("ike_password");
        }
        preferencesEditor.apply();
    }
    
    /**
     * Stores the enum constant's name, which getLoggingLevel parses back.
     */
    public void setLoggingLevel(LoggingLevel level) {
        this.preferences.edit().putString("logging_level", level.name()).apply();
    }
    
    /**
     * All four values are written in one apply. A null gateway or username removes its key just
     * like the password and auth profile branches do.
     */
    public void setLoginCredentials(String gateway, String username, String password, String authProfile) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putString("loggin_gateway", gateway);
        preferencesEditor.putString("loggin_username", username);
        if (password != null) {
            preferencesEditor.putString("loggin_password", encrypt(password));
        } else {
            preferencesEditor.remove("loggin_password");
        }
        if (authProfile != null) {
            preferencesEditor.putString("loggin_auth_profile", authProfile);
        } else {
            preferencesEditor.remove("loggin_auth_profile");
        }
        preferencesEditor.apply();
    }

    public void setLoginPassword(String password) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (password != null) {
            preferencesEditor.putString("loggin_password", encrypt(password));
        } else {
            preferencesEditor.remove("loggin_password");
        }
        preferencesEditor.apply();
    }

    /**
     * getLogonBannerAcceptanceTime returns 0 when this key is absent.
     */
    public void setLogonBannerAcceptanceTime(long acceptanceTime) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putLong("logon_banner_acceptance_time", acceptanceTime);
        preferencesEditor.apply();
    }

    public void setPreferencesVer(String prefver) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        if (prefver != null) {
            preferencesEditor.putString("preferences_ver", prefver);
        } else {
            preferencesEditor.remove("preferences_ver");
        }
        preferencesEditor.apply();
    }

    public void clearIkeCertificates() {
        this.preferences.edit().remove("ike_certificates").apply();
    }

    /**
     * Takes the PasswordScheme values: 0 for SCHEME_KEY and 1 for SCHEME_DEVID_KEY. The getter
     * defaults to 0.
     */
    public void setPwdScheme(int pwdscheme) {
        SharedPreferences.Editor preferencesEditor = this.preferences.edit();
        preferencesEditor.putInt("pwd_scheme", pwdscheme);
        preferencesEditor.apply();
    }

    /**
     * Removes the controller, IKE credentials, IKE lists and bsec entries in one apply. Login
     * credentials, cookies and cert-store settings are kept.
     */
    public void clearProfileSettings() {
        this.preferences.edit().remove("controller").remove("ike_username").remove("ike_password").remove("ike_auth_profiles").
                remove("ike_certificates").remove("bsec_client_certificate").remove("bsec_selected_ssid").apply();
    }

    public void clearIkeCredentials() {
        this.preferences.edit().remove("ike_username").remove("ike_password").apply();
    }

    public void clearLoginCredentials() {
        this.preferences.edit().remove("loggin_gateway").remove("loggin_username").remove("loggin_password").remove("loggin_auth_profile").apply();
    }

    public void clearLogonBannerAcceptanceTime() {
        this.preferences.edit().remove("logon_banner_acceptance_time").apply();
    }

    /**
     * Copying into a HashSet drops duplicate names and loses their order. The result is null when
     * the key is absent.
     */
    public Set<String> getCookieNames() {
        List<String> list = readList("cookie_names");
        return list != null ? new HashSet<String>(list) : null;
    }

    /**
     * The fallback depends only on whether the key exists. A stored IKE password is always
     * decrypted and returned, and the login password is used only when "ike_password" is absent.
     */
    public String getIkePassword() {
        if (this.preferences.contains("ike_password")) {
            return decrypt(this.preferences.getString("ike_password", null));
        }
        return getLoginPassword();
    }

    public String getIkeUsername() {
        if (this.preferences.contains("ike_username")) {
            return this.preferences.getString("ike_username", null);
        }
        return getLoginUsername();
    }
    
    public long getLogonBannerAcceptanceTime() {
        return this.preferences.getLong("logon_banner_acceptance_time", 0);
    }

    public String getPreferencesVer() {
        return this.preferences.getString("preferences_ver", null);
    }

    /**
     * The values accepted by setPwdScheme.
     */
    static class PasswordScheme {
        public static final int SCHEME_DEVID_KEY = 1;
        public static final int SCHEME_KEY = 0;
    }

    public int getPwdScheme() {
        return this.preferences.getInt("pwd_scheme", 0);
    }

    public String getViaVpnPluginVersion() {
        return this.preferences.getString("via_vpn_plugin_version", null);
    }

    public void setCookieNames(Set<String> names) {
        writeList("cookie_names", names);
    }

    public void setIkeAuthProfiles(List<Integer> authProfiles) {
        writeList("ike_auth_profiles", authProfiles);
    }

    public void setIkeCertificates(List<String> certAliases) {
        writeList("ike_certificates", certAliases);
    }

    public String getBsecClientCertificate() {
        return this.preferences.getString("bsec_client_certificate", null);
    }

    public String getBsecSelectedSsid() {
        return this.preferences.getString("bsec_selected_ssid", null);
    }

    public String getCertStoreCheckbox() {
        return this.preferences.getString("cert_store_checkbox", null);
    }

    /**
     * Returns null when nothing is stored, since decrypt passes null through.
     */
    public String getCertStorePassword() {
        return decrypt(this.preferences.getString("cert_store_password", null));
    }

    public String getCertStoreType() {
        return this.preferences.getString("cert_store_type", null);
    }

    public int getStartAfterBoot() {
        return this.preferences.getInt("start_after_boot", 0);
    }

    public String getCookie(String name) {
        return this.preferences.getString("cookie_" + name, null);
    }

    /**
     * Returns 0 when no controller has been stored.
     */
    public int getController() {
        return this.preferences.getInt("controller", 0);
    }

    public List<Integer> getIkeAuthProfiles() {
        return readIntList("ike_auth_profiles");
    }

    public List<String> getIkeCertificates() {
        return readList("ike_certificates");
    }

    public LoggingLevel getLoggingLevel() {
        // Returns DEBUG when nothing is stored. Enum.valueOf throws IllegalArgumentException if
        // the stored text is not the name of a LoggingLevel constant.
        return Enum.valueOf(LoggingLevel.class, this.preferences.getString("logging_level", LoggingLevel.DEBUG.name()));
    }

    public String getLoginAuthProfile() {
        return this.preferences.getString("loggin_auth_profile", null);
    }

    public String getLoginGateway() {
        return this.preferences.getString("loggin_gateway", null);
    }

    public String getLoginPassword() {
        return decrypt(this.preferences.getString("loggin_password", null));
    }

    public String getLoginUsername() {
        return this.preferences.getString("loggin_username", null);
    }
}
