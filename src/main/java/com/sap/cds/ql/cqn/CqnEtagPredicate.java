package com.sap.cds.ql.cqn;

/**
 * Tests the ETag element of an entity against a list of values.
 */
public interface CqnEtagPredicate extends CqnInPredicate {

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		valueSet().accept(visitor);
		visitor.visit(this);
	}
}
