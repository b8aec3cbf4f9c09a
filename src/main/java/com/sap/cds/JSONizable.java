package com.sap.cds;

/**
 * An object that can write itself as JSON text.
 */
public interface JSONizable {

	String toJson();
}
