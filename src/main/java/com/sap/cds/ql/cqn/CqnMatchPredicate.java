package com.sap.cds.ql.cqn;

/**
 * Tests whether any or all targets of an association path match a predicate.
 */
public interface CqnMatchPredicate extends CqnPredicate {

	CqnStructuredTypeRef ref();

	Quantifier quantifier();

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}

	enum Quantifier {
		ANY, ALL
	}
}
