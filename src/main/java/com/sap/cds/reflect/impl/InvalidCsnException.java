package com.sap.cds.reflect.impl;

import com.sap.cds.CdsException;

/**
 * Thrown when a definition of the CSN cannot be read. The readers report it and skip the
 * definition.
 */
public class InvalidCsnException extends CdsException {

	private static final long serialVersionUID = 1L;

	public InvalidCsnException(String message) {
		super(message);
	}
}
