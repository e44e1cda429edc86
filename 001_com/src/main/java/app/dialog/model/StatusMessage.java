/*
 * Status entry pairing a Status level with message text and a timestamp fixed when it is built.
 */
package app.dialog.model;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StatusMessage {
	private Status Status;
	public Status getStatus() {
		return Status;
	}

	private String Message;
	public String getMessage() {
		return Message;
	}

	private String timestamp; 
	public String getTimestamp() {
		return timestamp;
	}

	public StatusMessage(Status status, String message) {
		this.Status = status;
		this.Message = message;
	    // Yields 12-hour time with AM/PM marker and four trailing spaces, e.g. "02:05:09 PM    ".
	    Format formatter = new SimpleDateFormat("hh:mm:ss aa    ");
	    this.timestamp = formatter.format(new Date()).toString();
	}
}
