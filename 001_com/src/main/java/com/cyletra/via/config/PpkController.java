/*
 * Holds a controller's name, PPK identifier and PPK value as read from a PPK profile.
 */
package com.cyletra.via.config;

import java.util.Objects;

public class PpkController
{
    public String name;
    public String ppkId;
    public String ppkValue;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof PpkController))
        {
            return false;
        }

        PpkController that = (PpkController)o;

        // Compares ppkId and ppkValue by string content; name is ignored.
        return Objects.equals(ppkId, that.ppkId) && Objects.equals(ppkValue, that.ppkValue);
    }

    @Override
    public int hashCode()
    {
        // Always throws UnsupportedOperationException, so placing an instance in a HashMap or
        // HashSet fails.
        throw new UnsupportedOperationException();
    }
}
