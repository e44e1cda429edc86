/*
 * One named transform with its encryption and hash, kept in IpsecParameters.transformSets, whose
 * list equality calls equals here element by element.
 */
package com.cytalia.via.config;

public class IpsecTransformSet {
    public String name;
    public String encryption;
    public String hash;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IpsecTransformSet)) return false;

        IpsecTransformSet that = (IpsecTransformSet) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (encryption != null ? !encryption.equals(that.encryption) : that.encryption != null)
            return false;

        // All three fields must match; two nulls in the same field count as equal.
        return hash != null ? hash.equals(that.hash) : that.hash == null;

    }

    @Override
    public int hashCode() {
        // Always throws, so hash-based collections cannot hold these.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "IpsecTransformSet{" +
                "name='" + name + '\'' +
                ", encryption='" + encryption + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }
}
