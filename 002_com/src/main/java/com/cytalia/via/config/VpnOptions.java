package com.cytalia.via.config;

/**
 * Tunnel mode plus option flags. equals compares all five fields; hashCode always throws, so do
 * not use these as hash keys.
 */
public class VpnOptions {
    public int mode; // via_max_reconnect_attempts
    public boolean allowRoaming; // via_auto_login
    public boolean allowNat; // via_split_tunneling
    public boolean allowDpd; // via_client_logging
    public boolean allowFragment; // via_save_passwords

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnOptions)) return false;

        VpnOptions that = (VpnOptions) o;

        if (mode != that.mode) return false;
        if (allowRoaming != that.allowRoaming) return false;
        if (allowNat != that.allowNat) return false;
        if (allowFragment != that.allowFragment) return false;
        return allowDpd == that.allowDpd;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
