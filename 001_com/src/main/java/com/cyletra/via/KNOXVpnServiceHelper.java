/*
 * Stores Knox VPN profiles as JSON text in app-private files named <profile>.kjson and copies
 * their vendor fields into the shared ViaData and ViaPreferences. Each file holds one
 * Java-serialized String. saveKNOXJSONProfile writes it, and getKNOXJSONProfile reads it back for
 * every parsing method here. A caller saves a profile first. setVPNConnectionParams,
 * needProfileDownload and setControllerLogonParams then parse its KNOX_VPN_PARAMETERS.vendor
 * object, and resetVPNConnectionParams clears the fields the first of these wrote. Errors are
 * caught and reported as null or false rather than thrown.
 */
package com.cyletra.via;

import android.content.Context;

import com.cyletra.via.config.ConfigStorage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KNOXVpnServiceHelper{

    private static final String LOG_PREFIX =  "VIA_KnoxVpnSrvc_helper";

    /**
     * Returns profile names without the suffix, in the order Context.fileList gives them, or an
     * empty list when no file ends in .kjson.
     */
    public static List<String> getAllKNOXJSONProfileNames(Context context)
    {
        List<String> profile_names = new ArrayList<String>();
        List<String> files_array = Arrays.asList(context.fileList());

        for (int i =0;i<files_array.size();i++){
            String file_name = files_array.get(i);
            if (file_name.endsWith(".kjson"))
            {
                // indexOf finds the first occurrence, so a file named a.kjson.kjson yields the
                // name a, not a.kjson.
                String tmp_file_name = file_name.substring(0, file_name.indexOf(".kjson"));
                profile_names.add(tmp_file_name);

                Log.i(LOG_PREFIX, "Found KNOX profile with name:" + file_name);
            }
        }

        return profile_names;
    }

    /**
     * Returns the stored JSON text, or null when the file is missing or cannot be read or
     * deserialized; errors are printed, not thrown.
     */
    public static String getKNOXJSONProfile(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "get KNOX Profile called");
        String ret = null;
        if (isKNOXJSONProfileExists(context,profile_name)) {
            try {
                FileInputStream fis = context.getApplicationContext().openFileInput(profile_name + ".kjson");
                try {
                    // The file must hold a serialized String in the form saveKNOXJSONProfile
                    // writes; plain JSON text written any other way fails here with a stream error
                    // and yields null.
                    ObjectInputStream is = new ObjectInputStream(fis);
                    ret = (String) is.readObject();
                    is.close();
                } finally {
                    // Closing the file stream in finally releases it even when deserialization
                    // throws.
                    fis.close();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_PREFIX, "get KNOX Profile returned");
        return ret;
    }
    
    public static boolean isKNOXJSONProfileExists(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "check if KNOX profile exists with name:" + profile_name);
        // The name is built the same way as in save and remove, so all three agree on
        // <profile_name>.kjson.
        return EnvironmentProvider.existsPrivateFile(context, profile_name + ".kjson");
    }
    
    /**
     * Returns true when no connection config is stored at all, or when the vendor controller,
     * username or authProfile differ from the saved login values, tested in that order. Returns
     * false when the Knox profile is absent or empty, when no login gateway is saved, or when the
     * JSON lacks the expected objects.
     */
    public static boolean needProfileDownload(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "need Profile download called for profile named:" + profile_name);
        boolean ret = false;

        if (!ConfigStorage.hasConfig(context)) {
            Log.i(LOG_PREFIX, ": VIA connection profile does not exists, need to download the profile");
            ret = true;
        } else {
            String profile = getKNOXJSONProfile(context, profile_name);
            if (profile != null && !profile.isEmpty()) {
                ViaApplication.getInstance();
                ViaPreferences preferences = new ViaPreferences(context);
                // A missing saved gateway is treated as a sideloaded profile, so the Knox values
                // are not compared and false is kept.
                if (preferences.getLoginGateway() == null) {
                    Log.i(LOG_PREFIX, ": VIA connection profile already sideloaded, don't download the profile");
                } else {
                    try {
                        JSONObject jobject = new JSONObject(profile).getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("vendor");

                        // optString yields "" for a missing key, so a profile without controller
                        // mismatches any non-empty saved gateway. For example, saved gw1 against
                        // controller gw2 returns true without checking the user.
                        String gw = jobject.optString("controller");
                        String user = jobject.optString("username");
                        String admin = jobject.optString("authProfile");

                        Log.i(LOG_PREFIX, String.format("Controller in KNOX profile: %s , Controller in existing VIA profile:  %s",gw, preferences.getLoginGateway()));
                        if (!preferences.getLoginGateway().equals(gw)) {
                            Log.i(LOG_PREFIX, ": VIA gateway does not match with the supplied value in knox profile, need to download the profile");
                            ret = true;
                        } else if (!preferences.getLoginUsername().equals(user)) {
                            Log.i(LOG_PREFIX, ": VIA user name does not match with the supplied value in knox profile, need to download the profile");
                            ret = true;
                        } else if (!preferences.getLoginAuthProfile().equals(admin)) {
                            Log.i(LOG_PREFIX, ": VIA auth profile does not match with the supplied value in knox profile, need to download the profile");
                            ret = true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i(LOG_PREFIX, "need Profile download returned");
        return ret;
    }
    
    public static boolean removeKNOXJSONProfile(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "remove KNOX Profile called for " + profile_name);
        // deleteFile returns false when no such file exists or it cannot be removed.
        return context.deleteFile(profile_name + ".kjson");
    }
    
    /**
     * Blanks the fields that setVPNConnectionParams fills; ikeAuthName becomes null here, while a
     * profile without ikeAuthProfile leaves it as "".
     */
    public static void resetVPNConnectionParams()
    {
        ViaData data = ViaApplication.getInstance().getViaData();

        data.mdmProfileHint = "";
        data.proxyPassword = "";
        data.proxyUser = "";
        data.proxyPort = "";

        data.ikeAuthName = null;
    }

    /**
     * Takes the whole profile JSON, not a name. The name comes from
     * KNOX_VPN_PARAMETERS.profile_attribute.profileName; if that key is missing, JSONException is
     * thrown, nothing is written and false is returned.
     */
    public static boolean saveKNOXJSONProfile(Context context,String profile)
    {
        Log.i(LOG_PREFIX, "save KNOX Profile called");
        boolean ret = false;
        try {
            JSONObject jobject = new JSONObject(profile);
            String profile_name = jobject.getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("profile_attribute").getString("profileName");
            Log.i(LOG_PREFIX, "save KNOX Profile called for profile named: " + profile_name);

            // MODE_PRIVATE replaces any existing file, so saving under an existing profile name
            // overwrites it.
            FileOutputStream fos = context.getApplicationContext().openFileOutput(profile_name + ".kjson", Context.MODE_PRIVATE);
            try {
                ObjectOutput os = new ObjectOutputStream(fos);
                // The JSONObject is re-serialized, so the stored text is its compact toString
                // form, not the exact input.
                os.writeObject(jobject.toString());
                os.close();
            } finally {
                fos.close();
            }
            // Reached only after both streams closed without error.
            ret = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(LOG_PREFIX, "save KNOX Profile returned");
        return ret;
    }

    /**
     * Copies the vendor logon fields into ViaData: controller to primaryServer, username to
     * primaryUser, password to domain and authProfile to realm. Missing keys become "", and true
     * means the JSON parsed.
     */
    public static boolean setControllerLogonParams(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "set Controller Logon Params for profile named:" + profile_name);
        boolean ret = false;
        String profile = getKNOXJSONProfile(context, profile_name);
        if (profile != null && !profile.isEmpty()) {
            ViaData data = ViaApplication.getInstance().getViaData();
            try {
                JSONObject jobject = new JSONObject(profile).getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("vendor");

                data.primaryServer = jobject.optString("controller");

                data.primaryUser =  jobject.optString("username");
                data.domain =  jobject.optString("password");
                data.realm =  jobject.optString("authProfile");
                ret = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_PREFIX, "set Controller Logon Params returned");
        return ret;
    }

    /**
     * Stores the flag unchanged in ViaData.sessionActive; stopConnection passes true.
     */
    public static void setManaulDisconnect(boolean manual)
    {
        ViaData data = ViaApplication.getInstance().getViaData();
        data.sessionActive = manual;
    }

    /**
     * Loads per-connection values into ViaData. mdmProfileHint gets the profile name, certAlias
     * goes to proxyPassword, ikeAuthProfile to ikeAuthName, username to proxyPort and password to
     * proxyUser. Returns false when the profile is missing or empty or its vendor object cannot be
     * read.
     */
    public static boolean setVPNConnectionParams(Context context,String profile_name)
    {
        Log.i(LOG_PREFIX, "set VPN Connection Params for profile named:" + profile_name);
        boolean ret = false;
        String profile = getKNOXJSONProfile(context, profile_name);
        if (profile != null && !profile.isEmpty()) {
            ViaApplication application = ViaApplication.getInstance();
            // This is set before parsing, so the hint stays even when the JSON then fails to
            // parse.
            application.getViaData().mdmProfileHint = profile_name;

            try {
                JSONObject jobject = new JSONObject(profile).getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("vendor");
                application.getViaData().proxyPassword = jobject.optString("certAlias");
                Log.i(LOG_PREFIX, "cert alias from knox profile : "+ application.getViaData().proxyPassword);

                String auth = jobject.optString("ikeAuthProfile");
                // optString returns "" rather than null for a missing key, so the empty branch
                // covers an absent ikeAuthProfile.
                if(auth == null || auth.isEmpty())
                    application.getViaData().ikeAuthName = "";
                else
                {
                    application.getViaData().ikeAuthName = auth;
                    Log.i(LOG_PREFIX, "ike auth profile from knox profile : "+ application.getViaData().ikeAuthName);
                }

                application.getViaData().proxyPort =  jobject.optString("username");
                Log.i(LOG_PREFIX, "user from knox profile : "+ application.getViaData().proxyPort);
                application.getViaData().proxyUser =  jobject.optString("password");

                //applying cert alias for all controllers
                if(application.getViaData().authConfig != null) {
                    Log.i(LOG_PREFIX, "setting cert alias for all the controllers in profile to: " + application.getViaData().proxyPassword);
                    application.getViaData().setCertificateAliasForAll(application.getViaData().proxyPassword);
                    new ViaPreferences(context).setIkeCertificates(application.getViaData().certificateAliases);
                }
                ret = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i(LOG_PREFIX, "set VPN Connection Params returned");
        return ret;
    }
}
