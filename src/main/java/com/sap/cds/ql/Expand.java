package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.List;

/**
 * An expand on the select list, with its own order, limit and inline count.
 *
 * @param <T> the structured type expanded
 */
public interface Expand<T extends StructuredType<T>> extends CqnExpand {

	Expand<T> as(String alias);

	/**
	 * Replaces the items of this expand.
	 */
	Expand<T> items(Iterable<? extends Selectable> items);

	/**
	 * Replaces the sort specifications of this expand.
	 */
	Expand<T> orderBy(List<CqnSortSpecification> sortSpec);

	Expand<T> limit(long top, long skip);

	Expand<T> inlineCount(boolean inlineCount);
}
