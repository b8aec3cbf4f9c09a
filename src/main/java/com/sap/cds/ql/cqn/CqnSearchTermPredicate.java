package com.sap.cds.ql.cqn;

/**
 * A term to search for in the searchable elements.
 */
public interface CqnSearchTermPredicate extends CqnPredicate {

	String searchTerm();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
