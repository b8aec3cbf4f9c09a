/*
 * Unary minus. negate() simplifies before building a node: negating a negation returns its inner
 * value, and Integer, Long, Float, Double and BigDecimal literals become new negated literals. Any
 * other value, or an overflowing literal, becomes an ArithmeticNegation. Its tokens are a minus
 * followed by the value, with parentheses added when the value is an arithmetic expression.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnArithmeticNegation;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.math.BigDecimal;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ArithmeticNegation extends AbstractValue<Number> implements CqnArithmeticNegation {

	private final CqnValue value;

	private ArithmeticNegation(CqnValue value, String type) {
		super(type);
		this.value = value;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Value<Number> negate(CqnValue value) {
		if (value.isExpression() && value.asExpression().isNegation()) {
			return (Value) value.asExpression().asNegation().value();
		}

		// The type is kept as is, except that cds.UInt8 becomes cds.Int16 so the negated value can
		// hold a negative number. An untyped value stays untyped (null).
		String type = value.type().map(t -> t.equals("cds.UInt8") ? "cds.Int16" : t).orElse(null);

		if (value.isLiteral()) {
			Object o = value.asLiteral().value();
			if (o instanceof BigDecimal decimal) {
				// Subtracting from ZERO gives the negated decimal, e.g. 2.50 becomes -2.50.
				return LiteralImpl.val(BigDecimal.ZERO.subtract(decimal), type);
			}
			if (o instanceof Number val) {
				try {
					// negateExact throws on overflow: Integer.MIN_VALUE (-2147483648) has no
					// positive int, so that literal falls through to a negation node. Other Number
					// types such as Short skip every branch and also reach the node.
					if (val instanceof Integer) {
						return LiteralImpl.val(Math.negateExact(val.intValue()), type);
					} else if (val instanceof Long) {
						return LiteralImpl.val(Math.negateExact(val.longValue()), type);
					} else if (val instanceof Float) {
						return LiteralImpl.val(-val.floatValue(), type);
					} else if (val instanceof Double) {
						return LiteralImpl.val(-val.doubleValue(), type);
					}
				} catch (ArithmeticException e) {
					// overflow: fall back to an ArithmeticNegation
				}
			}
		}

		return new ArithmeticNegation(value, type);
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public boolean isNegation() {
		return true;
	}

	@Override
	public CqnArithmeticNegation asNegation() {
		return this;
	}

	@Override
	public <U> Value<U> type(String cdsType) {
		return (Value<U>) new ArithmeticNegation(value, cdsType);
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder builder = new CqnTokenListBuilder();
		// The parentheses keep -(a + b) from reading as -a + b.
		if (value instanceof CqnArithmeticExpression) {
			return builder.add(CqnPlainImpl.MINUS).add(CqnPlainImpl.LPAREN).add(value).add(CqnPlainImpl.RPAREN)
					.stream();
		}
		return builder.add(CqnPlainImpl.MINUS).add(value).stream();
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("xpr", tokens().collect(Collectors.toList()));
	}
}
