package com.sap.cds.ql;

import com.sap.cds.CdsException;

/**
 * Thrown for data that does not fit the type of its element.
 */
public class CdsDataException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
