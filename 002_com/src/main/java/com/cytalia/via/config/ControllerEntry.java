package com.cytalia.via.config;

/**
 * Value type compared on level, source and message, with nulls counted equal.
 */
public class ControllerEntry
{
    public String level;
    public String source;
    public String message;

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

        return !(level == null ? that.level != null : !level.equals(that.level))
            && !(source == null ? that.source != null : !source.equals(that.source))
            && !(message == null ? that.message != null : !message.equals(that.message));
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
        // Shows only the message text.
        return message;
    }
}
