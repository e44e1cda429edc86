package com.cytalia.via.config;

import java.util.Date;
import java.util.List;

/**
 * Parsed PPK data with its parse time.
 */
public class ConnectionConfig
{
    public List<PpkController> controllers;
    public Date lastUpdated;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof ConnectionConfig))
        {
            return false;
        }

        ConnectionConfig that = (ConnectionConfig)o;

        // Equal only when both hold the very same controllers list object; lastUpdated is ignored.
        return !(controllers != that.controllers);
    }

    @Override
    public int hashCode()
    {
        throw new UnsupportedOperationException();
    }
}
