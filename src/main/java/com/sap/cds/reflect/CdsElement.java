package com.sap.cds.reflect;

/**
 * An element of a structured type, bound to the type that declares it.
 */
public interface CdsElement extends CdsElementDefinition {

	<T extends CdsDefinition> T getDeclaringType();

	default String getQualifiedName() {
		return getDeclaringType().getQualifiedName() + "." + getName();
	}

}
