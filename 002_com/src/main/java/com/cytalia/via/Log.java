/*
 * Wraps android.util.Log behind one static switch: while it is set, every method returns 0 without
 * writing anything, and otherwise it forwards the call and returns android's result. The priority
 * constants copy android's values, so callers need only this class.
 */
package com.cytalia.via;

public class Log {
	/**
	 * Process-wide and read on every call, so flipping it through setIsLoggingDisabled affects all
	 * threads' later log calls at once.
	 */
	static boolean isLoggingDisabled = false;

	/**
	 * Like every method below, it returns 0 when logging is disabled and android's result
	 * otherwise.
	 */
	public static int d(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.d(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.d(tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.e(tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.i(tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.i(tag, msg, tr);
	}

	/**
	 * Reports the same static flag the log methods test.
	 */
	public static boolean isIsLoggingDisabled() {
		return isLoggingDisabled;
	}

	public static void setIsLoggingDisabled(boolean isLoggingDisabled) {
		Log.isLoggingDisabled = isLoggingDisabled;
	}

	public static int v(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.v(tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.v(tag, msg, tr);
	}

	public static int w(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.w(tag, msg);
	}

	public static int w(String tag, String msg, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.w(tag, msg, tr);
	}

	/**
	 * The tag-plus-throwable form logs the stack trace with no message.
	 */
	public static int w(String tag, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.w(tag, tr);
	}

	/**
	 * wtf forwards to android's what-a-terrible-failure logging, which can do more than write a
	 * line, depending on the platform's settings.
	 */
	public static int wtf(String tag, Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.wtf(tag, tr);
	}

	public static int wtf(String tag, String msg) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.wtf(tag, msg);
	}

	public static int wtf(String tag, String msg,Throwable tr) {
		if ( isLoggingDisabled == true )
			return 0;

		return android.util.Log.wtf(tag, msg, tr);
	}

    /**
     * Priority constant for the println method; use Log.d.
     */
    public static final int DEBUG = android.util.Log.DEBUG;

    /**
     * Priority constant for the println method; use Log.e.
     */
    public static final int ERROR = android.util.Log.ERROR;

    /**
     * Priority constant for the println method; use Log.i.
     */
    public static final int INFO = android.util.Log.INFO;

    /**
     * Priority constant for the println method.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;

    /**
     * Priority constant for the println method; use Log.w.
     */
    public static final int WARN = android.util.Log.WARN;

	/**
	 * Priority constant for the println method; use Log.wtf.
	 */
	public static final int ASSERT = android.util.Log.ASSERT;

}
