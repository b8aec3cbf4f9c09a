package com.sap.cds.ql.cqn;

/**
 * A search expression handed on to the database as it is.
 */
public interface CqnPassThroughSearchPredicate extends CqnPredicate {

	String searchString();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
