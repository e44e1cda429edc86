// Stand-in for the Knox SDK type of this name, which these machines lack: a Context wrapper that
// carries the Knox VPN profile hint. Only the members the app calls.
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A Context that goes to VpnService.prepare and KeyChain in place of the service it wraps,
 * carrying the Knox profile it acts for.
 */
public class GenericVpnContext extends ContextWrapper {
    private String mProfileName;
    private boolean mKnoxProfile;

    public GenericVpnContext(Context base) {
        super(base);
    }

    public void setGenericVpnParams(String profileName, boolean knoxProfile) {
        mProfileName = profileName;
        mKnoxProfile = knoxProfile;
    }
}
