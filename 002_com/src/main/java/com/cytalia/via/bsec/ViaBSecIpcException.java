/*
 * Checked exception for failures talking to the bSec supplicant; every constructor chains to the
 * message-and-cause form.
 */
package com.cytalia.via.bsec;

import com.cytalia.via.AppException;

/** Used for communication with bSec supplicant. */
public class ViaBSecIpcException extends AppException {
	private static final long serialVersionUID = -83893284640694462L;

	/**
	 * The cast selects the Throwable overload, which gives the default message and no cause.
	 */
	public ViaBSecIpcException() {
		this((Throwable)null);
	}

	public ViaBSecIpcException(Throwable cause) {
		this("VIA bSec service communication error", cause);
	}

	public ViaBSecIpcException(String detailedMessage) {
		this(detailedMessage, null);
	}

	public ViaBSecIpcException(String detailedMessage, Throwable cause) {
		super(detailedMessage, cause);
	}

}
