/*
 * Wraps android.util.Log behind one static switch. While isLoggingDisabled is true, every method
 * returns 0 and writes nothing; otherwise it forwards its arguments and returns the platform
 * call's result. The level constants hold the same values as the android.util.Log priorities.
 */
package com.cyletra.via;

public class Log {

	/**
	 * Package-visible and static, so setIsLoggingDisabled changes it for every caller at once.
	 */
	static boolean isLoggingDisabled = false;

    /**
     * The methods here do not read these constants; each picks its level by method name.
     */
    public static final int VERBOSE =2;
    public static final int DEBUG=3;
    public static final int INFO=4;
    public static final int WARN=5;
    public static final int ERROR=6;
    public static final int ASSERT=7;

    public static int d(String tag,String msg){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.d(tag,msg);
    }
    public static int e(String tag,String msg){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.e(tag,msg);
    }
    public static int i(String tag,String msg){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.i(tag,msg);
    }
    public static int v(String tag,String msg){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.v(tag,msg);
    }

    public static int w(String tag,String msg){
        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.w(tag,msg);
    }

    public static int wtf(String tag,String msg){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.wtf(tag,msg);
    }
    public static int d(String tag,String msg, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.d(tag,msg,t);
    }

    public static int e(String tag,String msg, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.e(tag,msg,t);
    }
    public static int i(String tag,String msg, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.i(tag,msg,t);
    }
    public static int v(String tag,String msg, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.v(tag,msg,t);
    }

    public static int w(String tag,String msg, Throwable t){
        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.w(tag,msg,t);
    }

    /**
     * The Throwable-only overloads forward to the matching platform methods that take no message.
     */
    public static int wtf(String tag, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.wtf(tag,t);
    }
    public static int w(String tag, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.w(tag,t);
    }
    public static int wtf(String tag,String msg, Throwable t){

        if (isLoggingDisabled)
            return 0;
        else
            return android.util.Log.wtf(tag,msg,t);
    }

    
	public static boolean isIsLoggingDisabled() {
		return isLoggingDisabled;
	}

	/**
	 * Takes effect on the next logging call from any class.
	 */
	public static void setIsLoggingDisabled(boolean isLoggingDisabled) {
		Log.isLoggingDisabled = isLoggingDisabled;
	}
}
