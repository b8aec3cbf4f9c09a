package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * An expand: the items of its select list are read for the targets of its path and nested in the
 * result under its display name.
 */
public interface CqnExpand extends CqnSelectList {

	/**
	 * @return the alias if there is one, else the id of the last segment of the path
	 */
	String displayName();

	List<CqnSortSpecification> orderBy();

	/**
	 * @return the maximum number of rows to expand, -1 for no limit
	 */
	long top();

	/**
	 * @return the number of rows to skip
	 */
	long skip();

	/**
	 * @return true if the number of rows is limited or rows are skipped
	 */
	default boolean hasLimit() {
		return top() >= 0 || skip() > 0;
	}

	boolean hasInlineCount();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
