package com.sap.cds.ql.cqn;

/**
 * A comparison of two values.
 */
public interface CqnComparisonPredicate extends CqnPredicate {

	CqnValue left();

	Operator operator();

	CqnValue right();

	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * A comparison operator; {@code symbol} is its CQN token.
	 */
	enum Operator {
		EQ("="), NE("<>"), GT(">"), LT("<"), GE(">="), LE("<="), IS("is"), IS_NOT("is not");

		public final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}
	}
}
