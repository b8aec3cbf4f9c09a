/*
 * Binary arithmetic value. The plus, minus, times and dividedBy factories all go through
 * expression(), which creates an untyped instance, and the superclass renders the tokens.
 * type(String) returns a new instance with the same operands and operator but the given type,
 * leaving this one unchanged.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnValue;

public class ArithmeticExpr extends AbstractBinaryExpression<Number> implements CqnArithmeticExpression {

	/**
	 * These hold the same references that the superclass's protected left and right fields hold;
	 * type() reads them to rebuild the expression.
	 */
	private final CqnValue left;
	private final CqnArithmeticExpression.Operator op;
	private final CqnValue right;

	private ArithmeticExpr(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right, String type) {
		// op::symbol is passed as a supplier, so the superclass obtains the symbol each time it
		// renders tokens.
		super(left, right, type, op::symbol);
		this.left = left;
		this.op = op;
		this.right = right;
	}

	public static Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right) {
		return new ArithmeticExpr(left, op, right, null);
	}

	public static Value<Number> plus(CqnValue left, CqnValue right) {
		return expression(left, CqnArithmeticExpression.Operator.ADD, right);
	}

	public static Value<Number> minus(CqnValue left, CqnValue right) {
		return expression(left, CqnArithmeticExpression.Operator.SUB, right);
	}

	public static Value<Number> times(CqnValue left, CqnValue right) {
		return expression(left, CqnArithmeticExpression.Operator.MUL, right);
	}

	public static Value<Number> dividedBy(CqnValue left, CqnValue right) {
		return expression(left, CqnArithmeticExpression.Operator.DIV, right);
	}

	@Override
	public CqnArithmeticExpression.Operator operator() {
		return op;
	}

	@Override
	public <U> Value<U> type(String type) {
		return (Value<U>) new ArithmeticExpr(left, op, right, type);
	}
}
