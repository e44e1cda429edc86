/*
 * Connection-failure exception whose constructors all end in the two-argument form; the
 * no-argument and Throwable forms default the message to "Connection failed", and the message-only
 * form passes a null cause.
 */
package com.cytalia.via;

/**
 * Application exception/error message associated with connection failures. 
 * 
 * @see AppException
 */
public class ConnectionException extends AppException {
	private static final long serialVersionUID = -5510344297308669562L;

	public ConnectionException() {
		this((Throwable) null);
	}

	public ConnectionException(String detailMessage) {
		this(detailMessage, null);
	}
	
	public ConnectionException(Throwable throwable) {
		this("Connection failed", throwable);
	}
	
	public ConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
