/*
 * Decides whether an operand of an arithmetic or string expression must be wrapped in parentheses
 * when its tokens are emitted under a parent operator. Operators are ranked in PRECEDENCE with
 * addition and subtraction lowest, then multiplication and division, then concatenation. A
 * caller-supplied predicate compares the operand's rank with the parent's rank.
 */
package com.sap.cds.impl.builder.model.util;

import com.sap.cds.impl.builder.model.CqnTokenListBuilder;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

public final class ExpressionPrecedence {

	private final static Map<String, Integer> PRECEDENCE = Map.of(
			CqnArithmeticExpression.Operator.ADD.symbol(), 0,
			CqnArithmeticExpression.Operator.SUB.symbol(), 0,
			CqnArithmeticExpression.Operator.MUL.symbol(), 1,
			CqnArithmeticExpression.Operator.DIV.symbol(), 1,
			CqnStringExpression.Operator.CONCAT.symbol(), 2
	);

	private ExpressionPrecedence() {

	}

	/**
	 * Only arithmetic and string expressions are tested, and other values keep their tokens as
	 * they are. The predicate gets the child rank first and the parent rank second: with (c, p) ->
	 * c < p, an addition (0) under a multiplication (1) gives test(0, 1) true, so its tokens are
	 * surrounded with parentheses.
	 */
	public static Stream<CqnToken> precedenceTokens(CqnValue val, String parentOperator, BiPredicate<Integer, Integer> parenthesisFunc) {
		if (val.isExpression()) {
			boolean addParenthesis = false;
			CqnExpression expr = val.asExpression();
			if (expr.isStringExpression()) {
				String operator = expr.asStringExpression().operator().symbol();
				addParenthesis = parenthesisFunc.test(precedence(operator), precedence(parentOperator));
			} else if (expr.isArithmeticExpression()) {
				String operator = expr.asArithmeticExpression().operator().symbol();
				addParenthesis = parenthesisFunc.test(precedence(operator), precedence(parentOperator));
			}
			if (addParenthesis) {
				CqnTokenListBuilder builder = new CqnTokenListBuilder();
				builder.addAll(val.tokens());
				builder.surroundWithParentheses();
				return builder.stream();
			}
		}
		return val.tokens();
	}

	private static int precedence(String op) {
		// Any operator missing from the map counts as rank 0, the same as addition.
		return PRECEDENCE.getOrDefault(op, 0);
	}
}
