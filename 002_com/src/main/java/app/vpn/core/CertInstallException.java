/*
 * Exception type the certificate store and install code throw, with a message and, optionally, the
 * underlying cause.
 */
package app.vpn.core;

import com.cytalia.via.AppException;

public class CertInstallException extends AppException {
    public CertInstallException(String message) {
        super(message);
    }

    public CertInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
