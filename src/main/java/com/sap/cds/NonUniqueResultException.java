package com.sap.cds;

/**
 * Thrown when a {@link Result} that must hold one row holds more.
 */
public class NonUniqueResultException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public NonUniqueResultException(String message) {
		super(message);
	}
}
