package com.sap.cds.reflect;

import java.util.Locale;

/**
 * Thrown when an entity has no bound action or function of the given name.
 */
public class CdsOperationNotFoundException extends CdsReflectiveOperationException {

	private static final long serialVersionUID = 1L;

	public CdsOperationNotFoundException(CdsKind kind, String name, CdsDefinition definition) {
		super("No " + kind.name().toLowerCase(Locale.US) + " with name '" + name + "' found in '"
				+ definition.getQualifiedName() + "'");
	}

}
