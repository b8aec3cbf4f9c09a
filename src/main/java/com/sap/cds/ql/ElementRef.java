package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

/**
 * A reference to an element. With its alias it is also a select list item of its own.
 *
 * @param <T> the Java type of the element
 */
public interface ElementRef<T> extends Value<T>, CqnElementRef {

	/**
	 * @return a reference to the same element under the given alias
	 */
	@Override
	ElementRef<T> as(String alias);
}
