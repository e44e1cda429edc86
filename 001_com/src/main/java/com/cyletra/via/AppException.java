/*
 * Checked exception for the app that can carry an integer message code and format arguments
 * besides the usual message and cause. The constructors that take no code leave the code at 0 and
 * the arguments null.
 */
package com.cyletra.via;

public class AppException extends Exception {

	private static final long	serialVersionUID	= -6727807483698842827L;
	private int					mMessageCode;
	private Object[]			mMessageArgs;

	public AppException(String message) {
		super(message);
	}

	public AppException(String message, int messageCode, Object... messageArgs) {
		super(message);
		mMessageCode = messageCode;
		// The varargs array is stored by reference, so getMessageArgs returns the same array the
		// caller passed or the one Java built for the call.
		mMessageArgs = messageArgs;
	}

	public AppException(String message, Throwable cause, int messageCode, Object... messageArgs) {
		super(message, cause);
		mMessageCode = messageCode;
		mMessageArgs = messageArgs;
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppException(Throwable cause) {
		super(cause);
	}

	public Object[] getMessageArgs() {
		return mMessageArgs;
	}

	public int getMessageCode() {
		return mMessageCode;
	}
}
