package com.cyletra.via.vpn;

import com.cyletra.via.R;

/**
 * VPN connection States handled in VIA application.
 */
public enum VpnState
{
    /**
     * SUSPENDED reuses the disconnected text, so a suspended VPN looks disconnected to the user.
     */
    CONNECTED(R.string.state_connected), DISCONNECTED(R.string.state_disconnected), CONNECTING(
            R.string.state_connecting), DISCONNECTING(R.string.state_disconnecting), SUSPENDED(
            R.string.state_disconnected); // suspended is displayed as disconnected

    private final int strRid;

    private VpnState(int strId)
    {
        this.strRid = strId;
    }

    /**
     * Gets the resource identifier of the descriptive text of this state.
     */
    public int getStringRid()
    {
        // The value is a string resource id; it must be resolved with getString before display.
        return strRid;
    }
}
