package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsBaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A structured type reached by a path of segments, such as an entity. Element refs built from it
 * are relative to its target; a type navigated to from another (see {@link StructuredTypeProxy})
 * prefixes them, and its expands and inlines, with the path of the navigation, while its ref and
 * its type as a source keep the whole path. Alias and filter are changed in place. Its JSON is
 * the JSON of its ref.
 */
public class StructuredTypeImpl implements StructuredType<StructuredTypeImpl> {

	private final List<Segment> segments;
	/**
	 * The number of trailing segments reached by navigation: they prefix the element refs.
	 */
	private final int navigated;
	private String alias;

	private StructuredTypeImpl(List<? extends Segment> segments, int navigated, String alias) {
		this.segments = new ArrayList<>(segments);
		this.navigated = navigated;
		this.alias = alias;
	}

	public static StructuredTypeImpl structuredType(String qualifiedName) {
		return structuredType(StructuredTypeRefImpl.typeRef(qualifiedName));
	}

	public static StructuredTypeImpl structuredType(CqnStructuredTypeRef ref) {
		return new StructuredTypeImpl(ref.segments(), 0, ref.alias().orElse(null));
	}

	/**
	 * @return the type reached from this type by the association or structured element of the
	 *         given name
	 */
	StructuredTypeImpl navigate(String name) {
		StructuredTypeImpl target = new StructuredTypeImpl(segments, navigated + 1, null);
		target.segments.add(RefSegmentImpl.refSegment(name));
		return target;
	}

	private List<Segment> prefix() {
		return segments.subList(segments.size() - navigated, segments.size());
	}

	/**
	 * @return this type, or for a navigated type the type with elements relative to its target
	 */
	@Override
	public StructuredTypeImpl getType() {
		return navigated == 0 ? this : new StructuredTypeImpl(segments, 0, alias);
	}

	/**
	 * @return this type, or for a navigated type the type of the navigation path alone
	 */
	StructuredTypeImpl relative() {
		return navigated == 0 ? this : new StructuredTypeImpl(prefix(), 0, alias);
	}

	@Override
	public <V> ElementRef<V> get(String path) {
		List<Segment> ref = new ArrayList<>(prefix());
		ref.addAll(ElementRefImpl.parse(path).segments());
		return ElementRefImpl.elementRef(ref);
	}

	@Override
	public StructuredTypeRef asRef() {
		return StructuredTypeRefImpl.typeRef(segments, alias);
	}

	@Override
	public boolean isRef() {
		return true;
	}

	@Override
	public StructuredTypeImpl as(String alias) {
		this.alias = alias;
		return this;
	}

	/**
	 * Sets the infix filter of the last segment.
	 */
	@Override
	public StructuredTypeImpl filter(CqnPredicate predicate) {
		int last = segments.size() - 1;
		segments.set(last, RefSegmentImpl.refSegment(segments.get(last).id(), predicate));
		return this;
	}

	@Override
	public StructuredTypeImpl matching(Map<String, ?> values) {
		return filter(ExpressionImpl.matching(values));
	}

	@Override
	public Expand<StructuredTypeImpl> expand() {
		return ExpandBuilder.expand(relative()).all();
	}

	@Override
	public Expand<StructuredTypeImpl> expand(Iterable<? extends Selectable> items) {
		return ExpandBuilder.expand(relative()).items(items);
	}

	@Override
	public CqnSelectListItem inline(Iterable<? extends Selectable> items) {
		return InlineBuilder.inline(relative().asRef()).items(items);
	}

	@Override
	public Predicate exists(Function<StructuredTypeImpl, CqnSelect> subquery) {
		return exists(subquery, t -> t);
	}

	/**
	 * The subquery is built from a type standing for the outer query, so that its elements are
	 * refs to $outer.
	 */
	<T> Predicate exists(Function<T, CqnSelect> subquery, Function<StructuredTypeImpl, T> typed) {
		Segment outer = RefSegmentImpl.refSegment(Subquery.OUTER);
		return new ExistsSubquery(subquery.apply(typed.apply(new StructuredTypeImpl(List.of(outer), 1, null))));
	}

	@Override
	public CqnValue aggregate(Function<StructuredTypeImpl, ? extends CqnValue> aggregation) {
		return aggregate(aggregation, t -> t);
	}

	/**
	 * A scalar subquery selecting the aggregation from the rows that the outer query reaches by
	 * the path of this type.
	 */
	<T> CqnValue aggregate(Function<T, ? extends CqnValue> aggregation, Function<StructuredTypeImpl, T> typed) {
		List<Segment> path = new ArrayList<>();
		path.add(RefSegmentImpl.refSegment(Subquery.OUTER));
		path.addAll(navigated == 0 ? segments : prefix());
		StructuredTypeImpl target = structuredType(StructuredTypeRefImpl.typeRef(path));
		CqnValue value = aggregation.apply(typed.apply(target));
		CdsBaseType type = value.type().map(CdsBaseType::cdsType).orElse(CdsBaseType.UNDEFINED);
		return SelectBuilder.from(target).columns(List.of(SelectListValueBuilder.select(value).build())).type(type);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		asRef().accept(visitor);
	}

	@Override
	public String toJson() {
		return asRef().toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
