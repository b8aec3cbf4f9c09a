package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A value of a select list, with an optional alias.
 */
public interface CqnSelectListValue extends CqnSelectListItem {

	CqnValue value();

	Optional<String> alias();

	/**
	 * @return the name of the item in the result
	 */
	String displayName();

	@Override
	default void accept(CqnVisitor visitor) {
		value().accept(visitor);
		visitor.visit(this);
	}
}
