/*
 * Static helpers that probe the device and its networks: root indicators, the kernel version,
 * local and Wi-Fi addresses, per-interface counters from /proc/net/dev, reachability on port 443,
 * and active-network state. The methods are independent and keep no state. Only getLocalIpAddress
 * reads the shared ConnectionState and the VPN-assigned address. Several helpers catch and log
 * failures and return false or null instead of throwing.
 */
package com.cyletra.via;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;

import com.cyletra.via.common.applicationmanager.UIApplicationStateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Scanner;

public final class EnvironmentProvider {

	/**
	 * Positions in the getNetStatistics array. For a line "wlan0: 100 5 0 ..." the text after the
	 * colon starts with a space, so the split yields an empty element 0, receive bytes at 1 and
	 * receive packets at 2. The eight receive columns are followed by transmit bytes at 9 and
	 * transmit packets at 10.
	 */
	public final static class NetStatisticIndices {
		public final static int PACKETS_RECEIVED		= 2;
		public final static int PACKETS_TRANSMITTED = 10;
	}

	protected final static int HTTPS_PORT = 443;

	/**
	 * All three probes run with no early return. ret only ever turns true, so one hit is enough
	 * even if a later probe throws.
	 */
	public static boolean checkSu() {
		boolean ret = false;

		try {
			if (new File("/system/bin/su").exists()) {
				Log.d("ArubaVia", "\"/system/bin/su\" exists");
				ret = true;
			}

			if (new File("/system/xbin/su").exists()) {
				Log.d("ArubaVia", "\"/system/xbin/su\" exists");
				ret = true;
			}

			// The which probe starts a process, so it runs only when the which binary exists. Exit
			// code 0 means which found su.
			if (new File("/system/xbin/which").exists()) {
				String[] args = {"/system/xbin/which", "su"};
				// waitFor blocks until the process finishes and returns its exit value; any
				// failure goes to the outer catch, which logs it and keeps any earlier result.
				if (Runtime.getRuntime().exec(args).waitFor() == 0) {
					Log.d("ArubaVia", "\"which\" has located \"su\"");
					ret = true;
				}
			}
		}
		catch (Exception e) {
			Log.i("ArubaVia", e.getMessage());
			e.printStackTrace();
		}

		return ret;

	}

	public static boolean checkSuperuserApk() {

		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
				Log.i("ArubaVia", "/system/app/Superuser.apk exists");
				return true;
			}
		}
		catch (Exception e) {
			Log.i("ArubaVia", e.getMessage());
			return false;
		}

		return false;
	}

	public static boolean checkTestKeysTag() {
		// A null tag string counts as not containing test-keys.
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			Log.i("ArubaVia", "buildTags contains \"test-keys\"");
			return true;
		}
		return false;
	}

	/**
	 * Reads the output of cat /proc/version in 256-byte chunks and keeps reading only while a read
	 * fills the whole buffer. For example, reads of 256 and then 44 bytes stop after the second
	 * read. A read that hits end of stream appends the os.version system property instead. The
	 * result is null on IOException, and the process is destroyed in every case.
	 */
	public static String getKernelVersion() {

		InputStream inputstream;
		String str;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[] {"cat", "/proc/version"});
			inputstream = process.getInputStream();
			StringBuilder sb = new StringBuilder();
			byte buffer[] = new byte[256];
			int i;
			do {
				i = inputstream.read(buffer);
				if (i == -1) {
					sb.append(System.getProperty("os.version"));
					break;
				}
				sb.append(new String(buffer, 0, i));
			} while (i == 256);

			str = sb.toString();
		}

		catch (IOException ioexception) {
			Log.i("ArubaVia", ioexception.getMessage());
			ioexception.printStackTrace();
			str = null;
		}
		finally {
			if (process != null) {
				process.destroy();
			}
		}
		return str;

	}

	// API
	public static String getLocalIpAddress() {
		// Return the stored address when set, else the first local physical one
		ConnectionState viaData = ViaApplication.getInstance().getViaData();
		// Any non-empty connectionMessage takes precedence over the interface scan and is returned
		// unchanged.
		if(!viaData.connectionMessage.isEmpty())
		{
			return viaData.connectionMessage;
		}

		try {
			// Else return local IP address
			String ipAdress = null;

			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			if (en != null) {
				while (en.hasMoreElements()) {
					Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						Log.i("ArubaVia", " Ip Address on machine " + inetAddress.getHostAddress());
						if (ipAdress == null && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && (inetAddress.getHostAddress().compareTo(UIApplicationStateInfo.getVPNAssignedIP()) != 0))
							ipAdress = inetAddress.getHostAddress();
					}
				}

				if (ipAdress != null) {
					Log.i("ArubaVia", " Local IP " + ipAdress);
				} else {
					Log.i("ArubaVia", " Local IP is Null");
				}
			}
			return ipAdress;
		}
		catch (NullPointerException er) {
			Log.i("ArubaVia", er.getMessage());
		}
		catch (SocketException exception) {
			Log.i("ArubaVia", exception.getMessage());
		}
		return null;
	}

	public static String[] getNetStatistics(String ifName) {
		Scanner scanner = null;
		String[] statsArray;
		try {
			// The colon is part of the prefix, so a request for eth1 cannot match the line for
			// eth10.
			String prefix = ifName + ":";
			scanner = new Scanner(new FileInputStream("/proc/net/dev"));
			String line;
			try {
				while (scanner.hasNext()) {
					// Lines in /proc/net/dev are padded with leading spaces, so they are trimmed
					// before the startsWith check.
					line = scanner.nextLine().trim();
					if (line.startsWith(prefix)) {
						// Only the first matching line is used. Null is returned when no line
						// matches or reading fails.
						statsArray = line.substring(prefix.length()).split(" +");
						return statsArray;
					}
				}
			}
			catch (Exception e) {
				Log.i("ArubaVia", e.getMessage());
				return null;
			}
		}
		catch (Exception ef) {
			Log.i("ArubaVia", ef.getMessage());
		}
		finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return null;
	}

	// API
	public static String getWlanIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// getIpAddress returns the IPv4 address packed in an int, and 0 when none is assigned.
		// That case returns null; formatIpAddress turns any other value into dotted form.
		int address = wifiManager.getConnectionInfo().getIpAddress();
		if (address != 0) {
			String ipAddress = Formatter.formatIpAddress(address);
			return ipAddress;
		}
		return null;
	}

	public static boolean isECSupportedByOS() {
		// Always reports support; only logs the SDK version
		int sdk_version = android.os.Build.VERSION.SDK_INT;

		String log;
		log = String.format("Device SDK version is: %d", sdk_version);
		Log.i("ArubaVia", log);

		return true;
	}

	public static boolean isHostReachable(String hostName) {
		// Starts true and turns false only when resolving or connecting throws. A failure while
		// closing is logged but still counts as reachable.
		boolean bReachable = true;

		InetSocketAddress sockaddr = null;
		Socket socket = null;
		try {
			sockaddr = new InetSocketAddress(hostName, HTTPS_PORT);
			socket = new Socket();
			// Timeout required - it's in milliseconds
			int timeoutMs = 3000;

			socket.connect(sockaddr, timeoutMs);

			try { // disconnect from socket
				if (socket != null) {
					socket.close();
				}
			}
			catch (Exception eb) {
				String message = String.format(" socket connect to host: %s failed with exception: %s", hostName, eb.getMessage());
				Log.i("ArubaVia", message);
			}

		}
		catch (Exception ex) {
			String message = String.format(" socket connect to host: %s failed with exception: %s", hostName, ex.getMessage());
			Log.i("ArubaVia", message);
			bReachable = false;
		}

		return bReachable;
	}

	// API
	public static boolean isOnline(Context context) {
		// On API 23 and later, the active network counts as online when it has a cellular, Wi-Fi
		// or Ethernet transport, checked in that order. The validated capability is only logged
		// and never required. Older releases fall back to isConnectedOrConnecting on the active
		// NetworkInfo. A null manager or missing capabilities gives false.
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline = false;
		if (connMgr != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network activeNetwork = connMgr.getActiveNetwork();
				NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork);
				Log.i("ArubaVia", "Checking connectivity");
				if (networkCapabilities != null) {
					Log.i("ArubaVia", "Network capabilities - " + networkCapabilities);
					Log.i("ArubaVia", "Checking if the device actually has connectivity");
					if(! networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
						Log.i("ArubaVia", "NET_CAPABILITY_VALIDATED flag not present");
					}
					if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
						Log.i("ArubaVia", "NetworkCapabilities.TRANSPORT_CELLULAR");
						isOnline = true;
					}else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
						Log.i("ArubaVia", "NetworkCapabilities.TRANSPORT_WIFI");
						isOnline = true;
					}else if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
						Log.i("ArubaVia", "NetworkCapabilities.TRANSPORT_ETHERNET");
						isOnline = true;
					}else{
						Log.i("ArubaVia", "no cellular, wifi and ethernet capability found");
					}
				}else {
					Log.i("ArubaVia", "No Network capabilities found");
				}
			} else {
				// Falling back to old method.
				Log.i("ArubaVia", "Falling back to old method");
				NetworkInfo ni = connMgr.getActiveNetworkInfo();
				if (ni != null) {
					isOnline = ni.isConnectedOrConnecting();
				}
			}
		} else {
			Log.i("ArubaVia", "Connectivity manager is null");
		}

		return isOnline;
	}

	// API
	public static boolean existsPrivateFile(Context context, String fileName) {
		// fileList names the files in the app's private files directory. The name must match
		// exactly, including case.
		return Arrays.asList(context.fileList()).contains(fileName);
	}

	// API
	public static boolean isDeviceRooted() {
		// The checks short-circuit in this order, so once a su binary is found the APK and
		// build-tag checks are skipped.
		return checkSu() || checkSuperuserApk() || checkTestKeysTag();
	}

	public static boolean isSdCardPresent() {
		// Only MEDIA_MOUNTED counts. Storage mounted read-only reports a different state and gives
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
