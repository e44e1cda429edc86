/*
 * Stand-in for the device's VPN framework, as Robolectric shadows: consent is given (VpnService
 * .prepare answers null, as on a device where the user has agreed once; Robolectric would ask),
 * protect(int) and protect(DatagramSocket) keep a socket out of the tunnel (there is no tunnel
 * routing here, so they only say yes; Android's own protect(DatagramSocket) reads a descriptor
 * member the desktop JVM lacks), and Builder.establish() hands the app a
 * real file descriptor for its tun interface. The Builder's String overloads parse with Android's
 * own InetAddress.parseNumericAddress, which the desktop JVM lacks: they parse here and go on to the
 * InetAddress overloads. Registered in robolectric.properties.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(VpnService.class)
public class HostVpnService extends ShadowVpnService {

    @Implementation
    protected static Intent prepare(Context context) {
        return null;
    }

    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        /** The device's end of the last tun interface handed out. */
        public static ParcelFileDescriptor deviceEnd;

        @RealObject
        private VpnService.Builder real;

        private static InetAddress numeric(String address) {
            try {
                return InetAddress.getByName(address);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("Bad address " + address, e);
            }
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return real.addAddress(numeric(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return real.addRoute(numeric(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real.addDnsServer(numeric(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            deviceEnd = pipe[1];
            return pipe[0];
        }
    }
}
