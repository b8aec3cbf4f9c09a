package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A predicate of the fluent API that can be combined with others.
 */
public interface Predicate extends CqnPredicate, BooleanValue {

	/**
	 * @return this predicate AND other AND each of more, in this order
	 */
	Predicate and(CqnPredicate other, CqnPredicate... more);

	/**
	 * @return this predicate OR other OR each of more, in this order
	 */
	Predicate or(CqnPredicate other, CqnPredicate... more);

	/**
	 * @return the negation of this predicate
	 */
	Predicate not();
}
