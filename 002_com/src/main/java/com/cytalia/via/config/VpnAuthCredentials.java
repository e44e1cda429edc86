package com.cytalia.via.config;

/**
 * Plain holder of login inputs; any field may be left null.
 */
public final class VpnAuthCredentials {
    public String username; // rdn_cn
    public String password; // rdn_o
    public String certificatePath; // rdn_ou
    public String privateKeyPath; // rdn_c
}
