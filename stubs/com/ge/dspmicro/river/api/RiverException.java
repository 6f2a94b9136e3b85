// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.river.api;

/** Failure of a river. */
public class RiverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RiverException(String message) {
		super(message);
	}

	public RiverException(String message, Throwable cause) {
		super(message, cause);
	}

	public RiverException(Throwable cause) {
		super(cause);
	}
}
