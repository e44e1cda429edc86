/*
 * Stand-in for the device's ping command (run through stubs/host/ping): resolves the host, probes
 * it four times (InetAddress.isReachable: ICMP echo where allowed, else a TCP echo probe) and
 * prints one line a probe and a summary. Exit status 0 when a probe was answered, 1 when none
 * was, 2 for an unknown or empty host.
 */
package host;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Ping {
    private static final int COUNT = 4;
    private static final int TIMEOUT_MS = 1000;
    private static final int INTERVAL_MS = 200;

    public static void main(String[] args) throws Exception {
        InetAddress address;
        try {
            if (args[0].isEmpty()) { // InetAddress would take it for the loopback address
                throw new UnknownHostException(args[0]);
            }
            address = InetAddress.getByName(args[0]);
        } catch (UnknownHostException e) {
            System.out.println("ping: unknown host " + args[0]);
            System.exit(2);
            return;
        }
        System.out.println("PING " + args[0] + " (" + address.getHostAddress() + ")");
        int received = 0;
        for (int seq = 1; seq <= COUNT; seq++) {
            long start = System.nanoTime();
            if (address.isReachable(TIMEOUT_MS)) {
                received++;
                System.out.printf("reply from %s: seq=%d time=%.2f ms%n", address.getHostAddress(), seq,
                        (System.nanoTime() - start) / 1e6);
            } else {
                System.out.printf("no reply from %s: seq=%d%n", address.getHostAddress(), seq);
            }
            System.out.flush();
            Thread.sleep(INTERVAL_MS);
        }
        System.out.println("--- " + args[0] + " ping statistics ---");
        System.out.println(COUNT + " packets transmitted, " + received + " received");
        System.exit(received > 0 ? 0 : 1);
    }
}
