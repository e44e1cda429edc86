/*
 * Exception for invalid config input; every constructor ends in the (message, cause) one.
 */
package com.cyletra.via.config;

import com.cyletra.via.AppException;

public final class ConfigParseException extends AppException
{
    public ConfigParseException()
    {
        this((Throwable)null);
    }

    public ConfigParseException(String message)
    {
        this(message, null);
    }

    /**
     * Also reached by the no-argument form with a null cause; supplies the default message.
     */
    public ConfigParseException(Throwable cause)
    {
        this("Invalid VIA config format", cause);
    }

    public ConfigParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
