/*
 * Holds an ordering step as a list of sort specifications and writes it under orderBy in JSON.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;

import java.util.Arrays;
import java.util.List;

public class OrderByTrafo implements CqnOrderByTransformation {

	protected final List<CqnSortSpecification> sortSpecs;

	/**
	 * Unlike the other steps here, the constructor is public and the field protected, so
	 * subclasses can build on the stored list directly.
	 */
	public OrderByTrafo(List<CqnSortSpecification> sortSpecs) {
		this.sortSpecs = sortSpecs;
	}

	public static CqnOrderByTransformation orderBy(List<CqnSortSpecification> sortSpecs) {
		return new OrderByTrafo(sortSpecs);
	}

	public static CqnOrderByTransformation orderBy(CqnSortSpecification... sortSpecs) {
		return orderBy(List.of(sortSpecs));
	}

	public static CqnOrderByTransformation orderBy(String... elements) {
		// Each plain element name becomes an ascending sort on that element, keeping the given
		// order; "b","a" sorts by b first, then by a.
		return orderBy(Arrays.stream(elements).map(e -> CQL.get(e).asc()).toList());
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return sortSpecs;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("orderBy", sortSpecs);
		return cqn.toJson();
	}
}
