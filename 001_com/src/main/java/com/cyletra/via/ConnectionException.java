/*
 * Checked AppException for connection failures. The no-argument and cause-only constructors use
 * the message "Connection failed", and no constructor sets a message code, so it stays 0.
 */
package com.cyletra.via;

public class ConnectionException extends AppException {

	private static final long	serialVersionUID	= -5510344297308669562L;

	public ConnectionException() {
		this((Throwable) null);
	}

	public ConnectionException(String message) {
		this(message, null);
	}

	public ConnectionException(Throwable cause) {
		this("Connection failed", cause);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
