/*
 * Holds the where predicate shared by filterable statement builders. where(pred) replaces the
 * predicate, filter ANDs a new one onto it, and matching, byId and byParams build one through
 * ExpressionImpl. Subclasses supply getType, which the lambda variants pass to the caller's
 * function.
 */
package com.sap.cds.ql.impl;

import com.google.common.annotations.Beta;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.FilterableStatement;
import com.sap.cds.ql.StatementBuilder;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class FilterableStatementBuilder<T, S extends FilterableStatement<T, ?>> extends StatementBuilder<S>
		implements FilterableStatement<T, S> {

	/**
	 * Package-private, so copy code in this package can assign it directly and skip the TRUE
	 * check.
	 */
	CqnPredicate where;

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	/**
	 * Only the CqnBoolLiteral.TRUE instance itself is compared by identity and stored as null; any
	 * other predicate is stored as given.
	 */
	@Override
	public S where(CqnPredicate pred) {
		where = (pred == CqnBoolLiteral.TRUE) ? null : pred;
		return (S) this;
	}

	public S matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	public S byParams(Collection<String> elementRefs) {
		return where(ExpressionImpl.byParams(elementRefs));
	}

	public S byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	public S where(Function<T, CqnPredicate> pred) {
		where(pred.apply(getType()));
		return (S) this;
	}

	@Beta
	public S filter(CqnPredicate predicate) {
		// The conjunction goes through where(pred), so a TRUE result also ends up as null.
		return where(Conjunction.and(where, predicate));
	}

	@Beta
	public S filter(Function<T, CqnPredicate> predicate) {
		return filter(predicate.apply(getType()));
	}

	public abstract T getType();

	public S byParams(String... elementRefs) {
		// The names are put into a set, so duplicates collapse and their order is not kept.
		return byParams(Arrays.asList(elementRefs).stream().collect(Collectors.toSet()));
	}
}
