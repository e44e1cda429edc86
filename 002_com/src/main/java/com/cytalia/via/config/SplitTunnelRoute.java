package com.cytalia.via.config;

/**
 * A name paired with an int; both are compared in equals.
 */
public class SplitTunnelRoute
{
    public String name;
    public int value;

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

        return !(name == null ? that.name != null : !name.equals(that.name)) && value == that.value;
    }

    @Override
    public int hashCode()
    {
        // Throws; not hashable.
        throw new UnsupportedOperationException();
    }
}
