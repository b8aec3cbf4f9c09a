package com.sap.cds;

/**
 * Thrown when a {@link Result} that must hold a row is empty.
 */
public class EmptyResultException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public EmptyResultException(String message) {
		super(message);
	}
}
