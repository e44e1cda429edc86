package com.cytalia.via.config;

/**
 * One controller of the profile: hostname is the public host (IKE peer), internalIp its internal
 * IP (probe, heartbeat, config update, logo), description its description. Compared on all three,
 * with nulls counted equal.
 */
public class ControllerEntry
{
    public String hostname;
    public String internalIp;
    public String description;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ControllerEntry))
        {
            return false;
        }

        ControllerEntry that = (ControllerEntry)o;

        return !(hostname == null ? that.hostname != null : !hostname.equals(that.hostname))
            && !(internalIp == null ? that.internalIp != null : !internalIp.equals(that.internalIp))
            && !(description == null ? that.description != null : !description.equals(that.description));
    }

    @Override
    public int hashCode()
    {
        // Throws, so instances must not be put in hash-based collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        // Shows only the description.
        return description;
    }
}
