package com.sap.cds.reflect;

import com.sap.cds.CdsException;

/**
 * Thrown when a model lookup fails.
 */
public class CdsReflectiveOperationException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsReflectiveOperationException(String message) {
		super(message);
	}

}
