/*
 * Stores the app's VPN settings in one private SharedPreferences file and reads them back. Login,
 * IKE and cert-store passwords are encrypted with the master password before they are written and
 * decrypted on read. Lists are kept as one semicolon-joined string. Cookies are kept as one key
 * per cookie plus a list of cookie names. The IKE username and password fall back to the login
 * ones when no IKE value is stored. Every write ends with apply(), which saves in the background,
 * so a read in the same process sees the new value at once.
 */
package com.cytalia.via;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ViaPreferences
{
    /**
     * Values for the "pwd_scheme" int; getPasswordScheme defaults to 0, which is SCHEME_KEY, when
     * nothing has been stored.
     */
    static class PasswordScheme
    {
        public static final int SCHEME_DEVID_KEY = 1;
        public static final int SCHEME_KEY = 0;
    }

    /**
     * Storage keys. Stored values are found only under these exact strings, so changing one leaves
     * data that was already written unreachable.
     */
    private static final class PreferencesStrings
    {
        public static final String BSEC_CLIENT_CERTIFICATE = "bsec_client_certificate";
        public static final String BSEC_SELECTED_SSID = "bsec_selected_ssid";
        public static final String CERT_STORE_CHECKBOX = "cert_store_checkbox";
        public static final String CERT_STORE_PASSWORD = "cert_store_password";
        public static final String CERT_STORE_TYPE = "cert_store_type";
        public static final String CONNECT_AFTER_BOOT = "start_after_boot";
        public static final String CONTROLLER = "controller";
        public static final String COOKIE_NAME_PREFIX = "cookie_";
        public static final String COOKIE_NAME_STORE = "cookie_names";
        public static final String IKE_AUTH_PROFILES = "ike_auth_profiles";
        public static final String IKE_CERTIFICATES = "ike_certificates";
        public static final String IKE_PASSWORD = "ike_password";
        public static final String IKE_USERNAME = "ike_username";
        public static final String LOGGING_LEVEL = "logging_level";
        public static final String LOGIN_AUTH_PROFILE = "loggin_auth_profile";
        public static final String LOGIN_GATEWAY = "loggin_gateway";
        public static final String LOGIN_PASSWORD = "loggin_password";
        public static final String LOGIN_USERNAME = "loggin_username";
        public static final String LOGON_BANNER_ACCEPTANCE_TIME = "logon_banner_acceptance_time";
        public static final String PREF_VER = "preferences_ver";
        public static final String PWD_SCHEME = "pwd_scheme";
        public static final String VIA_VPN_PLUGIN_VERSION = "via_vpn_plugin_version";
    }

    /**
     * The one backing store for every accessor; each setter opens its own editor on it.
     */
    private final SharedPreferences prefs;

    public ViaPreferences(Context context)
    {
        this.prefs = context.getSharedPreferences("com.cytalia.via.preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for null input. If decryption throws, the error is logged and the stored string
     * comes back unchanged instead of plain text.
     */
    private static String decrypt(String string)
    {
        if (string != null)
        {
            try
            {
                return CipherUtil.decryptWithMasterPassword(string);
            }
            catch (Exception error)
            {
                Log.e("ArubaVia", "Decryption error", error);
            }
        }
        return string;
    }

    /**
     * On failure null is returned, so the setters that call this then remove the key instead of
     * storing a value.
     */
    private static String encrypt(String value)
    {
        if (value != null)
        {
            try
            {
                return CipherUtil.encryptWithMasterPassword(value);
            }
            catch (Exception error)
            {
                Log.e("ArubaVia", "Encryption error", error);
                return null;
            }
        }
        return value;
    }

    /**
     * Turns the semicolon list into Integers, for example "12;3" becomes [12, 3]. A missing key
     * gives null, and an entry that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private List readIntList(String key)
    {
        List list = readStringList(key);
        if (list != null)
        {
            List list1 = new ArrayList();
            Iterator iterator = list.iterator();
            while (iterator.hasNext())
            {
                list1.add(Integer.valueOf((String) iterator.next()));
            }
            return list1;
        }
        return null;
    }

    /**
     * A missing key gives null rather than an empty list. The result comes from Arrays.asList, so
     * its size is fixed and callers can't add to it or remove from it. Elements must not contain
     * ';', or they split apart on the way back.
     */
    private List readStringList(String key)
    {
        String string = this.prefs.getString(key, null);
        if (string != null)
        {
            return Arrays.asList(TextUtils.split(string, ";"));
        }
        return null;
    }

    private void writeStringList(String key, Iterable list)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        // A null or empty list removes the key instead of storing "", so readStringList returns
        // null for it and never a list with a single empty element.
        if ((list == null) || (!list.iterator().hasNext()))
        {
            editor.remove(key);
        }
        else
        {
            // For example ["a", "b"] is stored as "a;b".
            editor.putString(key, TextUtils.join(";", list));
        }
        editor.apply();
    }

    public String getPreferencesVersion()
    {
        return this.prefs.getString("preferences_ver", null);
    }

    public int getPasswordScheme()
    {
        return this.prefs.getInt("pwd_scheme", 0); 
    }

    public String getViaVpnPluginVersion()
    {
        return this.prefs.getString("via_vpn_plugin_version", null);
    }

    /**
     * Looks only at whether the encrypted strings exist, without decrypting them, so a value that
     * later fails to decrypt still counts here.
     */
    public boolean hasStoredCredentials()
    {
        return (this.prefs.getString("loggin_password", null) != null) || (this.prefs.getString("cert_store_password", null) != null);
    }

    /**
     * All removals go through one editor and one apply(), so the cookies disappear together.
     */
    public void clearCookies()
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        Iterator iterator = this.prefs.getAll().keySet().iterator();
        while (iterator.hasNext())
        {
            String key = (String) iterator.next();
            // "cookie_names" also starts with this prefix, so the loop removes it as well as every
            // cookie value.
            if (key.startsWith("cookie_"))
            {
                editor.remove(key);
            }
        }
        editor.remove("cookie_names");
        editor.apply();
    }

    /**
     * Removes only the value. The name stays in "cookie_names" until setCookieNames is called
     * again.
     */
    public void removeCookie(String cookieName)
    {
        this.prefs.edit().remove("cookie_" + cookieName).apply();
    }

    public void setBsecClientCertificate(String clientCertificate)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (clientCertificate != null)
        {
            editor.putString("bsec_client_certificate", clientCertificate);
        }
        else
        {
            editor.remove("bsec_client_certificate");
        }
        editor.apply();
    }

    public void setBsecSelectedSsid(String selectedSsid)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (selectedSsid != null)
        {
            editor.putString("bsec_selected_ssid", selectedSsid);
        }
        else
        {
            editor.remove("bsec_selected_ssid");
        }
        editor.apply();
    }

    public void setCertStoreCheckbox(String certStoreChecked)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (certStoreChecked != null)
        {
            editor.putString("cert_store_checkbox", certStoreChecked);
        }
        else
        {
            editor.remove("cert_store_checkbox");
        }
        editor.apply();
    }

    /**
     * The value passed to putString is the output of encrypt, not the plain password.
     */
    public void setCertStorePassword(String certStorePassword)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (certStorePassword != null)
        {
            editor.putString("cert_store_password", encrypt(certStorePassword));
        }
        else
        {
            editor.remove("cert_store_password");
        }
        editor.apply();
    }

    public void setCertStoreType(String certStoreType)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (certStoreType != null)
        {
            editor.putString("cert_store_type", certStoreType);
        }
        else
        {
            editor.remove("cert_store_type");
        }
        editor.apply();
    }

    /**
     * The cookie value is stored as given, without encryption. Pair this with setCookieNames so
     * getCookieNames lists the new cookie.
     */
    public void setCookie(String name, String cookie)
    {
        prefs.edit().putString("cookie_" + name, cookie).apply();
    }

    /**
     * An empty or null set deletes the name list (see writeStringList).
     */
    public void setCookieNames(Set cookieNames)
    {
        writeStringList("cookie_names", cookieNames);
    }

    public void setController(int controller)
    {
        prefs.edit().putInt("controller", controller).apply();
    }

    /**
     * getIkeAuthProfiles reads these back as Integers, so each element's string form must parse as
     * an int.
     */
    public void setIkeAuthProfiles(List IkeAuthProfiles)
    {
        writeStringList("ike_auth_profiles", IkeAuthProfiles);
    }

    public void setIkeCertificates(List ikeCertificates)
    {
        writeStringList("ike_certificates", ikeCertificates);
    }

    /**
     * A null username is passed straight to putString, which SharedPreferences treats as a
     * removal. Then getIkeUsername falls back to the login username, in the same way a null
     * password falls back to the login password.
     */
    public void setIkeCredentials(String username, String password)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("ike_username", username);
        if (password != null)
        {
            editor.putString("ike_password", encrypt(password));
        }
        else
        {
            editor.remove("ike_password");
        }
        editor.apply();
    }

    /**
     * The enum's name() is stored, which getLoggingLevel turns back into the enum with
     * Enum.valueOf.
     */
    public void setLoggingLevel(LoggingLevel loggingLevel)
    {
        prefs.edit().putString("logging_level", loggingLevel.name()).apply();
    }

    /**
     * The gateway, username, password and profile are written in one editor, so they change
     * together. A null gateway or username removes that key.
     */
    public void setLoginSettings(String gateway, String username, String password, String authProfile)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString("loggin_gateway", gateway);
        editor.putString("loggin_username", username);
        if (password != null)
        {
            editor.putString("loggin_password", encrypt(password));
        }
        else
        {
            editor.remove("loggin_password");
        }
        if (authProfile != null)
        {
            editor.putString("loggin_auth_profile", authProfile);
        }
        else
        {
            editor.remove("loggin_auth_profile");
        }
        editor.apply();
    }

    /**
     * Changes only the login password. getIkePassword also returns this value whenever
     * "ike_password" is absent.
     */
    public void setLoginPassword(String password)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (password != null)
        {
            editor.putString("loggin_password", encrypt(password));
        }
        else
        {
            editor.remove("loggin_password");
        }
        editor.apply();
    }

    public void setLogonBannerAcceptanceTime(long logonBannerAcceptanceTime)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putLong("logon_banner_acceptance_time", logonBannerAcceptanceTime);
        editor.apply();
    }

    public void setPreferencesVersion(String preferencesVersion)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (preferencesVersion != null)
        {
            editor.putString("preferences_ver", preferencesVersion);
        }
        else
        {
            editor.remove("preferences_ver");
        }
        editor.apply();
    }

    public void setPasswordScheme(int pwdMasterScheme)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("pwd_scheme", pwdMasterScheme);
        editor.apply();
    }

    /**
     * Stored under "start_after_boot", the key that PreferencesStrings names CONNECT_AFTER_BOOT;
     * getStartAfterBoot returns 0 when it is unset.
     */
    public void setStartAfterBoot(int startAfterBoot)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt("start_after_boot", startAfterBoot);
        editor.apply();
    }

    public void clearIkeCertificates()
    {
      this.prefs.edit().remove("ike_certificates").apply();
    }

       /**
        * Removes the controller, the IKE and BSEC keys. Login settings and cert-store keys stay,
        * so afterwards getIkeUsername and getIkePassword return the login values.
        */
       public void clearIkeSettings()
    {
        prefs.edit().remove("controller").remove("ike_username").remove("ike_password").remove("ike_auth_profiles").remove("ike_certificates").remove("bsec_client_certificate").remove("bsec_selected_ssid").apply();
    }

    public void clearIkeCredentials()
    {
        prefs.edit().remove("ike_username").remove("ike_password").apply();
    }

    public void clearLoginSettings()
    {
        prefs.edit().remove("loggin_gateway").remove("loggin_username").remove("loggin_password").remove("loggin_auth_profile").apply();
    }

    public void clearLogonBannerAcceptanceTime()
    {
        prefs.edit().remove("logon_banner_acceptance_time").apply();
    }

    public String getBsecClientCertificate()
    {
        return this.prefs.getString("bsec_client_certificate", null);
    }

    public String getBsecSelectedSsid()
    {
        return this.prefs.getString("bsec_selected_ssid", null);
    }

    public String getCertStoreCheckbox()
    {
        return this.prefs.getString("cert_store_checkbox", null);
    }

    public String getCertStorePassword()
    {
        return decrypt(this.prefs.getString("cert_store_password", null));
    }

    public String getCertStoreType()
    {
        return this.prefs.getString("cert_store_type", null);
    }

    public String getCookie(String str)
    {
        return prefs.getString("cookie_" + str, null);
    }

    /**
     * Copies the stored list into a HashSet, so duplicate names collapse to one. Returns null when
     * no names are stored.
     */
    public Set getCookieNames()
    {
        Set set = null;
        List list = readStringList("cookie_names");
        if (list != null)
        {
            set = new HashSet(list);
        }
        return set;
    }

    public int getController()
    {
        return prefs.getInt("controller", 0);
    }

    public List getIkeAuthProfiles()
    {
        return readIntList("ike_auth_profiles");
    }

    public List getIkeCertificates()
    {
        return readStringList("ike_certificates");
    }

    /**
     * The test uses contains() rather than a null check, so that a removed IKE password falls back
     * to the login password. For example, after setIkeCredentials("u", null) this returns the
     * decrypted "loggin_password".
     */
    public String getIkePassword()
    {
        if (this.prefs.contains("ike_password"))
        {
            return decrypt(this.prefs.getString("ike_password", null));
        }
        return getLoginPassword();
    }

    public String getIkeUsername()
    {
        if (this.prefs.contains("ike_username"))
        {
            return this.prefs.getString("ike_username", null);
        }
        return getLoginUsername();
    }

    /**
     * Defaults to DEBUG when unset. A stored name that no constant has makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public LoggingLevel getLoggingLevel()
    {
        return Enum.valueOf(LoggingLevel.class, this.prefs.getString("logging_level", LoggingLevel.DEBUG.name()));
    }

    public String getLoginAuthProfile()
    {
        return this.prefs.getString("loggin_auth_profile", null);
    }

    public String getLoginGateway()
    {
        return this.prefs.getString("loggin_gateway", null);
    }

    public String getLoginPassword()
    {
        return decrypt(this.prefs.getString("loggin_password", null));
    }

    public String getLoginUsername()
    {
        return this.prefs.getString("loggin_username", null);
    }

    /**
     * 0 means no acceptance time is stored, either because it was never set or because it was
     * cleared.
     */
    public long getLogonBannerAcceptanceTime()
    {
        return this.prefs.getLong("logon_banner_acceptance_time", 0);
    }

    public int getStartAfterBoot()
    {
        return this.prefs.getInt("start_after_boot", 0);
    }
}
