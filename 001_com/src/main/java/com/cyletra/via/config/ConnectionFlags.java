/*
 * Plain holder of per-connection options, with value equality over all five fields.
 */
package com.cyletra.via.config;

public class ConnectionFlags
{
    public int retryCount;
    public boolean autoReconnect;
    public boolean splitTunnel;
    public boolean natKeepalive;
    public boolean ipv6Enabled;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ConnectionFlags))
        {
            return false;
        }

        ConnectionFlags that = (ConnectionFlags)o;

        return retryCount == that.retryCount
            && autoReconnect == that.autoReconnect
            && splitTunnel == that.splitTunnel
            && natKeepalive == that.natKeepalive
            && ipv6Enabled == that.ipv6Enabled;
    }

    @Override
    public int hashCode()
    {
        // Always throws, so placing an instance in a HashMap or HashSet fails; compare with equals
        // instead.
        throw new UnsupportedOperationException();
    }
}
