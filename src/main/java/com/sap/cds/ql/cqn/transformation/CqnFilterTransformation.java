package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Keeps the rows that match a predicate.
 */
public interface CqnFilterTransformation extends CqnTransformation {

	CqnPredicate filter();

	/**
	 * Replaces the predicate; unsupported unless the implementation holds a mutable predicate.
	 */
	default CqnFilterTransformation setFilter(CqnPredicate filter) {
		throw new UnsupportedOperationException("The filter cannot be replaced");
	}

	@Override
	default Kind kind() {
		return Kind.FILTER;
	}
}
