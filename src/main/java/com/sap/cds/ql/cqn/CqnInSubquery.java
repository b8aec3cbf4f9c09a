package com.sap.cds.ql.cqn;

/**
 * Tests whether a value is in the result of a subquery.
 */
public interface CqnInSubquery extends CqnPredicate {

	CqnValue value();

	CqnSubquery subquery();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		subquery().accept(visitor);
		visitor.visit(this);
	}
}
