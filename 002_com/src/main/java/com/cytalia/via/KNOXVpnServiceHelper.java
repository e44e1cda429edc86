/*
 * Keeps KNOX VPN profiles as JSON text in app-private files named "<profileName>.kjson", each
 * written as one serialized Java String, and can list, read and delete them. The setter methods
 * read a stored profile back, walk KNOX_VPN_PARAMETERS.vendor, and copy controller, credentials,
 * cert alias and IKE auth profile into the ViaData held by the ViaApplication instance.
 * needProfileDownload compares the stored profile with the saved login preferences to decide
 * whether a new connection profile is needed. A profile has to be saved under a name before those
 * methods can find it; they return false when its file is missing or empty.
 */
package com.cytalia.via;

import android.content.Context;

import com.cytalia.via.config.ConfigStorage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KNOXVpnServiceHelper {
    private static final String LOG_PREFIX = "VIA_KnoxVpnSrvc_helper";

    /**
     * Returns false, with no file written, when KNOX_VPN_PARAMETERS.profile_attribute.profileName
     * is absent, because getJSONObject and getString throw JSONException. The file name comes from
     * profileName, so saving again under the same name replaces the earlier file, since
     * MODE_PRIVATE truncates it.
     */
    public static boolean saveKNOXJSONProfile(Context context, String knoxJSONProfileData) {

        try {
            Log.i(LOG_PREFIX, "save KNOX Profile called");
            JSONObject knoxJSONObject = new JSONObject(knoxJSONProfileData);
            JSONObject knoxVPNParams = knoxJSONObject.getJSONObject("KNOX_VPN_PARAMETERS");
            JSONObject profiName_attribute = knoxVPNParams.getJSONObject("profile_attribute");
            String profileName = profiName_attribute.getString("profileName");
            Log.i(LOG_PREFIX, "save KNOX Profile called for profile named: " + profileName);

            try (FileOutputStream fos = context.getApplicationContext().openFileOutput(profileName + ".kjson", Context.MODE_PRIVATE);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {

                // The stored text is the re-serialized JSONObject rather than the caller's string,
                // and it goes in as a Java object, so it can only be read back through
                // ObjectInputStream as getKNOXJSONProfile does.
                os.writeObject(knoxJSONObject.toString());
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block logs on every exit, including the returns inside the inner try.
            Log.i(LOG_PREFIX, "save KNOX Profile returned");
        }
    }

    /**
     * Uses the same ".kjson" suffix as saving, so a name matches only a profile saved under
     * exactly that profileName.
     */
    public static boolean isKNOXJSONProfileExists(Context context, String profileName) {
        Log.i(LOG_PREFIX, "check if KNOX profile exists with name:" + profileName);
        return EnvironmentProvider.existsPrivateFile(context, profileName + ".kjson");
    }

    /**
     * Returns null when the file is absent or when any read or deserialization error is caught;
     * callers treat null and an empty string alike.
     */
    public static String getKNOXJSONProfile(Context context, String profileName) {
        Log.i(LOG_PREFIX, "get KNOX Profile called");
        String knoxJSONString = null;
        if (isKNOXJSONProfileExists(context, profileName)) {

            try (FileInputStream fis = context.getApplicationContext().openFileInput(profileName + ".kjson");
                 ObjectInputStream is = new ObjectInputStream(fis)) {

                // The cast relies on the file holding the single String written by
                // saveKNOXJSONProfile.
                knoxJSONString = (String) is.readObject();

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
        return knoxJSONString;

    }

    /**
     * Scans every file in the app's private directory and keeps only those ending in ".kjson", so
     * other private files never show up as profiles.
     */
    public static List<String> getAllKNOXJSONProfileNames(Context context) {
        List<String> list = new ArrayList<>();

        List<String> files = Arrays.asList(context.fileList());
        String fileName = "";

        for (int i = 0; i < files.size(); i++) {
            fileName = files.get(i);
            if (fileName.endsWith(".kjson")) {
                // Strips the suffix from the first ".kjson" onward, e.g. "office.kjson" gives
                // "office".
                list.add(fileName.substring(0, fileName.indexOf(".kjson")));
                Log.i(LOG_PREFIX, "Found KNOX profile with name:" + fileName);
            }
        }

        return list;
    }

    /**
     * deleteFile returns false when no file by that name exists.
     */
    public static boolean removeKNOXJSONProfile(Context context, String profileName) {
        Log.i(LOG_PREFIX, "remove KNOX Profile called for " + profileName);
        return context.deleteFile(profileName + ".kjson");
    }

    /**
     * Copies controller, username, password and authProfile into the ViaData login fields.
     * optString gives "" for an absent key, so a missing key clears the field rather than failing.
     * Only an unreadable profile or a missing KNOX_VPN_PARAMETERS or vendor object returns false,
     * and both lookups run before any field is assigned, so a failure leaves the fields unchanged.
     */
    public static boolean setControllerLogonParams(Context context, String profileName) {
        Log.i(LOG_PREFIX, "set Controller Logon Params for profile named:" + profileName);
        String knoxJSONProfileData = getKNOXJSONProfile(context, profileName);
        boolean result;
        if (knoxJSONProfileData != null && !knoxJSONProfileData.isEmpty()) {
            ViaData viaData = ViaApplication.getInstance().getViaData();

            try {
                JSONObject knoxJSONObject = new JSONObject(knoxJSONProfileData);
                JSONObject knoxVPNParams = knoxJSONObject.getJSONObject("KNOX_VPN_PARAMETERS");
                JSONObject vendorJSON = knoxVPNParams.getJSONObject("vendor");
                viaData.loginServer = vendorJSON.optString("controller");
                viaData.loginUsername = vendorJSON.optString("username");
                viaData.loginPassword = vendorJSON.optString("password");
                viaData.loginAuthProfile = vendorJSON.optString("authProfile");
                result = true;

            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }

        } else {
            result = false;
        }
        Log.i(LOG_PREFIX, "set Controller Logon Params returned");
        return result;

    }

    /**
     * Only sets the flag on the shared ViaData; nothing is persisted here.
     */
    public static void setManaulDisconnect(boolean isManualDisconnect) {
        ViaApplication.getInstance().getViaData().manualDisconnect = isManualDisconnect;
    }

    /**
     * knoxProfileName is set before parsing, so it stays set even if a JSONException later makes
     * this return false.
     */
    public static boolean setVPNConnectionParams(Context context, String profileName) {
        Log.i(LOG_PREFIX, "set VPN Connection Params for profile named:" + profileName);
        String knoxJSONProfileData = getKNOXJSONProfile(context, profileName);
        boolean result;
        if (knoxJSONProfileData != null && !knoxJSONProfileData.isEmpty()) {
            ViaApplication viaData = ViaApplication.getInstance();
            viaData.getViaData().knoxProfileName = profileName;

            try {
                JSONObject knoxJSONObject = new JSONObject(knoxJSONProfileData);
                JSONObject knoxVPNParams = knoxJSONObject.getJSONObject("KNOX_VPN_PARAMETERS");
                JSONObject vendorJSON = knoxVPNParams.getJSONObject("vendor");
                viaData.getViaData().presetCertAlias = vendorJSON.optString("certAlias");
                Log.i(LOG_PREFIX,"cert alias from knox profile : " + viaData.getViaData().presetCertAlias);
                String ikeAuthProfile = vendorJSON.optString("ikeAuthProfile");
                // An absent or empty ikeAuthProfile is stored as "", which differs from the null
                // that resetVPNConnectionParams leaves.
                if(ikeAuthProfile != null && !ikeAuthProfile.isEmpty()){
                    viaData.getViaData().presetIkeAuthProfile = ikeAuthProfile;
                    Log.i(LOG_PREFIX,"ike auth profile from knox profile : " + viaData.getViaData().presetIkeAuthProfile);
                } else {
                    viaData.getViaData().presetIkeAuthProfile = "";
                }
                viaData.getViaData().presetUsername = vendorJSON.optString("username");
                Log.i(LOG_PREFIX,"user from knox profile : " + viaData.getViaData().presetUsername);
                // The password is stored without being logged, unlike the alias and username
                // above.
                viaData.getViaData().presetPassword = vendorJSON.optString("password");
                // With a VIA config loaded, the cert alias is applied to every controller and the
                // resulting alias map is persisted to preferences; without one, only the preset
                // fields change.
                if(viaData.getViaData().viaConfig != null){
                    Log.i(LOG_PREFIX,"setting cert alias for all the controllers in profile to: " + viaData.getViaData().presetCertAlias);
                    viaData.getViaData().setIkeCertificateAliasForAll(viaData.getViaData().presetCertAlias);
                    ViaPreferences prefs = new ViaPreferences(context);
                    prefs.setIkeCertificates(viaData.getViaData().ikeCertificateAliases);
                }
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }

        } else {
            result = false;
        }
        Log.i(LOG_PREFIX, "set VPN Connection Params returned");
        return result;
    }

    /**
     * Clears the preset fields that setVPNConnectionParams fills, setting presetIkeAuthProfile to
     * null while the other fields become "".
     */
    public static void resetVPNConnectionParams() {
        ViaApplication viaData = ViaApplication.getInstance();
        ViaData viaDataDao =  viaData.getViaData();
        viaDataDao.knoxProfileName = "";
        viaDataDao.presetCertAlias = "";
        viaDataDao.presetPassword = "";
        viaDataDao.presetUsername = "";
        viaDataDao.presetIkeAuthProfile = null;
    }

    /**
     * Checks run in this order: no config file gives true; a missing or empty KNOX profile gives
     * false; no saved login gateway means the profile was sideloaded, giving false; otherwise
     * controller, username and authProfile are compared in turn and the first mismatch gives true.
     * A JSONException leaves the result false.
     */
    public static boolean needProfileDownload(Context context, String profileName) {
        Log.i(LOG_PREFIX, "need Profile download called for profile named:" + profileName);
        boolean isProfileDownload = false;
        if (!ConfigStorage.existsConfigFile(context)) {
            Log.i("LOG_PREFIX", ": VIA connection profile does not exists, need to download the profile");
            isProfileDownload = true;

        } else {
            String knoxJSONProfileData = getKNOXJSONProfile(context, profileName);
            if (knoxJSONProfileData != null && !knoxJSONProfileData.isEmpty()) {
                ViaApplication.getInstance();
                ViaPreferences prefs = new ViaPreferences(context);
                // A null gateway is taken as a sideloaded profile, so no KNOX values are compared.
                if (prefs.getLoginGateway() == null) {
                    Log.i(LOG_PREFIX, ": VIA connection profile already sideloaded, don't download the profile");
                    isProfileDownload = false;
                } else {
                    JSONObject knoxJSONObject;
                    try {
                        knoxJSONObject = new JSONObject(knoxJSONProfileData);
                        JSONObject knoxVPNParams = knoxJSONObject.getJSONObject("KNOX_VPN_PARAMETERS");
                        JSONObject vendorJSON = knoxVPNParams.getJSONObject("vendor");
                        // optString returns "" rather than null, so the equals calls below are
                        // made on a non-null value even when a key is absent.
                        final String knoxProfileGWName = vendorJSON.optString("controller");
                        final String knoxProfileUsername = vendorJSON.optString("username");
                        final String knoxProfileAuthProfile = vendorJSON.optString("authProfile");

                        Log.i(LOG_PREFIX, String.format("Controller in KNOX profile: %s , Controller in existing VIA profile:  %s", knoxProfileGWName, prefs.getLoginGateway()));

                        // For example, a KNOX controller "gw1" against a saved gateway "gw2"
                        // returns true without checking the username or authProfile.
                        if (!knoxProfileGWName.equals(prefs.getLoginGateway())) {
                            Log.i(LOG_PREFIX, ": VIA gateway does not match with the supplied value in knox profile, need to download the profile");
                            isProfileDownload = true;
                        } else if (!knoxProfileUsername.equals(prefs.getLoginUsername())) {
                            Log.i(LOG_PREFIX, ": VIA user name does not match with the supplied value in knox profile, need to download the profile");
                            isProfileDownload = true;
                        } else if (!knoxProfileAuthProfile.equals(prefs.getLoginAuthProfile())) {
                            Log.i(LOG_PREFIX, ": VIA auth profile does not match with the supplied value in knox profile, need to download the profile");
                            isProfileDownload = true;
                        } else {
                            // All three values match the saved preferences, so the existing
                            // connection profile is kept.
                            isProfileDownload = false;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        Log.i(LOG_PREFIX, "need Profile download returned");
        return isProfileDownload;
    }
    


}
