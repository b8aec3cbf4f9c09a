/*
 * Holds predicates combined under a single AND or OR operator.
 */
package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * Predicates joined by AND or OR.
 */
public interface CqnConnectivePredicate extends CqnPredicate {

	Operator operator();

	List<CqnPredicate> predicates();

	@Override
	default void accept(CqnVisitor visitor) {
		// Operands are visited in list order before this predicate.
		predicates().forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}

	enum Operator {
		AND, OR
	}
}
