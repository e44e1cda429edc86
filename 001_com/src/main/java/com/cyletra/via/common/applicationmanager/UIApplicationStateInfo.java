/*
 * Static read-only view of the current connection for the UI. Every state accessor fetches the
 * ConnectionState from ViaApplication.getInstance().getViaData() at call time, so results follow
 * live state and nothing is cached. Most getters return one field of that state or of its
 * authConfig, exactly as stored. needCertificate tolerates a null state. isSuiteBEnabled and
 * isVPNProfileAvailable tolerate a null authConfig. The other state accessors need the state, and
 * authConfig where they use it, to be present.
 */
package com.cyletra.via.common.applicationmanager;

import android.graphics.Bitmap;

import app.dialog.model.StatusMessage;

import com.cyletra.via.ConnectionState;
import com.cyletra.via.GetNetworkCategoryTask;
import com.cyletra.via.NetworkCategory;
import com.cyletra.via.ViaApplication;
import com.cyletra.via.config.ViaConfig;
import com.cyletra.via.vpn.VpnState;

import java.util.ArrayList;
import java.util.List;

public final class UIApplicationStateInfo
{
    /**
     * Returns false unless the state, its authConfig and that config's eapMethod are all present;
     * otherwise the answer comes from the eapMethod's authType.
     */
    public static boolean needCertificate()
    {
        ConnectionState cs = ViaApplication.getInstance().getViaData();

        if (cs != null && cs.authConfig != null && cs.authConfig.eapMethod != null)
        {
            return cs.authConfig.eapMethod.authType.isRequiresCertificate();
        }

        return false;
    }

    public static String getCertAlias(int index)
    {
        return ViaApplication.getInstance().getViaData().getCertificateAlias(index);
    }

    public static String getCertStoreType()
    {
        return ViaApplication.getInstance().getViaData().serverName;
    }

    public static ArrayList<StatusMessage> getConnectionLogs()
    {
        return ViaApplication.getInstance().getViaData().certList;
    }

    public static String getCurrentRemoteServerAddress()
    {
        // Uses profileIndex as a position in authConfig.eapSettings, so that index must lie within
        // the list's bounds.
        return ViaApplication.getInstance().getViaData().authConfig.eapSettings.get(ViaApplication.getInstance().getViaData().profileIndex).host;
    }

    public static int getCurrentServerIndex()
    {
        return ViaApplication.getInstance().getViaData().profileIndex;
    }

    public static List<Integer> getIkeAuthProfiles()
    {
        return ViaApplication.getInstance().getViaData().profileIndices;
    }

    /**
     * Maps profileIndex through resolveProfileIndex. A negative result yields null; any other
     * result indexes profile.authTypes, and that entry's version is returned.
     */
    public static String getIkeAuthProfile()
    {
        ViaConfig profile = getVPNConnectionProfile();
        ConnectionState state = ViaApplication.getInstance().getViaData();
        int numProfiles = state.resolveProfileIndex(state.profileIndex);
        if (numProfiles < 0)
        {
            return null;
        }
        else
        {
            return profile.authTypes.get(numProfiles).version;
        }
    }

    public static String getLastLogonTime()
    {
        return ViaApplication.getInstance().getViaData().errorMessage;
    }

    public static String getLoginAuthProfile()
    {
        return ViaApplication.getInstance().getViaData().realm;
    }

    public static String getLoginUsername()
    {
        return ViaApplication.getInstance().getViaData().primaryUser;
    }

    public static String getLogonBannerText()
    {
        return ViaApplication.getInstance().getViaData().authConfig.portalUrl;
    }

    public static NetworkCategory getNetworkCategory()
    {
        return ViaApplication.getInstance().getViaData().networkCategory;
    }

    public static Bitmap getOEMLogo()
    {
        return ViaApplication.getInstance().getViaData().logoBitmap;
    }

    public static String getVPNAssignedIP()
    {
        return ViaApplication.getInstance().getViaData().statusMessage;
    }

    public static ViaConfig getVPNConnectionProfile()
    {
        return ViaApplication.getInstance().getViaData().authConfig;
    }

    public static long getVPNConnectionStartTime()
    {
        return ViaApplication.getInstance().getViaData().startTime;
    }

    public static String getVPNInterfaceName()
    {
        return ViaApplication.getInstance().getViaData().sessionId;
    }

    public static VpnState getVPNStatus()
    {
        return ViaApplication.getInstance().getViaData().vpnState;
    }

    public static int getVpnPacketsReceivedExtra()
    {
        return ViaApplication.getInstance().getViaData().errorCode;
    }

    public static int getVpnPacketsTransmittedExtra()
    {
        return ViaApplication.getInstance().getViaData().attemptCount;
    }

    public static boolean isApplicationInitiated()
    {
        return ViaApplication.getInstance().isInited();
    }

    /**
     * Constant true; no state is consulted.
     */
    public static boolean isIPSECTunnel()
    {
        return true;
    }

    public static boolean isNetworkDetectionInProgress()
    {
        return GetNetworkCategoryTask.isbIsNetworkDetectionInProgress();
    }

    /**
     * True when the config's authCount is positive; authConfig must be non-null here.
     */
    public static boolean isSplitTunnelEnabled()
    {
        return (getVPNConnectionProfile().authCount > 0);
    }

    public static boolean isSuiteBEnabled()
    {
        // False when no authConfig is loaded, otherwise its encrypted flag.
        return ViaApplication.getInstance().getViaData().authConfig != null && ViaApplication.getInstance().getViaData().authConfig.encrypted;
    }

    public static boolean isVPNProfileAvailable()
    {
        // True once an authConfig is present in the connection state.
        return ViaApplication.getInstance().getViaData().authConfig != null;
    }

}
