package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Keeps the rows that match a search expression.
 */
public interface CqnSearchTransformation extends CqnTransformation {

	CqnPredicate search();

	@Override
	default Kind kind() {
		return Kind.SEARCH;
	}
}
