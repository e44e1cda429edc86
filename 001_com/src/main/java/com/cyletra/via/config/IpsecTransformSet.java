/*
 * One named pairing of encryption and hash algorithm strings, compared on all three fields with
 * two nulls counted equal.
 */
package com.cyletra.via.config;

public class IpsecTransformSet
{
    public String name;
    public String encryption;
    public String hash;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof IpsecTransformSet))
        {
            return false;
        }

        IpsecTransformSet that = (IpsecTransformSet)o;

        return !(name == null ? that.name != null : !name.equals(that.name))
            && !(encryption == null ? that.encryption != null : !encryption.equals(that.encryption))
            && !(hash == null ? that.hash != null : !hash.equals(that.hash));
    }

    @Override
    public int hashCode()
    {
        // Always throws; hash-based collections cannot hold instances.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        // Example: name "ts1", encryption "aes" and hash null give IpsecTransformSet{name='ts1',
        // encryption='aes', hash='null'}.
        return "IpsecTransformSet{" +
            "name='" + name + '\'' +
            ", encryption='" + encryption + '\'' +
            ", hash='" + hash + '\'' +
            '}';
    }
}
