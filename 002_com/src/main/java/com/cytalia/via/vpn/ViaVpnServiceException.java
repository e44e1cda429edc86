/*
 * Subtype of AppException whose four constructors pass a message, a cause, both, or a message with
 * an integer error code straight to AppException.
 */
package com.cytalia.via.vpn;

import com.cytalia.via.AppException;

public class ViaVpnServiceException extends AppException {

    private static final long serialVersionUID = -8052999744238548420L;

    public ViaVpnServiceException(String message) {
        super(message);
    }

    public ViaVpnServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ViaVpnServiceException(Throwable cause) {
        super(cause);
    }

    public ViaVpnServiceException(String message, int errorCode) {
        // The error-code form passes an empty argument array as the third parameter.
        super(message, errorCode, new Object[0]);
    }
}
