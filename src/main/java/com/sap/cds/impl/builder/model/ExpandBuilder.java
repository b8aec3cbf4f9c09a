/*
 * Builds an expand item for a select list: a structured-type ref, the items to fetch from it, and
 * optional limit, sort order, inline-count flag and lazy flag. The fluent setters change this one
 * object and return it, so calls can be chained in any order. toJson reads the current state when
 * it is called. The constructor hands the superclass a ref derived from the typed entity. ref(),
 * alias() and as() work on that inherited ref. The typed entity itself is kept so that
 * function-based orderBy overloads can call methods on it.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.LimitImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExpandBuilder<T extends StructuredType<T>> extends SelectList implements Expand<T> {

	private final List<CqnSortSpecification> orderBy = new ArrayList<>();

	private final T typeRef;
	private boolean lazy;
	/**
	 * A top of -1 and a skip of 0 are the defaults before limit() is called. limit() stores both
	 * values exactly as passed, without checking them.
	 */
	private long top = -1;
	private long skip = 0;
	private boolean inlineCount = false;

	private ExpandBuilder(T typeRef, boolean lazy) {
		// The superclass holds the ref and the EXPAND type. as() later swaps that inherited ref,
		// while typeRef stays unchanged for the function overloads.
		super(StructuredTypeRefImpl.typeRef(typeRef), Type.EXPAND);
		this.typeRef = typeRef;
		this.lazy = lazy;
	}

	public static ExpandBuilder<StructuredTypeImpl> expand(CqnStructuredTypeRef ref) {
		return new ExpandBuilder<>(StructuredTypeImpl.structuredType(ref), false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity) {
		return expand(entity, false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity, boolean lazy) {
		return new ExpandBuilder<>(entity, lazy);
	}

	@Override
	public ExpandBuilder<T> all() {
		super.all();
		return this;
	}

	@Override
	public ExpandBuilder<T> items(Selectable item) {
		super.items(item);
		return this;
	}

	@Override
	public ExpandBuilder<T> items(Iterable<? extends Selectable> items) {
		super.items(items);
		return this;
	}

	@Override
	public Expand<T> limit(long top, long skip) {
		this.top = top;
		this.skip = skip;
		return this;
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public Expand<T> orderBy(List<CqnSortSpecification> sortSpec) {
		// Clearing first makes this call replace the earlier sort order instead of adding to it. A
		// null element makes addOrderBy throw NullPointerException, and the elements before it
		// have already been added by then.
		orderBy.clear();
		sortSpec.forEach(this::addOrderBy);
		return this;
	}

	public Expand<T> addOrderBy(CqnSortSpecification sortSpec) {
		Objects.requireNonNull(sortSpec, "OrderBy spec must not be null");
		orderBy.add(sortSpec);
		return this;
	}

	public Expand<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs) {
			// Each string is parsed as an element ref and always sorted ascending. This overload
			// cannot give a descending order.
			orderBy.add(CQL.sort(ElementRefImpl.parse(ref), CqnSortSpecification.Order.ASC));
		}
		return this;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		// The caller gets a read-only view of the live list, so it reflects later orderBy calls.
		return Collections.unmodifiableList(orderBy);
	}

	@Override
	public String displayName() {
		// With no alias, the name is the ref's last segment. For example, a ref ending in segment
		// "items" gives "items".
		return alias().orElse(ref().lastSegment());
	}

	@Override
	public ExpandBuilder<T> as(String alias) {
		// The inherited ref is replaced by an aliased copy, so alias() and displayName() pick up
		// the new alias.
		super.ref = ref().as(alias);
		return this;
	}

	@Override
	public Optional<String> alias() {
		return ref().alias();
	}

	public CqnToken token() {
		return this;
	}

	public boolean lazy() {
		return lazy;
	}

	/**
	 * The lazy flag stays on the builder only; toJson does not write it.
	 */
	public void lazy(boolean lazy) {
		this.lazy = lazy;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object(ref());
		// The items go under the key named by the select-list type. The limit, orderBy and
		// inlineCount entries are added only when they are set, so defaults do not appear in the
		// JSON.
		cqn.put(type().toString(), items());
		if (hasLimit()) {
			cqn.put("limit", LimitImpl.create(top, skip));
		}
		if (!orderBy.isEmpty()) {
			cqn.put("orderBy", orderBy);
		}
		if (inlineCount) {
			cqn.put("inlineCount", true);
		}
		return cqn.toJson();
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort) {
		return orderBy(list(sort));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2) {
		return orderBy(list(sort1, sort2));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3) {
		return orderBy(list(sort1, sort2, sort3));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4) {
		return orderBy(list(sort1, sort2, sort3, sort4));
	}

	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4,
			Function<T, CqnSortSpecification> sort5) {
		return orderBy(list(sort1, sort2, sort3, sort4, sort5));
	}

	@SuppressWarnings("unchecked")
	public Expand<T> orderBy(Function<T, CqnSortSpecification>... sortSpec) {
		return orderBy(list(sortSpec));
	}

	@Override
	public boolean hasInlineCount() {
		return inlineCount;
	}

	public Expand<T> inlineCount() {
		inlineCount = true;
		return this;
	}

	@Override
	public Expand<T> inlineCount(boolean inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@SafeVarargs
	private final <R> List<R> list(Function<T, R>... functions) {
		// Each function is applied to typeRef.getType(), and the results keep the argument order.
		// So the first function gives the primary sort key.
		return Arrays.stream(functions).map(f -> f.apply(typeRef.getType())).collect(Collectors.toList());
	}
}
