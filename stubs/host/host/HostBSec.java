/*
 * Stand-in for the bSec kernel device (/dev/bsec) that the app looks for before it offers the
 * bSec supplicant, as a Robolectric shadow of the app's check (registered in
 * robolectric.properties): the device this host plays has the device, and no node is made.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cytalia.via.bsec.ViaBSecSupplicantAgent", isInAndroidSdk = false)
public class HostBSec {
    @Implementation
    protected static boolean isBSecDevicePresent() {
        return true;
    }
}
