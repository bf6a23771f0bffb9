package com.google.jplurk.exception;

/** A Plurk API call failed: the request could not be sent, or the server refused it. */
public class PlurkException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlurkException(String message) {
		super(message);
	}

	public PlurkException(Throwable cause) {
		super(cause);
	}
}
