package com.cytalia.via.config;

/**
 * Plain holder of login inputs; any field may be left null.
 */
public final class VpnAuthCredentials {
    public String username;
    public String password;
    public String certificatePath;
    public String privateKeyPath;
}
