package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.stream.Stream;

/**
 * A select used inside an expression, with an optional link to the query it is nested in.
 */
public abstract class Subquery implements CqnSubquery {
	public final static String OUTER = "$outer";
	private final CqnSelect query;
	/**
	 * Null until setOuter is called; unlike the query, this can change after construction.
	 */
	private Object outer;

	protected Subquery(CqnSelect query) {
		this.query = query;
	}

	@Override
	public CqnSelect query() {
		return query;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(query);
	}

	@Override
	public String toJson() {
		return query.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	public void setOuter(Object outer) {
		this.outer = outer;
	}

	public Object getOuter() {
		return outer;
	}

	/**
	 * @return a subquery of the same kind around the given select, linked to the same outer query
	 */
	public Subquery copy(CqnSelect query) {
		Subquery copy = newSubquery(query);
		copy.setOuter(outer);
		return copy;
	}

	protected abstract Subquery newSubquery(CqnSelect query);

	/**
	 * The statement model does not resolve the target entity of the query: the result is null,
	 * so the type of a selected value is not inferred from it.
	 */
	public CdsStructuredType getQueryTarget() {
		return null;
	}
}
