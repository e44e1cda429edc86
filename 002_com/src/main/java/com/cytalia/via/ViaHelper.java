package com.cytalia.via;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.cytalia.via.config.ConfigStorage;
import com.cytalia.via.config.ConnectionConfig;
import com.cytalia.via.config.ViaConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

/**
 * Static helpers: streams, number and address conversions, and applying or clearing the VIA
 * profile held by the application's ViaData.
 */
public final class ViaHelper {

    private ViaHelper() {
    }

    /**
     * Copies the whole input to the output. Neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Reads the whole input as UTF-8 text. The stream is not closed.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses a decimal int, or returns defaultValue when the text is null or not a number.
     */
    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True for a dotted IPv4 address: four decimal parts of 0..255.
     */
    public static boolean isIpv4Address(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (!Character.isDigit(part.charAt(i))) {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an IPv6 address literal (no name lookup is made).
     */
    public static boolean isIpv6Address(String address) {
        if (address == null || address.indexOf(':') < 0) {
            return false;
        }
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (Character.digit(c, 16) < 0 && c != ':' && c != '.') {
                return false;
            }
        }
        try {
            // a text of hex digits and colons is parsed as an IPv6 literal, never looked up
            InetAddress.getByName(address);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Dotted IPv4 address to its 32 bits, or -1 when the text is not an IPv4 address.
     */
    public static int addressToInt(String address) {
        if (!isIpv4Address(address)) {
            return -1;
        }
        int value = 0;
        for (String part : address.split("\\.")) {
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }

    /**
     * 32 bits to the IPv4 address they hold.
     */
    public static InetAddress intToAddress(int value) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value });
    }

    /**
     * Prefix length of a dotted netmask: the number of leading one bits.
     */
    public static int netmaskToPrefixLength(String netmask) {
        return Integer.numberOfLeadingZeros(~addressToInt(netmask));
    }

    /**
     * The address a host name resolves to (the text itself for an address).
     */
    public static String resolveHostAddress(String host) throws UnknownHostException {
        return InetAddress.getByName(host).getHostAddress();
    }

    /**
     * Address of the local interface the system routes to the destination through, or an empty
     * string. A VpnService context keeps the probe socket out of its own tunnel.
     */
    public static String getLocalInterfaceAddress(InetAddress destination, Context context) {
        try (DatagramSocket socket = new DatagramSocket()) {
            if (context instanceof VpnService) {
                ((VpnService) context).protect(socket);
            }
            socket.connect(destination, 500);
            InetAddress local = socket.getLocalAddress();
            return (local == null || local.isAnyLocalAddress()) ? "" : local.getHostAddress();
        } catch (IOException | RuntimeException e) {
            Log.w("ArubaVia", "Unable to find the local interface address", e);
            return "";
        }
    }

    /**
     * The engine's last logon time (seconds since the epoch) as local date and time; an empty
     * string when the server sent none.
     */
    public static String formatLastLogon(String seconds) {
        long value;
        try {
            value = Long.parseLong(seconds == null ? "" : seconds.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        if (value <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(value * 1000L));
    }

    /**
     * The intent the system's VPN settings use to open the app.
     */
    public static PendingIntent createConfigureIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Makes the parsed VIA config the application's profile.
     */
    public static void applyConfig(ViaConfig config) {
        ViaApplication.getInstance().getViaData().setViaConfig(config);
    }

    /**
     * Makes the parsed PPK data the application's PPK.
     */
    public static void applyPpk(ConnectionConfig ppk) {
        ViaApplication.getInstance().getViaData().setConfig(ppk);
    }

    /**
     * Drops the profile and its selections from ViaData. With deleteFiles the stored profile
     * files go too; with clearPreferences the stored login, IKE selections and credentials and
     * the logon banner acceptance go too.
     */
    public static void clearProfile(boolean deleteFiles, boolean clearPreferences) {
        ViaApplication app = ViaApplication.getInstance();
        ViaData data = app.getViaData();
        if (deleteFiles) {
            ConfigStorage.deleteConfig(app);
            ConfigStorage.deletePpk(app);
            data.setConfig(null);
        }
        if (clearPreferences) {
            ViaPreferences prefs = new ViaPreferences(app);
            prefs.clearLoginSettings();
            prefs.clearIkeSettings();
            prefs.clearLogonBannerAcceptanceTime();
            data.clearSettings();
        }
        data.reset();
    }

    /**
     * A changed logon banner is shown again before the next connect.
     */
    public static void clearLogonBannerAcceptance() {
        new ViaPreferences(ViaApplication.getInstance()).clearLogonBannerAcceptanceTime();
    }

    /**
     * Back to the disconnected state with no connection data.
     */
    public static void resetVpnState() {
        ViaApplication.getInstance().getViaData().resetConnectionState();
    }
}
