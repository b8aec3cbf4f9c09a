package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Tests whether a value is in a set of values.
 */
public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	/**
	 * @return the values to test against, usually a list
	 */
	CqnValue valueSet();

	/**
	 * @return the values of the value set, which must be a list
	 */
	default List<CqnValue> values() {
		return valueSet().asList().values().collect(Collectors.toList());
	}

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		valueSet().accept(visitor);
		visitor.visit(this);
	}
}
