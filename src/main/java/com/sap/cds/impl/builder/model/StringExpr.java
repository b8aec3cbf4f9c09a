/*
 * A binary string expression over two CQN values, such as a concatenation. The factories build it
 * with no type, and type(String) returns a new expression with the same operands and operator
 * instead of changing this one.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnValue;

public class StringExpr extends AbstractBinaryExpression<String> implements CqnStringExpression {

	private final CqnStringExpression.Operator op;

	private StringExpr(CqnValue left, CqnStringExpression.Operator op, CqnValue right, String type) {
		// The base class gets the operator's symbol by method reference.
		super(left, right, type, op::symbol);
		this.op = op;
	}

	public static Value<String> expression(CqnValue left, CqnStringExpression.Operator op, CqnValue right) {
		return new StringExpr(left, op, right, null);
	}

	public static Value<String> concat(CqnValue left, CqnValue right) {
		return expression(left, CqnStringExpression.Operator.CONCAT, right);
	}

	@Override
	public CqnStringExpression.Operator operator() {
		return op;
	}

	@Override
	public <U> Value<U> type(String type) {
		return (Value<U>) new StringExpr(left, op, right, type);
	}
}
