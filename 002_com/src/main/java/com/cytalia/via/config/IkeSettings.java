package com.cytalia.via.config;

/**
 * IKE proposal settings. equals compares id, enabled, authType and the algorithm, key length and
 * lifetime fields; peerAddress, compressionEnabled and identity are not compared.
 */
public class IkeSettings {
    public int id; // ike_version
    public boolean enabled; // ishex_psk
    public String peerAddress; // psk_encrypted
    public boolean compressionEnabled; // ak_psk_encrypted given: AES key (AK mode)
    public IkeAuthenticationType authType;
    public String identity; // ak_psk_encrypted
    public int dhGroup; // priority
    public String cipher; // encryption
    public String hashAlgorithm; // hash
    public int keyLength; // keylen
    public String prfAlgorithm; // group
    public String keyExchange; // lifetime_units
    public int lifetime; // lifetime

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IkeSettings)) return false;
    
        IkeSettings that = (IkeSettings) o;
    
        if (id != that.id) return false;
        // authType is an enum, so equals here amounts to an identity check.
        if (authType != null ? !authType.equals(that.authType) : that.authType != null)
            return false;
        if (dhGroup != that.dhGroup) return false;
        if (cipher != null ? !cipher.equals(that.cipher) : that.cipher != null) return false;
        if (hashAlgorithm != null ? !hashAlgorithm.equals(that.hashAlgorithm) : that.hashAlgorithm != null)
            return false;
        if (prfAlgorithm != null ? !prfAlgorithm.equals(that.prfAlgorithm) : that.prfAlgorithm != null)
            return false;
        if (keyExchange != null ? !keyExchange.equals(that.keyExchange) : that.keyExchange != null)
            return false;
        if (lifetime != that.lifetime) return false;
        if (keyLength != that.keyLength) return false;
        if (enabled != that.enabled) return false;
    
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
