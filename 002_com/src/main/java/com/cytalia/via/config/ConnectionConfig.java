/*
 * Mutable holder of a controller list and a Date.
 */
package com.cytalia.via.config;

import java.util.Date;
import java.util.List;

public class ConnectionConfig
{
    /**
     * Compared through List.equals, so order and each element's equals matter; a null list equals
     * only another null list.
     */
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

        // Equal when both hold equal controllers lists; lastUpdated is ignored.
        return controllers != null ? controllers.equals(that.controllers) : that.controllers == null;
    }

    @Override
    public int hashCode()
    {
        // Always throws; hash-based collections cannot hold instances.
        throw new UnsupportedOperationException();
    }
}
