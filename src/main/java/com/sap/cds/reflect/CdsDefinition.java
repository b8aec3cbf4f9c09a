package com.sap.cds.reflect;

import java.util.function.Predicate;

/**
 * A named definition of a model. Its qualified name is its qualifier and its name joined by a dot.
 */
public interface CdsDefinition extends CdsAnnotatable {

	default String getQualifiedName() {
		String qualifier = getQualifier();
		return qualifier.isEmpty() ? getName() : qualifier + "." + getName();
	}

	String getName();

	default String getQualifier() {
		String qualifiedName = getQualifiedName();
		int dot = qualifiedName.lastIndexOf('.');
		return dot < 0 ? "" : qualifiedName.substring(0, dot);
	}

	CdsKind getKind();

	/**
	 * Calls the visitor's method for this definition's kind; definitions without one are skipped.
	 */
	default void accept(CdsVisitor visitor) {
	}

	default <T extends CdsDefinition> T as(Class<T> type) {
		return type.cast(this);
	}

	/**
	 * Tests whether a definition lies in the given namespace.
	 */
	static Predicate<CdsDefinition> byNamespace(String namespace) {
		String prefix = namespace + ".";
		return d -> d.getQualifiedName().startsWith(prefix);
	}

}
