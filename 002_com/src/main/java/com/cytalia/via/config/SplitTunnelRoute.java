/*
 * Mutable public-field value type; a null address matches only another null address.
 */
package com.cytalia.via.config;

/**
 * One split-tunnel route: network address and prefix length; both are compared in equals.
 */
public class SplitTunnelRoute
{
    public String address;
    public int prefixLength;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof SplitTunnelRoute))
        {
            return false;
        }

        SplitTunnelRoute that = (SplitTunnelRoute)o;

        return !(address == null ? that.address != null : !address.equals(that.address)) && prefixLength == that.prefixLength;
    }

    @Override
    public int hashCode()
    {
        // Always throws UnsupportedOperationException, so placing an instance in a HashMap or
        // HashSet fails; compare with equals instead.
        throw new UnsupportedOperationException();
    }
}
