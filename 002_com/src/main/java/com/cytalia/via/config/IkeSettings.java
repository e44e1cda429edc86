package com.cytalia.via.config;

/**
 * IKE proposal settings. equals compares ikeVersion, pskIsHex, authType and the algorithm, key
 * length and lifetime fields; pskEncrypted, akMode and akPskEncrypted are not compared.
 */
public class IkeSettings {
    public int ikeVersion; // ike_version
    public boolean pskIsHex; // ishex_psk
    public String pskEncrypted; // psk_encrypted
    public boolean akMode; // ak_psk_encrypted given: AES key (AK mode)
    public IkeAuthenticationType authType;
    public String akPskEncrypted; // ak_psk_encrypted
    public int priority; // priority
    public String encryption; // encryption
    public String hashAlgorithm; // hash
    public int keyLength; // keylen
    public String dhGroup; // group
    public String lifetimeUnits; // lifetime_units
    public int lifetime; // lifetime

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IkeSettings)) return false;
    
        IkeSettings that = (IkeSettings) o;
    
        if (ikeVersion != that.ikeVersion) return false;
        // authType is an enum, so equals here amounts to an identity check.
        if (authType != null ? !authType.equals(that.authType) : that.authType != null)
            return false;
        if (priority != that.priority) return false;
        if (encryption != null ? !encryption.equals(that.encryption) : that.encryption != null) return false;
        if (hashAlgorithm != null ? !hashAlgorithm.equals(that.hashAlgorithm) : that.hashAlgorithm != null)
            return false;
        if (dhGroup != null ? !dhGroup.equals(that.dhGroup) : that.dhGroup != null)
            return false;
        if (lifetimeUnits != null ? !lifetimeUnits.equals(that.lifetimeUnits) : that.lifetimeUnits != null)
            return false;
        if (lifetime != that.lifetime) return false;
        if (keyLength != that.keyLength) return false;
        if (pskIsHex != that.pskIsHex) return false;
    
        return true;
    }

    /**
     * Always throws, so instances cannot serve as keys in hash-based collections.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
