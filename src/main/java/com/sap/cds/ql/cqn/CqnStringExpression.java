package com.sap.cds.ql.cqn;

/**
 * A binary string expression, the concatenation of two strings.
 */
public interface CqnStringExpression extends CqnExpression {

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
	 * A string operator; {@link #symbol()} is its CQN token.
	 */
	enum Operator {
		CONCAT("||");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}
}
