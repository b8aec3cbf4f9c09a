/*
 * Builds the predicate value IN (subquery): the select passed to in is wrapped in a SubqueryImpl,
 * and tokens writes the value, the IN keyword and that wrapper in that order.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.stream.Stream;

/**
 * value IN (subquery)
 */
public class InSubquery extends AbstractPredicate implements CqnInSubquery {

	private final CqnValue value;
	private final Subquery subquery;

	private InSubquery(CqnValue value, Subquery subquery) {
		this.value = value;
		this.subquery = subquery;
	}

	/**
	 * subquery() returns this wrapper, not the select passed in.
	 */
	public static Predicate in(CqnValue value, CqnSelect subquery) {
		return new InSubquery(value, new SubqueryImpl(subquery));
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Subquery subquery() {
		return subquery;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return new CqnTokenListBuilder().add(value).add(CqnPlainImpl.IN).add(subquery).stream();
	}
}
