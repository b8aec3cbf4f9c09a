/*
 * Base for two-operand values that render as an infix token sequence (left operand, operator
 * symbol, right operand), where ExpressionPrecedence decides whether each operand needs
 * parentheses. The JSON form is an "xpr" object built from those same tokens.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.builder.model.util.ExpressionPrecedence;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.function.Supplier;
import java.util.stream.Stream;

abstract class AbstractBinaryExpression<T> extends AbstractValue<T> {

	protected final CqnValue left;
	protected final CqnValue right;
	private final Supplier<String> op;

	protected AbstractBinaryExpression(CqnValue left, CqnValue right, String cdsType, Supplier<String> operatorSymbol) {
		super(cdsType);
		this.left = left;
		this.right = right;
		this.op = operatorSymbol;
	}

	public CqnValue left() {
		return left;
	}

	public CqnValue right() {
		return right;
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		// The two sides use different tests (< on the left, <= on the right), so an operand whose
		// precedence equals the operator's is treated differently depending on which side it
		// stands on.
		tokens.addAll(ExpressionPrecedence.precedenceTokens(left, op.get(), (i, j) -> i < j));
		tokens.add(op.get());
		tokens.addAll(ExpressionPrecedence.precedenceTokens(right, op.get(), (i, j) -> i <= j));
		return tokens.stream();
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("xpr", tokens().toList());
	}
}
