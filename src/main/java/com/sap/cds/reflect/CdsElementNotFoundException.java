package com.sap.cds.reflect;

/**
 * Thrown when a definition has no element of the given name.
 */
public class CdsElementNotFoundException extends CdsReflectiveOperationException {

	private static final long serialVersionUID = 1L;

	public CdsElementNotFoundException(String name, CdsDefinition definition) {
		super("No element with name '" + name + "' found in '" + definition.getQualifiedName() + "'");
	}

}
