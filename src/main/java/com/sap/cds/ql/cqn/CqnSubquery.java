package com.sap.cds.ql.cqn;

/**
 * A select used inside an expression.
 */
public interface CqnSubquery extends CqnValue {

	CqnSelect query();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
