package com.sap.cds.ql.cqn;

/**
 * The arithmetic negation (unary minus) of a value.
 */
public interface CqnArithmeticNegation extends CqnExpression {

	CqnValue value();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}
}
