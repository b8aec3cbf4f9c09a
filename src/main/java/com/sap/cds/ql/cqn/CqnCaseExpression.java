package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A CASE expression: the value of the first case whose condition holds, else the default value.
 */
public interface CqnCaseExpression extends CqnExpression {

	List<Case> cases();

	CqnValue defaultValue();

	/**
	 * Visits the condition and the value of each case, then the default value if there is one.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		for (Case c : cases()) {
			c.condition().accept(visitor);
			c.value().accept(visitor);
		}
		if (defaultValue() != null) {
			defaultValue().accept(visitor);
		}
		visitor.visit(this);
	}

	/**
	 * A WHEN condition THEN value pair.
	 */
	interface Case {

		CqnPredicate condition();

		CqnValue value();
	}
}
