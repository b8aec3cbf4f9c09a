package com.sap.cds.ql.cqn;

/**
 * A binary arithmetic expression.
 */
public interface CqnArithmeticExpression extends CqnExpression {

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
	 * An arithmetic operator; {@link #symbol()} is its CQN token.
	 */
	enum Operator {
		ADD("+"), SUB("-"), MUL("*"), DIV("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}
}
