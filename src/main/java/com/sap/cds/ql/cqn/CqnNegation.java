package com.sap.cds.ql.cqn;

/**
 * The negation (NOT) of a predicate.
 */
public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		predicate().accept(visitor);
		visitor.visit(this);
	}
}
