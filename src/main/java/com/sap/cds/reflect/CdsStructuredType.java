package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A type with named elements: a structured type, aspect, entity or event.
 */
public interface CdsStructuredType extends CdsType {

	Stream<CdsElement> elements();

	/**
	 * Finds an element by its name or by a dotted path through structured elements.
	 */
	Optional<CdsElement> findElement(String path);

	CdsElement getElement(String name);

	CdsElement getAssociation(String name);

	/**
	 * The target of the association, or the structured type, that the path leads to.
	 */
	<S extends CdsStructuredType> S getTargetOf(String path);

	default Optional<CdsElement> findAssociation(String name) {
		return findElement(name).filter(e -> e.getType().isAssociation());
	}

	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	default Stream<CdsElement> associations() {
		return elements().filter(e -> e.getType().isAssociation());
	}

	default Stream<CdsElement> nonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation());
	}

	/**
	 * The non-association elements that are not virtual.
	 */
	default Stream<CdsElement> concreteNonAssociationElements() {
		return nonAssociationElements().filter(e -> !e.isVirtual());
	}

	@Override
	default boolean isStructured() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
