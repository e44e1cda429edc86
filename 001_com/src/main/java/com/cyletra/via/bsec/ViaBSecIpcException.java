/*
 * Signals a failure communicating with the bSec service; the no-argument and cause-only
 * constructors fall back to a fixed default message, and every constructor leads to the
 * message-and-cause form.
 */
package com.cyletra.via.bsec;

import com.cyletra.via.AppException;

public class ViaBSecIpcException extends AppException {
    private static final long serialVersionUID = -83893284640694462L;

    public ViaBSecIpcException() {
        this((Throwable) null);
    }
    
    public ViaBSecIpcException(Throwable cause) {
        this("VIA bSec service communication error", cause);
    }

    public ViaBSecIpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public ViaBSecIpcException(String message) {
        this(message, null);
    }

}
