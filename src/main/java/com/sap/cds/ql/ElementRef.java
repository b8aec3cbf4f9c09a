package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * A reference to an element. With its alias it is also a select list item of its own.
 *
 * @param <T> the Java type of the element
 */
public interface ElementRef<T> extends Value<T>, CqnElementRef, CqnSelectListValue {

	/**
	 * @return a reference to the same element under the given alias
	 */
	@Override
	ElementRef<T> as(String alias);

	/**
	 * As a select list item, the selected value is the reference itself.
	 */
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
	default void accept(CqnVisitor visitor) {
		CqnElementRef.super.accept(visitor);
	}
}
