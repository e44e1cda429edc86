package com.cytalia.via;

/**
 * Wraps exceptions from the application so that the custom string message can
 * be retrieved from the {@link Throwable#getMessage()} method of the exception.
 * 
 * <p>An application error code can be passed when constructing the exception to
 * be used by the UI to determine a customized error message.
 */
public class AppException extends Exception {
    /**
     * Value is fixed so serialized instances stay compatible; change it only when the serialized
     * form changes.
     */
    private final static long serialVersionUID = -6727807483698842827L;

    // Application error code and arguments provided to the error message
    private int mMessageCode;
    private Object[] mMessageArgs;
    
    /**
     * Leaves the message code at 0 and the arguments null, so callers reading them must handle
     * both.
     */
    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public Object[] getMessageArgs() {
    	return mMessageArgs;
    }
    
    public int getMessageCode() {
    	return mMessageCode;
    }
    
    /**
     * With no trailing arguments, varargs yields an empty array rather than null.
     */
    public AppException(String detailMessage, int messageCode, Object... args) {
        super(detailMessage);
        mMessageCode = messageCode;
        mMessageArgs = args;
    }
    
    public AppException(String detailMessage, Throwable throwable, int messageCode, Object... args) {
        super(detailMessage, throwable);
        mMessageCode = messageCode;
        mMessageArgs = args;
    }
    
    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }
}
