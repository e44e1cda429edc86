package com.cytalia.via.config;

/**
 * One rdn of the profile: parts of a certificate subject name; any field may be left null.
 */
public final class VpnAuthCredentials {
    public String commonName; // rdn_cn
    public String organization; // rdn_o
    public String organizationalUnit; // rdn_ou
    public String country; // rdn_c
}
