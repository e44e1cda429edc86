/*
 * Log record pairing a Status and a message with the time it was created, stored as formatted
 * text.
 */
package model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEntry {
private Status status;
private String  message;
private String timestamp;

public LogEntry(Status status, String message) {
    this.status = status;
    this.message = message;
    // 12-hour time with an AM/PM marker, padded with trailing spaces, in the default locale, for
    // example "03:07:09 PM    ".
    this.timestamp = new SimpleDateFormat("hh:mm:ss aa    ").format((new Date()));
}

public String getMessage() {
    return this.message;
}

public String getTimestamp() {
    return this.timestamp;
}

public Status getStatus() {
    return status;
}
}
