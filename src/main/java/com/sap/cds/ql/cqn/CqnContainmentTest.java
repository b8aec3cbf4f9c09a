package com.sap.cds.ql.cqn;

/**
 * Tests whether a string value contains a term, starts or ends with it.
 */
public interface CqnContainmentTest extends CqnPredicate {

	Position position();

	CqnValue value();

	CqnValue term();

	boolean caseInsensitive();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		term().accept(visitor);
		visitor.visit(this);
	}

	/**
	 * Where the term must occur; {@link #func()} is the name of the CQN function. SEARCH is a
	 * containment test made from a search term.
	 */
	enum Position {
		START("startswith"), ANY("contains"), END("endswith"), SEARCH("contains");

		private final String func;

		Position(String func) {
			this.func = func;
		}

		public String func() {
			return func;
		}
	}
}
