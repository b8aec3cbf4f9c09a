/*
 * Classifies an expression as arithmetic, string or negation; each as-method casts unchecked, so
 * call the matching is-method first.
 */
package com.sap.cds.ql.cqn;

/**
 * An expression built from other values by operators.
 */
public interface CqnExpression extends CqnValue {

	default boolean isArithmeticExpression() {
		return this instanceof CqnArithmeticExpression;
	}

	/**
	 * Throws ClassCastException when this is not an arithmetic expression.
	 */
	default CqnArithmeticExpression asArithmeticExpression() {
		return (CqnArithmeticExpression) this;
	}

	default boolean isStringExpression() {
		return this instanceof CqnStringExpression;
	}

	default CqnStringExpression asStringExpression() {
		return (CqnStringExpression) this;
	}

	default boolean isNegation() {
		return this instanceof CqnArithmeticNegation;
	}

	default CqnArithmeticNegation asNegation() {
		return (CqnArithmeticNegation) this;
	}
}
