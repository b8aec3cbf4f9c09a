package com.sap.cds.ql.cqn;

/**
 * A boolean literal, which is also a predicate.
 */
public interface CqnBooleanLiteral extends CqnLiteral<Boolean>, CqnPredicate {

	/**
	 * Visits this as a literal.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit((CqnLiteral<?>) this);
	}
}
