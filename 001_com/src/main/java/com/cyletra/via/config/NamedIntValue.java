package com.cyletra.via.config;

/**
 * A name paired with an int; both are compared in equals.
 */
public class NamedIntValue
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
        if (!(o instanceof NamedIntValue))
        {
            return false;
        }

        NamedIntValue that = (NamedIntValue)o;

        return !(name == null ? that.name != null : !name.equals(that.name)) && value == that.value;
    }

    @Override
    public int hashCode()
    {
        // Throws; not hashable.
        throw new UnsupportedOperationException();
    }
}
