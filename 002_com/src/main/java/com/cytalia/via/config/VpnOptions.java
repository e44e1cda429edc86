package com.cytalia.via.config;

/**
 * Reconnect attempt limit plus option flags. equals compares all five fields; hashCode always
 * throws, so do not use these as hash keys.
 */
public class VpnOptions {
    public int maxReconnectAttempts; // via_max_reconnect_attempts
    public boolean autoLogin; // via_auto_login
    public boolean splitTunneling; // via_split_tunneling
    public boolean clientLogging; // via_client_logging
    public boolean savePasswords; // via_save_passwords

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnOptions)) return false;

        VpnOptions that = (VpnOptions) o;

        if (maxReconnectAttempts != that.maxReconnectAttempts) return false;
        if (autoLogin != that.autoLogin) return false;
        if (splitTunneling != that.splitTunneling) return false;
        if (savePasswords != that.savePasswords) return false;
        return clientLogging == that.clientLogging;
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
