package com.sap.cds.reflect;

import java.util.Locale;

/**
 * Thrown when a model holds no definition of the given kind and name.
 */
public class CdsDefinitionNotFoundException extends CdsReflectiveOperationException {

	private static final long serialVersionUID = 1L;

	public CdsDefinitionNotFoundException(CdsKind kind, String qualifiedName) {
		super("No " + kind.name().toLowerCase(Locale.US) + " with name '" + qualifiedName + "' found in the CDS model");
	}

}
