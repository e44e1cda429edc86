/*
 * Static helpers that probe the device and its network: connectivity type, local and Wi-Fi
 * addresses, root indicators, per-interface packet counters from /proc/net/dev, kernel version and
 * TCP reachability of a host on port 443. Nothing is cached here, and most failures are logged and
 * turned into false or null rather than thrown. getLocalIpAddress reads the shared application
 * data first and only falls back to the network interfaces, skipping the VPN-assigned address.
 */
package com.cytalia.via;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;

import com.cytalia.via.common.applicationmanager.UIApplicationStateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;

public final class EnvironmentProvider {
    
    /**
     * Port used by isHostReachable for its TCP probe.
     */
    protected static final int HTTPS_PORT = 443;
    
    /**
     * Indices of transmitted and received packets in a net statistics array
     */
    public static final class NetStatisticIndices {
    	/**
    	 * Positions in the array from getNetStatistics: when the text after the colon begins with
    	 * a space, split yields an empty element 0, so elements 1 and 9 are the receive and
    	 * transmit byte counts and 2 and 10 the packet counts.
    	 */
    	public static final int PACKETS_RECEIVED = 2;
    	public static final int PACKETS_TRANSMITTED = 10;
    }

    /**
     * Retrieves the current Internet connection status.
     */
    public static boolean isOnline(Context context) {
        // Decides from the active network's transports alone; a network without
        // NET_CAPABILITY_VALIDATED still counts as online, since the missing flag is only logged.
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.i("VpnClient", "Connectivity manager is null");
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork());
        Log.i("VpnClient", "Checking connectivity");

        if (networkCapabilities != null) {
            Log.i("VpnClient", "Network capabilities - " + networkCapabilities);
            Log.i("VpnClient", "Checking if the device actually has connectivity");
            if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                Log.i("VpnClient", "NET_CAPABILITY_VALIDATED flag not present");
            }
            // Checked in the order cellular, Wi-Fi, ethernet; any one of them gives true, and a
            // capability set with none of the three gives false.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.i("VpnClient", 
                        "NetworkCapabilities.TRANSPORT_CELLULAR");
                return true;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.i("VpnClient", 
                        "NetworkCapabilities.TRANSPORT_WIFI");
                return true;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                Log.i("VpnClient", 
                        "NetworkCapabilities.TRANSPORT_ETHERNET");
                return true;
            } else {
                Log.i("VpnClient", 
                    "no cellular, wifi and ethernet capability found");
                return false;
            } 
        } else {
            Log.i("VpnClient", "No Network capabilities found");
            return false;
        }
    }

    /**
     * Logs the SDK level but returns true for every version.
     */
    public static boolean isECSupportedByOS() {
        Log.i("VpnClient", String.format(
                "Device SDK version is: %d", Build.VERSION.SDK_INT));
        return true;
    }
    
    public static boolean existsPrivateFile(Context context, String filename) {
        // Exact-name match against the listing of the app's private files directory.
        return Arrays.asList(context.fileList()).contains(filename);
    }

    /**
     * Checks if su binary is present on the device. This indicator by itself is
     * not a definite one. It has to be combined with other indicators, since
     * binary may not be in standard location or named differently.
     * 
     * @return true if there is su binary found
     */
    public static boolean checkSu() {
        // Each indicator sets result on its own; later checks still run after one hits, so every
        // found path gets logged.
        boolean result = false;
        try {
            if (new File("/system/bin/su").exists()) {
                Log.d("VpnClient", "\"/system/bin/su\" exists");
                result = true;
            }
            if (new File("/system/xbin/su").exists()) {
                Log.d("VpnClient", "\"/system/xbin/su\" exists");
                result = true;
            }
            File which = new File("/system/xbin/which");
            if (which.exists()) {
                // Exit status 0 from which means su was found on its search path; waitFor blocks
                // until the child exits.
                Process process = Runtime.getRuntime().exec(
                        new String[] {
                                "/system/xbin/which",
                                "su"
                        });
                try {
                    if (process.waitFor() == 0) {
                        Log.d("VpnClient", "\"which\" has located \"su\"");
                        result = true;
                    }
                } finally {
                    // The child process and its three streams are released even when waitFor
                    // throws.
                    process.destroy();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                }
            }
        } catch (Exception e) {
            Log.i("VpnClient", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Senses for an indicator of system being built with developer tags.
     * 
     * @return true if there are build tags found
     */
    public static boolean checkTestKeysTag() {
        String buildTags = android.os.Build.TAGS;
        // A null TAGS value gives false.
        if ((buildTags != null) && buildTags.contains("test-keys")) {
            Log.i("VpnClient", "buildTags contains \"test-keys\"");
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether the Superuser application apk exists.
     * 
     * @return true if Superuser application apk exists
     */
    public static boolean checkSuperuserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                Log.i("VpnClient", "/system/app/Superuser.apk exists");
                return true;
            }
        } catch (Exception e) {
            Log.i("VpnClient", e.getMessage());
        }
        return false;
    }
    
    public static boolean isDeviceRooted() {
        // Short-circuit order: checkSu runs first and may spawn a process, and the file and tag
        // checks run only when it returns false.
        return checkSu() || checkSuperuserApk() || checkTestKeysTag();
    }
    
    public static String getLocalIpAddress() {
    	// First check if the IP was returned by the server.
    	final ViaData vData = ViaApplication.getInstance().getViaData();
    	// A non-empty address from the server is returned unchanged and the interfaces are not read.
    	if(!vData.localIpAddress.isEmpty()) {
    		return vData.localIpAddress;
    	}
    	else {
	    	// Check the system interfaces
	        try {
	            // Keeps the first address that is neither loopback nor link-local and differs from
	            // the VPN-assigned IP; interface order decides which one wins, and the loops
	            // continue only to log every address.
	            String nicIpAddr = null;
	            Enumeration<NetworkInterface> nicsEnum = NetworkInterface.getNetworkInterfaces();
	            if(nicsEnum != null) {
		            for(; nicsEnum.hasMoreElements(); ) {
		                Enumeration<InetAddress> ipAddrEnum = nicsEnum.nextElement().getInetAddresses();
		                for(; ipAddrEnum.hasMoreElements(); ) {
		                    InetAddress ia = ipAddrEnum.nextElement();
		                    Log.i("VpnClient", " Ip Address on machine " + ia.getHostAddress());
		                    if(nicIpAddr == null) {                    	
			                    if(!ia.isLoopbackAddress() && !ia.isLinkLocalAddress() &&
			                       ia.getHostAddress().compareTo(UIApplicationStateInfo.getVPNAssignedIP()) != 0) {
			                        nicIpAddr = ia.getHostAddress();
			                    }
		                    }
		                }
		            }
		            if(nicIpAddr == null || nicIpAddr.isEmpty()) {
		                Log.i("VpnClient", " Local IP is Null");
		                return nicIpAddr;
		            }
	                Log.i("VpnClient", " Local IP " + nicIpAddr);
		            return nicIpAddr;
            }
	        } catch (SocketException ex) {
	            Log.i("VpnClient", ex.getMessage());
	        }
	        // Reached when getNetworkInterfaces returns null or throws SocketException.
	        return null;
    	}
    }
    
    public static boolean isSdCardPresent() {
        return Environment.getExternalStorageState().equals(
        		Environment.MEDIA_MOUNTED);
    }
    
    public static String getWlanIpAddress(Context context) {
        // WifiInfo packs the IPv4 address into an int, with 0 meaning no address and mapped to
        // null; formatIpAddress reads the low byte first, so 0x0100A8C0 becomes 192.168.0.1.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress != 0) {
            return Formatter.formatIpAddress(ipAddress);
        }
        return null;
    }
    
    public static String[] getNetStatistics(String iface) {
        Scanner scannerNetDev = null;
        try {
	        // The trailing colon keeps wlan0 from matching a wlan01 line; each line is trimmed
	        // because /proc/net/dev right-aligns interface names.
	        final String ifaceSignature = iface + ":";
            scannerNetDev = new Scanner(new FileInputStream("/proc/net/dev"), StandardCharsets.UTF_8.name());
            while(scannerNetDev.hasNext()) {
            	String line = scannerNetDev.nextLine().trim();
            	if(line.startsWith(ifaceSignature)) {
            		String stats = line.substring(ifaceSignature.length());
            		// Example: "wlan0:  5000 40 0" gives ["", "5000", "40", "0"], so index 2 holds
            		// 40 received packets.
            		String[] arr = stats.split(" +");
            		return arr;
            	}
            }
	    } catch (Exception e) {
            Log.i("VpnClient", e.getMessage());
	    } finally {
	    	if(scannerNetDev != null) {
	    		scannerNetDev.close();
	    	}
	    }
        // Null when no line matches the interface or the file cannot be read.
        return null;
    }
    
    public static String getKernelVersion() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(
                    new String[] { "cat", "/proc/version" });
            try (InputStream istr = process.getInputStream()) {
            StringBuilder res = new StringBuilder();
            byte[] buffer = new byte[256];
            int bytesRead = 0;
            // Reads 256-byte chunks and stops after the first short read; a read that hits end of
            // stream appends the os.version property, so empty output gives just that value and
            // output of exactly 256 bytes gives the file text followed by it.
            do {
                bytesRead = istr.read(buffer);
                if (bytesRead == -1) {
                    res.append(System.getProperty("os.version"));
                    break;
                }
                res.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
            } while (bytesRead == 256);
            return res.toString();
            }
        }  catch (IOException e) {
            Log.i("VpnClient", e.getMessage());
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        // Null only after an IOException; the process is destroyed either way.
        return null;
    }
    
    public static boolean isHostReachable(String hostName) {
        boolean hostReachable = false;
		try {
			// Name resolution happens in the InetSocketAddress constructor; an unresolved host
			// makes connect throw, so the result is false.
			SocketAddress socketAddress = new InetSocketAddress(hostName, HTTPS_PORT);
            Socket socket = new Socket();
            try {
            // Three-second connect timeout; true only once the TCP handshake completes, and the
            // socket is closed right after.
            int timeoutMs = 3000;
            socket.connect(socketAddress, timeoutMs);
			hostReachable = true;
            } finally {
            socket.close();
            }
		} catch (Exception e) {
            Log.i("VpnClient", String.format(
                    " socket connect to host: %s failed with exception: %s", hostName, e.getMessage()));
        }
		return hostReachable;
    }
}
