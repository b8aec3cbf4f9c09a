package com.sap.cds.ql.cqn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnCaseExpression.Case;
import com.sap.cds.util.CaseBuilder;

/**
 * Changes a statement while it is copied. The copy is built bottom-up: each node is rebuilt from
 * the copies of its operands through the hook for its kind, so the hooks receive the operands
 * already copied. Each hook returns its input, or the node built from its parts, unchanged by
 * default: a modifier overrides only the hooks of the nodes it changes.
 */
public interface Modifier {

	default CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
		return ref;
	}

	default CqnValue ref(CqnElementRef ref) {
		return ref;
	}

	default CqnValue literal(CqnLiteral<?> literal) {
		return literal;
	}

	default CqnValue parameter(CqnParameter param) {
		return param;
	}

	default CqnValue plain(CqnPlain plain) {
		return plain;
	}

	default CqnValue list(List<Value<?>> values) {
		return CQL.list(values);
	}

	default CqnValue function(String name, List<Value<?>> args, String cdsType) {
		return CQL.func(name, args).type(cdsType);
	}

	default CqnPredicate booleanFunction(String name, List<Value<?>> args) {
		return CQL.booleanFunc(name, args);
	}

	default CqnValue windowFunction(CqnWindowFunc func) {
		return func;
	}

	default CqnValue expression(Value<Number> left, CqnArithmeticExpression.Operator op, Value<Number> right,
			String cdsType) {
		return CQL.expression(left, op, right).type(cdsType);
	}

	default CqnValue expression(Value<String> left, CqnStringExpression.Operator op, Value<String> right,
			String cdsType) {
		return CQL.expression(left, op, right).type(cdsType);
	}

	/**
	 * @param cases        the cases, with their conditions and values copied
	 * @param defaultValue the copied default value
	 * @param cdsType      the CDS type of the expression, or null
	 * @return the CASE expression
	 */
	default CqnValue caseExpression(List<Case> cases, CqnValue defaultValue, String cdsType) {
		CaseBuilder<Object> builder = CaseBuilder.create();
		for (Case c : cases) {
			builder.when(c.condition()).then(c.value());
		}
		return builder.orElse(defaultValue).type(cdsType);
	}

	default CqnValue scalarSubquery(CqnScalarSubquery subquery) {
		return subquery;
	}

	/**
	 * @param subquery a copy of the subquery, around a copy of its select, that may be changed in place
	 * @return the subquery to use
	 */
	default <S extends CqnSubquery> S subquery(S subquery) {
		return subquery;
	}

	default CqnPredicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		return CQL.comparison(lhs, op, rhs);
	}

	default CqnPredicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
		if (op == CqnConnectivePredicate.Operator.AND) {
			return predicates.stream().collect(CQL.withAnd());
		}
		return predicates.stream().collect(CQL.withOr());
	}

	default CqnPredicate negation(Predicate predicate) {
		return CQL.not(predicate);
	}

	default CqnPredicate in(Value<?> value, CqnValue valueSet) {
		return CQL.in(value, valueSet);
	}

	default CqnPredicate in(CqnInSubquery in) {
		return in;
	}

	default CqnPredicate existsSubquery(CqnExistsSubquery exists) {
		return exists;
	}

	default CqnPredicate between(CqnValue value, CqnValue low, CqnValue high) {
		return CQL.between(value, low, high);
	}

	default CqnPredicate eTag(CqnElementRef ref, CqnListValue values) {
		return CQL.eTag(ref, values);
	}

	default CqnPredicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term,
			boolean caseInsensitive) {
		return CQL.containment(position, value, term, caseInsensitive);
	}

	default CqnPredicate match(CqnMatchPredicate match) {
		return match;
	}

	default CqnPredicate searchTerm(CqnSearchTermPredicate search) {
		return search;
	}

	default CqnPredicate passThroughSearch(CqnPassThroughSearchPredicate search) {
		return search;
	}

	/**
	 * @param value the copied value
	 * @param alias the alias of the item, null for a reference without one
	 * @return the item of the select list
	 */
	default CqnSelectListItem selectListValue(SelectableValue<?> value, String alias) {
		return value.as(alias);
	}

	/**
	 * The items that stand for all elements: for an empty select list and for a star. An empty
	 * list, the default, keeps them as they are.
	 *
	 * @param <I> the type of the items
	 * @return the items standing for all elements
	 */
	default <I extends CqnSelectListItem> List<I> selectAll() {
		return new ArrayList<>();
	}

	default CqnSelectListItem inline(CqnInline inline) {
		return inline;
	}

	default CqnSelectListItem expand(CqnExpand expand) {
		return expand;
	}

	default CqnSortSpecification sort(Value<?> value, CqnSortSpecification.Order order) {
		return CQL.sort(value, order);
	}

	default List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		return items;
	}

	default Set<String> excluding(Set<String> excluding) {
		return excluding;
	}

	default boolean distinct(boolean distinct) {
		return distinct;
	}

	default boolean inlineCount(boolean inlineCount) {
		return inlineCount;
	}

	default CqnPredicate where(Predicate where) {
		return where;
	}

	default CqnPredicate search(Predicate search) {
		return search;
	}

	default Set<String> searchableElements(Set<String> searchableElements) {
		return searchableElements;
	}

	default List<CqnValue> groupBy(List<CqnValue> groupBy) {
		return groupBy;
	}

	default CqnPredicate having(Predicate having) {
		return having;
	}

	default List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		return orderBy;
	}

	default long top(long top) {
		return top;
	}

	default long skip(long skip) {
		return skip;
	}
}
