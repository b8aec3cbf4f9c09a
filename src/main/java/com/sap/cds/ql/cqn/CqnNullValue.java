/*
 * Visiting calls the visitor once; a null value has no operands.
 */
package com.sap.cds.ql.cqn;

/**
 * The NULL value.
 */
public interface CqnNullValue extends CqnValue {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
