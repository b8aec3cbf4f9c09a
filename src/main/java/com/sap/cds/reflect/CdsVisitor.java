package com.sap.cds.reflect;

/**
 * Visits definitions of a model; each method does nothing unless overridden.
 */
public interface CdsVisitor {

	default void visit(CdsService service) {
	}

	default void visit(CdsStructuredType type) {
	}

	default void visit(CdsArrayedType type) {
	}

	default void visit(CdsAssociationType association) {
	}

	default void visit(CdsEntity entity) {
	}

	default void visit(CdsAction action) {
	}

	default void visit(CdsFunction function) {
	}

	default void visit(CdsEvent event) {
	}

}
