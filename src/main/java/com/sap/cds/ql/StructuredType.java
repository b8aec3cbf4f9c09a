package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Map;
import java.util.function.Function;

/**
 * An entity or structured element reached by a path, from which element refs, filters, expands
 * and inlines are built.
 *
 * @param <T> the type itself
 */
public interface StructuredType<T extends StructuredType<T>> extends Source<T>, Selectable {

	/**
	 * @param path the dotted path of the element, relative to this type
	 * @return a reference to the element
	 */
	<V> ElementRef<V> get(String path);

	/**
	 * @return the reference to this type
	 */
	StructuredTypeRef asRef();

	T as(String alias);

	/**
	 * Adds the predicate to the infix filter of the last segment.
	 */
	T filter(CqnPredicate predicate);

	/**
	 * Filters the last segment by the given element values.
	 */
	T matching(Map<String, ?> values);

	/**
	 * @return an expand of this type with all its elements
	 */
	Expand<T> expand();

	Expand<T> expand(Iterable<? extends Selectable> items);

	/**
	 * @return an inline of this type with the given items
	 */
	CqnSelectListItem inline(Iterable<? extends Selectable> items);

	/**
	 * @return a predicate that holds if the subquery built from this type has a row
	 */
	Predicate exists(Function<T, CqnSelect> subquery);

	/**
	 * @return the value of the given aggregation over the rows reached by this type
	 */
	CqnValue aggregate(Function<T, ? extends CqnValue> aggregation);
}
