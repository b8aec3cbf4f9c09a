package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Thrown for a statement or CQN text that is not well-formed or not supported.
 */
public class CqnSyntaxException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CqnSyntaxException(String message) {
		super(message);
	}

	public CqnSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
