package com.sap.cds;

/**
 * Base class of the exceptions this library throws.
 */
public class CdsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CdsException(String message) {
		super(message);
	}

	public CdsException(String message, Throwable cause) {
		super(message, cause);
	}
}
