/*
 * Mutable holder of IKE negotiation settings with field-by-field equality.
 */
package com.cyletra.via.config;

public class IkeSettings
{
    public int version;
    public IkeAuthType authType;
    public int dhGroup;
    public String localId;
    public String remoteId;
    public String certificateName;
    public String caName;
    public int lifetime;
    public int keepAlive;
    public String username;
    public String password;
    public boolean compression;
    public boolean natTraversal;

    /**
     * Compares version, authType, dhGroup, localId, remoteId, certificateName, caName, lifetime,
     * keepAlive and compression; username, password and natTraversal are not compared. A string
     * pair matches when both are null or equals holds. authType is an enum, so its equals is
     * identity.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof IkeSettings))
        {
            return false;
        }

        IkeSettings that = (IkeSettings)o;

        return version == that.version &&
                (authType == null ? that.authType == null : authType.equals(that.authType)) &&
                dhGroup == that.dhGroup &&
                !(localId == null ? that.localId != null : !localId.equals(that.localId)) &&
                !(remoteId == null ? that.remoteId != null : !remoteId.equals(that.remoteId)) &&
                !(certificateName == null ? that.certificateName != null : !certificateName.equals(that.certificateName)) &&
                !(caName == null ? that.caName != null : !caName.equals(that.caName)) &&
                lifetime == that.lifetime &&
                keepAlive == that.keepAlive &&
                compression == that.compression;
    }

    @Override
    public int hashCode()
    {
        // Always throws UnsupportedOperationException; storing an instance in a hash-based
        // collection fails.
        throw new UnsupportedOperationException();
    }
}
