/*
 * Rewrites a select that carries a list of transformations into an equivalent plain select. It
 * replays each transformation on a fresh select over the same source ref, then replays the
 * original query's own clauses on top. The field previous holds the last applied step, and
 * wrapUnless checks it before each new step. When the new step may not share a query level with
 * that step, the current select is first nested as the source of an outer select. Callers use
 * applyTransformations or applyOrderAndLimit, then read the result with get().
 */
package com.sap.cds.util.transformations;

import static com.sap.cds.impl.builder.model.Conjunction.and;
import static com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator.EQ;
import static com.sap.cds.util.CqnStatementUtils.isSelectStar;

import com.google.common.collect.ImmutableSet;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.transformation.CqnAggregateTransformation;
import com.sap.cds.ql.cqn.transformation.CqnComputeTransformation;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnGroupByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation.Kind;
import com.sap.cds.ql.impl.SelectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Converts transformations into a new select query */
public class TransformationToSelect {

	/**
	 * Function names, upper-cased with Locale.US, that mark a filter predicate as aggregating, so
	 * the filter goes into having rather than where.
	 */
	private static final Set<String> AGGREGATING_METHODS = ImmutableSet.of("SUM", "MIN", "MAX", "AVERAGE",
			"AVG", "COUNT", "COUNTDISTINCT");
	/**
	 * Segment that outer() prepends so a ref inside the EXISTS subquery points at the enclosing
	 * query's row.
	 */
	private static final Segment OUTER = CQL.refSegment("$outer");

	/**
	 * Starts as IDENTITY, so the first step never nests the select.
	 */
	private CqnTransformation previous = CqnTransformation.IDENTITY;

	/**
	 * Reassigned whenever the query is nested or rebuilt, so the result must be read through get()
	 * after applying.
	 */
	private Select<?> select;

	public TransformationToSelect(Select<?> select) {
		this.select = select;
	}

	/**
	 * A filter shares a level with earlier filters and searches; after aggregate, group by,
	 * compute, order or limit steps it is nested, so it filters their output.
	 */
	private void applyFilter(CqnFilterTransformation filter) {
		wrapUnless(filter, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH);

		CqnPredicate pred = filter.filter();
		// Predicates calling an aggregate function are ANDed into the existing having; all
		// others into the existing where.
		if ( computesAggregate(pred) ) {
			select.having(CQL.and(select.having().orElse(null), pred));
		} else {
			select.where(CQL.and(select.where().orElse(null), pred));
		}
	}

	private void applySearch(CqnSearchTransformation search) {
		wrapUnless(search, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH);
		select.search(CQL.and(select.search().orElse(null), search.search()));
	}

	/**
	 * Replaces any earlier column list with the aggregate expressions.
	 */
	private void applyAggregate(CqnAggregateTransformation aggregate) {
		wrapUnless(aggregate, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH);
		select.columns(aggregate.aggregateExpressions());
	}

	/**
	 * An empty compute returns before wrapUnless, so previous keeps its old value.
	 */
	private void applyCompute(CqnComputeTransformation compute) {
		if ( compute.computedItems().isEmpty() ) {
			return;
		}
		wrapUnless(compute, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH);

		List<CqnSelectListItem> slis = new ArrayList<>(select.items());
		// Adds star when there are no columns, so computed columns are appended to all columns
		// instead of replacing them.
		if ( slis.isEmpty() ) {
			slis.add(CQL.star());
		}
		slis.addAll(compute.computedItems());
		select.columns(slis);
	}

	private void applyGroupBy(CqnGroupByTransformation groupBy) {
		if ( groupBy.dimensions().isEmpty() ) {
			return;
		}
		// Checks previous directly instead of calling wrapUnless: previous is reset to IDENTITY
		// before a nested step runs and is set to the group by only afterwards.
		if ( !in(previous.kind(), Kind.IDENTITY, Kind.FILTER, Kind.SEARCH) ) {
			select = wrap(select);
		}

		List<CqnElementRef> dimensions = groupBy.dimensions();
		List<CqnTransformation> transformations = groupBy.transformations();

		// Zero nested steps select just the dimensions. For one non-filter step, e.g. aggregate
		// sum(x) with dimensions [a], the columns become [a, sum(x)]. More than one step throws.
		switch (transformations.size()) {
		case 0 -> {
			select.columns(dimensions);
		}
		case 1 -> {
			CqnTransformation first = transformations.get(0);
			if ( first.kind() == Kind.FILTER ) {
				CqnFilterTransformation filter = (CqnFilterTransformation)first;
				filterByAggregate(dimensions, filter);

				// select properly set for filtering..
				previous = groupBy;
				return;
			}

			List<CqnSelectListItem> selectItems = new ArrayList<>(dimensions);
			// Resets previous so the nested step is applied on this level without nesting the
			// select again.
			previous = CqnTransformation.IDENTITY;
			apply(first);
			selectItems.addAll(select.items());

			select.columns(selectItems);
		}
		default -> {
			throw new CqnSyntaxException("At most one transformation can be nested in group by");
		}
		}

		select.groupBy(dimensions);
		previous = groupBy;
	}

	/**
	 * Keeps only rows whose group passes the filter, using a correlated EXISTS on a grouped copy
	 * of the query. For dimensions [a, b], $outer.a = a and $outer.b = b is ANDed into the inner
	 * where, and the filter goes into having.
	 */
	private void filterByAggregate(List<CqnElementRef> dimensions, CqnFilterTransformation filter) {
		// The copy is taken before any grouping, so the outer query keeps its ungrouped rows and
		// only the subquery groups.
		Select<?> inner = Select.copy(select);
		inner.groupBy(dimensions);
		inner.columns(dimensions);
		CqnPredicate correlation = dimensions.stream().map(TransformationToSelect::outer2inner).collect(and());
		inner.where(CQL.and(inner.where().orElse(null), correlation));
		inner.having(filter.filter());
		select.where(CQL.and(select.where().orElse(null), CQL.exists(inner)));
	}

	private static CqnPredicate outer2inner(CqnElementRef ref) {
		return eq(outer(ref), ref);
	}

	private static Predicate eq(CqnElementRef lhs, CqnElementRef rhs) {
		return CQL.comparison(lhs, EQ, rhs);
	}

	/**
	 * For ref a.b this returns $outer.a.b.
	 */
	private static CqnElementRef outer(CqnElementRef ref) {
		List<? extends Segment> refSegments = ref.segments();
		List<Segment> segments = new ArrayList<>(refSegments.size() + 1);
		segments.add(OUTER);
		segments.addAll(refSegments);
		return CQL.get(segments);
	}

	private void applyOrderBy(CqnOrderByTransformation orderBy) {
		if ( orderBy.orderBy().isEmpty() ) {
			return;
		}
		// Nests only when previous is a skip or top, so sorting never changes which rows an
		// earlier limit chose.
		wrapUnless(orderBy, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH, Kind.AGGREGATE, Kind.GROUPBY, Kind.COMPUTE,
				Kind.ORDERBY);

		// New sort keys come first; the existing ones only break ties.
		List<CqnSortSpecification> all = new ArrayList<>(orderBy.orderBy());
		all.addAll(select.orderBy());

		select.orderBy(all);
	}

	private void applySkip(CqnSkipTransformation skip) {
		// A zero or negative skip is a no-op and leaves previous unchanged.
		if ( skip.skip() <= 0L ) {
			return;
		}
		wrapUnless(skip, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH, Kind.AGGREGATE, Kind.GROUPBY, Kind.COMPUTE,
				Kind.ORDERBY, Kind.SKIP, Kind.TOP);

		// LimitCalculator merges the new skip into the select's current limit rather than adding a
		// nested query.
		LimitCalculator calc = LimitCalculator.of(select);
		calc.skip(skip.skip());
		select.limit(calc.top(), calc.skip());
	}

	private void applyTop(CqnTopTransformation top) {
		// Only negative values are ignored; top 0 is applied.
		if ( top.top() < 0L ) {
			return;
		}
		wrapUnless(top, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH, Kind.AGGREGATE, Kind.GROUPBY, Kind.COMPUTE,
				Kind.ORDERBY, Kind.SKIP, Kind.TOP);

		LimitCalculator calc = LimitCalculator.of(select);
		calc.top(top.top());
		select.limit(calc.top(), calc.skip());
	}

	public Select<?> get() {
		return select;
	}

	/**
	 * Visits every function node in the predicate. One aggregate call anywhere, e.g. in count(x) >
	 * 3 AND y = 1, marks the whole predicate as aggregating.
	 */
	private static boolean computesAggregate(CqnPredicate cqnFilter) {
		AtomicBoolean computesAggregate = new AtomicBoolean(false);
		cqnFilter.accept(new CqnVisitor() {

			@Override
			public void visit(CqnFunc func) {
				String methodName = func.func().toUpperCase(Locale.US);
				if ( AGGREGATING_METHODS.contains(methodName) ) {
					computesAggregate.set(true);
				}
			}

		});
		return computesAggregate.get();
	}

	private static boolean in(Kind actual, Kind... expected) {
		for (Kind kind : expected) {
			if ( actual == kind ) {
				return true;
			}
		}
		return false;
	}

	private static Select<StructuredType<?>> wrap(Select<?> select) {
		// Every value item becomes a ref to its display name in the inner result. A ref with more
		// than one segment is aliased to that name, so the outer column keeps it.
		List<? extends CqnSelectListItem> slis = select.items().stream().flatMap(CqnSelectListItem::ofValue).map(v -> {
			String displayName = v.displayName();
			ElementRef<Object> ref = CQL.get(displayName);
			return ref.size() == 1 ? ref : ref.as(displayName);
		}).toList();
		return Select.from(select).columns(slis);
	}

	/**
	 * Records the step as previous whether or not the select was nested.
	 */
	private void wrapUnless(CqnTransformation transformation, Kind... kinds) {
		if ( !in(previous.kind(), kinds) ) {
			select = wrap(select);
		}
		previous = transformation;
	}

	private void apply(CqnTransformation transformation) {
		switch (transformation.kind()) {
		case FILTER -> applyFilter((CqnFilterTransformation)transformation);
		case SEARCH -> applySearch((CqnSearchTransformation)transformation);
		case AGGREGATE -> applyAggregate((CqnAggregateTransformation)transformation);
		case COMPUTE -> applyCompute((CqnComputeTransformation)transformation);
		case GROUPBY -> applyGroupBy((CqnGroupByTransformation)transformation);
		case ORDERBY -> applyOrderBy((CqnOrderByTransformation)transformation);
		case SKIP -> applySkip((CqnSkipTransformation)transformation);
		case TOP -> applyTop((CqnTopTransformation)transformation);
		// These kinds change neither the select nor previous.
		case IDENTITY, ANCESTORS, DESCENDANTS, CUSTOM, TOPLEVELS -> {
			// not translated into the select
		}
		default -> throw new CqnSyntaxException("Unsupported transformation: " + transformation.kind());
		}
	}

	/**
	 * Returns at once when there are no transformations, leaving the select as it is.
	 */
	public void applyTransformations() {
		List<CqnTransformation> transformations = select.transformations();
		if ( transformations.isEmpty() ) {
			return;
		}
		applyTransformations(transformations);
	}

	/**
	 * Translates only the trailing run of top/skip steps plus the order by steps just before it,
	 * and leaves the rest on the select. For [filter, orderby, top, skip], i ends at 1, so
	 * [orderby, top, skip] is translated and [filter] remains.
	 */
	public void applyOrderAndLimit() {
		List<CqnTransformation> transformations = select.transformations();
		if ( transformations.isEmpty() ) {
			return;
		}

		int n = transformations.size();
		int i = n;

		i = checkLastTrafo(transformations, i, Kind.TOP, Kind.SKIP);
		i = checkLastTrafo(transformations, i, Kind.ORDERBY);

		applyTransformations(transformations.subList(i, n));
		((SelectBuilder<?>) select).transformations(transformations.subList(0, i));
	}

	/**
	 * Steps i back while the previous element's kind is in kinds, and returns the start of that
	 * run. It returns i unchanged when the element before i does not match.
	 */
	private int checkLastTrafo(List<CqnTransformation> transformations, int i, Kind... kinds) {
		Set<Kind> expected = Set.of(kinds);
		while (i > 0) {
			i--;
			CqnTransformation trafo = transformations.get(i);
			if ( !expected.contains(trafo.kind()) ) {
				i++;
				break;
			}
		}
		return i;
	}

	private void applyTransformations(List<CqnTransformation> trafos) {
		// Rebuilds from the bare source ref: the transformations run first, then the original
		// clauses are applied on the result.
		CqnSelect original = select;
		select = Select.from(select.ref());

		trafos.forEach(this::apply);
		applyClauses(original);
	}

	/**
	 * The clause order (where, search, group by and having, columns, distinct, order, skip, top)
	 * drives the wrap decisions, so reordering changes the nesting of subqueries.
	 */
	private void applyClauses(CqnSelect original) {
		List<CqnSelectListItem> slis = original.items();

		original.where().ifPresent(w -> applyFilter(() -> w));
		original.search().ifPresent(s -> applySearch(() -> s));
		// Goes through applyGroupBy, so an empty group by does nothing and non-empty dimensions
		// may nest the select.
		applyGroupBy(groupBy(original.groupBy()));
		// The original having is ANDed in directly, without a wrap check.
		original.having().ifPresent(h -> select.having(CQL.and(select.having().orElse(null), h)));
		copySelectList(slis);

		copyDistinct(original.isDistinct());

		applyOrderBy(() -> original.orderBy());
		applySkip(() -> original.skip());
		applyTop(() -> original.top());

		// Hints, lock and inline count are set on the outermost select only.
		copyHints(original.hints());
		original.getLock().ifPresent(l -> copyLock(l));
		if ( original.hasInlineCount() ) {
			select.inlineCount();
		}
	}

	private void copyHints(Map<String, Object> hints) {
		select.hints(hints);
	}

	private void copyLock(CqnLock l) {
		l.timeout().ifPresentOrElse(to -> select.lock(l.mode(), to), () -> select.lock(l.mode()));
	}

	private void copyDistinct(boolean distinct) {
		if ( distinct ) {
			select.distinct();
		}
	}

	private void copySelectList(List<CqnSelectListItem> slis) {
		// A star in either list leaves the current columns as they are.
		if ( isSelectStar(slis) || isSelectStar(select.items()) ) {
			return;
		}
		// Records the copy as a COMPUTE step, so later order and limit steps stay on this level.
		wrapUnless(() -> Kind.COMPUTE, Kind.IDENTITY, Kind.FILTER, Kind.SEARCH, Kind.AGGREGATE, Kind.GROUPBY);
		select.columns(slis);
	}

	/**
	 * Keeps only the element refs among the values; other group by values are dropped.
	 */
	private static CqnGroupByTransformation groupBy(List<CqnValue> dimensions) {
		return () -> dimensions.stream().flatMap(CqnValue::ofRef).toList();
	}
}
