package com.sap.cds;

/**
 * Thrown when a {@link CdsJsonConverter} cannot parse or write JSON.
 */
public class CdsJsonConverterException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsJsonConverterException(String message) {
		super(message);
	}

	public CdsJsonConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
