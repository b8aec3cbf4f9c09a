package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A reference to an element. As an item of a select list, it is its own value.
 */
public interface CqnElementRef extends CqnValue, CqnReference, CqnSelectListValue {

	/**
	 * @return the alias if there is one, else the id of the last segment
	 */
	@Override
	String displayName();

	@Override
	default CqnValue value() {
		return this;
	}

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnElementRef asRef() {
		return this;
	}

	@Override
	default Stream<CqnElementRef> ofRef() {
		return Stream.of(this);
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
