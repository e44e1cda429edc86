/*
 * Lists the five VPN connection states, each tied to the string resource that the UI shows for it
 * through getStringRid().
 */
package com.cytalia.via.vpn;

import com.cytalia.via.R;

public enum VpnState {

    CONNECTED(R.string.state_connected), 
    DISCONNECTED(R.string.state_disconnected), 
    CONNECTING(R.string.state_connecting),
    DISCONNECTING(R.string.state_disconnecting), 
    SUSPENDED(R.string.state_suspended);

    private final int strRid;

    private VpnState(int strRid) {
        this.strRid = strRid;
    }

    public int getStringRid() {
        return strRid;
    }
}
