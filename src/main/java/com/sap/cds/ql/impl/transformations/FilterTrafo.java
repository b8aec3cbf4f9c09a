/*
 * Wraps a single predicate as a filter step and writes it under filter in toJson. Unlike most
 * steps here it is mutable: setFilter replaces the predicate in place and returns the same object
 * for chaining.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;

public class FilterTrafo implements CqnFilterTransformation{
	private CqnPredicate filter;

	private FilterTrafo(CqnPredicate filter) {
		this.filter = filter;
	}

	public static CqnFilterTransformation filter(CqnPredicate filter) {
		return new FilterTrafo(filter);
	}

	@Override
	public CqnPredicate filter() {
		return filter;
	}

	@Override
	public CqnFilterTransformation setFilter(CqnPredicate filter) {
		this.filter = filter;
		return this;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("filter", filter);
		return cqn.toJson();
	}
}
