package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSelect;

/**
 * A subquery of an IN or EXISTS predicate.
 */
public class SubqueryImpl extends Subquery {

	public SubqueryImpl(CqnSelect query) {
		super(query);
	}

	@Override
	protected Subquery newSubquery(CqnSelect query) {
		return new SubqueryImpl(query);
	}
}
