/*
 * AppException subtype that only forwards a message and optional cause to it.
 */
package cert;

import com.cyletra.via.AppException;

public class AppErrorException extends AppException {

	public AppErrorException(String message) {
		super(message);
	}

	public AppErrorException(String message, Throwable exception) { super (message, exception); }
}
