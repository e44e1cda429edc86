package com.cytalia.via.common.applicationmanager;

import android.graphics.Bitmap;

import com.cytalia.via.GetNetworkCategoryTask;
import com.cytalia.via.NetworkCategory;
import com.cytalia.via.ViaApplication;
import com.cytalia.via.config.ViaConfig;
import com.cytalia.via.ViaData;
import com.cytalia.via.vpn.VpnState;

import model.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * UI module to access application state
 * 
 *
 */
public final class UIApplicationStateInfo {
	/** 
	 * UI should use this API to know the remote server address.
	 */	
	public static String getCurrentRemoteServerAddress(){
		// Throws if viaConfig is null or selectedProfile is outside the controllers list; unlike
		// isSuiteBEnabled, nothing here checks for a missing config.
		return ViaApplication.getInstance().getViaData().viaConfig.controllers
				.get(ViaApplication.getInstance().getViaData().selectedProfile).internalIp;
	}
	
	/**
	 *  UI should use this API to know the current server configuration index.
	 */	
	public static int getCurrentServerIndex(){
		return ViaApplication.getInstance().getViaData().selectedProfile;
	}
	
	public static ArrayList<LogEntry> getConnectionLogs(){
		
		// Hands back the list object held by ViaData itself, so any change a caller makes to it
		// changes the shared state.
		return ViaApplication.getInstance().getViaData().connectionLogs;
	}
	
    /** 
     * UI should use this API to know is suit-B is enabled.
     * @return true if suiteB is enabled false if not
     */
	
	public static boolean isSuiteBEnabled(){
		if(ViaApplication.getInstance().getViaData().viaConfig != null){
			return ViaApplication.getInstance().getViaData().viaConfig.suiteBEnabled;
		}
		return false;
	}
	
	/**Enable ClientAuth
	 *
	 * @return true if client auth enabled, false if not available or config is not yet fetched.
     */
	public static boolean needCertificate() {
		// Every level is checked for null so this can be called before the config has been
		// fetched; in that case it reports false.
		ViaData data = ViaApplication.getInstance().getViaData();
		if (data != null && data.viaConfig != null && data.viaConfig.ikeSettings != null) {
			return data.viaConfig.ikeSettings.authType.isCertificateBased();
		}

		return false;
	}
	
	/** 
	 * UI should use this API to know if VPN Connection profile available
	 * 
	 * @return Returns true if profile details are available else false
	 */
	
	public static boolean isVPNProfileAvailable(){
		// A fetched config is the only thing that counts as an available profile.
		if(ViaApplication.getInstance().getViaData().viaConfig != null)
			return true;
		else
			return false;
	}
	
    /** 
     *  UI should use this API to know the type of VPN tunnel.
     *  
     * @return Returns true if it is IPSec tunnel
     */
	

	   public static boolean isIPSECTunnel(){
	       // Always true; no other tunnel type is ever reported.
	       return true;
		}
	/** 
	 * UI should use this API to get the VPN Connection profile details.
	 * 
	 * @return Returns null if profile details are not available else the profile info.
	 */
	
	public static ViaConfig getVPNConnectionProfile(){
		return ViaApplication.getInstance().getViaData().viaConfig;
	}
	
	/** 
	 * UI should use this API to get Application Initiated flag. 
	 * If it is false, UI should return to Application start up screen.
	 */
	
	public static boolean isApplicationInitiated(){
		return ViaApplication.getInstance().isInited();
	}
	
    /** 
     * UI should use this API to know the VPN connection current status.
     * 
     * @return - Returns the enum value representing the VPN status
     */
	
	public static VpnState getVPNStatus(){
		return ViaApplication.getInstance().getViaData().vpnState;
	}

	
	/** 
	 * UI should use this API to know the tunnel assigned IP address.
	 */
	public static String getVPNAssignedIP(){
		return ViaApplication.getInstance().getViaData().assignedIp;
	}
	
	/** 
	 * Retrieves time the last connection establishment was initiated
	 */
	public static long getVPNConnectionStartTime(){
		return ViaApplication.getInstance().getViaData().startTime;
	}

	/**
	 * Retrieves current VPN interface name.
	 *
	 * @return Name of the interface
	 */
	public static String getVPNInterfaceName(){
		return ViaApplication.getInstance().getViaData().connectionId;
	}

	public static Bitmap getOEMLogo() {
		Bitmap content = ViaApplication.getInstance().getViaData().oemLogo;
		if (content != null) {
			return content;
		} else {
			return null;
		}
	}
	
	/**
	 * Return true if split tunnelling is enabled in the current VPN profile
	 * 
	 * @return true if the profile has split tunnel routes, false otherwise
	 */
	public static boolean isSplitTunnelEnabled() {
		// Throws if no profile is loaded yet; check isVPNProfileAvailable first.
		return getVPNConnectionProfile().splitTunnelCount > 0;
	}
	
    /** 
     * UI should use this API to know what is login Auth profile used 
     */
	

	public static String getLoginAuthProfile() {
		return ViaApplication.getInstance().getViaData().loginAuthProfile;
	}

	/** 
	 * UI should use this API to know what is  IKE Auth profile used 
	 */
	public static String getIkeAuthProfile() {
		ViaConfig vpnConfig = getVPNConnectionProfile();
		ViaData vData = ViaApplication.getInstance().getViaData();

		// A negative index is treated as no selection and gives null; any other value must be a
		// valid position in routes, or get() throws.
		int port = vData.getProfileIndex(vData.selectedProfile);
		if (port < 0) {
			return null;
		}
		return vpnConfig.authProfiles.get(port).name;
	}

	/**
	 * UI should use this API to know what IKE Auth profiles can be used.
	 * @return IKE auth profiles
     */
	public static List<Integer> getIkeAuthProfiles() {
		return ViaApplication.getInstance().getViaData().ikeProfileIndexes;
	}

	public static String getCertAlias(int port) {
		return ViaApplication.getInstance().getViaData().getIkeCertificateAlias((port));
	}

	/**
	 * UI should use this API to know what is Certificate Store type
     */
	public static String getCertStoreType() {
		return ViaApplication.getInstance().getViaData().certStoreType;
	}

	/** 
	 * UI should use this API to know login user name. 
	 */
	

	public static String getLoginUsername() {
		return ViaApplication.getInstance().getViaData().loginUsername;
	}
	
	

	
	public static String getLogonBannerText() {
		// Not null-checked, so this throws before the config is fetched.
		return ViaApplication.getInstance().getViaData().viaConfig.bannerMessage;
	}
	
	/** 
	 * UI should use this API to know the VPN tunnel packets received.
	 */
	
	public static int getVpnPacketsReceivedExtra()
	{
		 return ViaApplication.getInstance().getViaData().packetsIn;
	}

	
	/** 
	 * UI should use this API to know the VPN tunnel packets sent.
	 */
	
	public static int getVpnPacketsTransmittedExtra()
	{
		 return ViaApplication.getInstance().getViaData().packetsOut;
	}
	
    /** 
     * UI should use this API to know last logon time.  
     */
	
	public static String getLastLogonTime() {		
		ViaData vData = ViaApplication.getInstance().getViaData();		
		// Locks on the ViaData instance so the read is ordered with any code that updates it under
		// the same lock.
		synchronized(vData) {
			return vData.lastLogonTime;
		}
	}

	/** 
	 * UI should use this API to know network category.  
	 */	
	public static NetworkCategory getNetworkCategory() {
		return ViaApplication.getInstance().getViaData().networkCategory;
	}

	public static boolean isNetworkDetectionInProgress() {
		// Comes from a static flag on the task class, not from ViaData.
		return GetNetworkCategoryTask.isbIsNetworkDetectionInProgress();
	}
}
