package com.sap.cds.ql.cqn;

/**
 * A named parameter, bound when the statement is executed.
 */
public interface CqnParameter extends CqnValue {

	String name();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
