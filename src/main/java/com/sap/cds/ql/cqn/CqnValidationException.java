package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Thrown for a statement that is well-formed but invalid, such as a negative limit.
 */
public class CqnValidationException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CqnValidationException(String message) {
		super(message);
	}
}
