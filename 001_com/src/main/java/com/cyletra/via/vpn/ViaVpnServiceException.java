package com.cyletra.via.vpn;

import com.cyletra.via.AppException;

/**
 * Application specific exception for the VIA VPN service.
 * 
 */
public class ViaVpnServiceException extends AppException
{
    /** Serial UID */
    private static final long serialVersionUID = -8052999744238548420L;

    /**
     * Exception constructor with simple message and originating cause exception.
     */
    public ViaVpnServiceException(final String message, final Throwable cause)
    {
        // Keeps the message and the original cause.
        super(message, cause);
    }

    /**
     * Exception constructor with simple message.
     */
    public ViaVpnServiceException(final String message)
    {
        super(message);
    }

    /**
     * Exception constructor with originating cause exception.
     */
    public ViaVpnServiceException(final Throwable cause)
    {
        super(cause);
    }

    /**
     * Exception constructor with message and error code.
     */
    public ViaVpnServiceException(final String message, final int errorCode)
    {
        // Uses an empty argument array, since the message has no format arguments.
        super(message, errorCode, new Object[0]);
    }
}
