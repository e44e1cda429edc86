package com.cytalia.via.config;

/**
 * One controller of the profile: hostname is the public host (IKE peer), address its internal IP
 * (probe, heartbeat, config update, logo), name its description. Compared on all three, with
 * nulls counted equal.
 */
public class ControllerEntry
{
    public String hostname;
    public String address;
    public String name;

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
            && !(address == null ? that.address != null : !address.equals(that.address))
            && !(name == null ? that.name != null : !name.equals(that.name));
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
        return name;
    }
}
