/*
 * Holds a search step as a predicate and writes it under search in toJson. The string factory
 * first turns a plain term into a search predicate through CQL.search and then stores that
 * predicate.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;

public class SearchTrafo implements CqnSearchTransformation {

	private final CqnPredicate search;

	private SearchTrafo(CqnPredicate search) {
		this.search = search;
	}

	public static CqnSearchTransformation search(CqnPredicate expr) {
		return new SearchTrafo(expr);
	}

	public static CqnSearchTransformation search(String term) {
		return new SearchTrafo(CQL.search(term));
	}

	@Override
	public CqnPredicate search() {
		return search;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("search", search);
		return cqn.toJson();
	}
}
