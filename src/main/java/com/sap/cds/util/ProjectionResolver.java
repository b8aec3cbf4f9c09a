package com.sap.cds.util;

import com.sap.cds.CdsData;
import com.sap.cds.CdsList;
import com.sap.cds.impl.CdsListImpl;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves a statement on a projection (or view) into a statement on the entity that the
 * projection selects from, one projection per step. Element names are mapped back through the
 * columns of the projection's query, and the where of a filtered projection is added.
 *
 * @param <T> the statement type
 */
public class ProjectionResolver<T extends CqnStatement> {

	/**
	 * Decides, given the previous and the current statement, whether the resolution stops.
	 */
	@FunctionalInterface
	public interface BiPredicate {
		boolean test(CqnStatement previous, CqnStatement statement);
	}

	/**
	 * Settings of a {@link ProjectionResolver}.
	 */
	public static class ProjectionConfig {

		private boolean useAlias;
		private boolean runtimeViews;
		private String filteredViewMode = "view";

		private ProjectionConfig() {
		}

		public static ProjectionConfig create() {
			return new ProjectionConfig();
		}

		/**
		 * @param useAlias if {@code true}, renamed select items keep the projection's name as alias
		 * @return this config
		 */
		public ProjectionConfig useAlias(boolean useAlias) {
			this.useAlias = useAlias;
			return this;
		}

		/**
		 * @param runtimeViews if {@code true}, only runtime views are resolved, else all other
		 *                     projections
		 * @return this config
		 */
		public ProjectionConfig runtimeViews(boolean runtimeViews) {
			this.runtimeViews = runtimeViews;
			return this;
		}

		/**
		 * @param filteredViewMode with {@code view}, a projection with a where clause that is not a
		 *                         runtime view is kept as view; else it is resolved and its where is
		 *                         added to the statement
		 * @return this config
		 */
		public ProjectionConfig filteredViewMode(String filteredViewMode) {
			this.filteredViewMode = filteredViewMode;
			return this;
		}
	}

	private final CdsModel model;
	private final ProjectionConfig config;
	private final Map<String, Projection> projections = new HashMap<>();
	private BiPredicate condition = (prev, s) -> false;
	private T previous;
	private T statement;

	private ProjectionResolver(CdsModel model, T statement, ProjectionConfig config) {
		this.model = model;
		this.statement = statement;
		this.config = config;
	}

	public static <T extends CqnStatement> ProjectionResolver<T> create(CdsModel model, T statement, ProjectionConfig config) {
		return new ProjectionResolver<>(model, statement, config);
	}

	/**
	 * Sets the condition on which the resolution stops.
	 *
	 * @param stop tested with the previous (null at first) and the current statement
	 * @return this resolver
	 */
	public ProjectionResolver<T> condition(BiPredicate stop) {
		this.condition = stop;
		return this;
	}

	/**
	 * @return the statement as resolved so far
	 */
	public T getResolvedStatement() {
		return statement;
	}

	/**
	 * Resolves as long as {@link #canResolve()}.
	 *
	 * @return this resolver
	 */
	public ProjectionResolver<T> resolveAll() {
		while (canResolve()) {
			resolve();
		}
		return this;
	}

	/**
	 * Indicates whether the root of the statement is a projection on a single entity that this
	 * resolver is configured to resolve, and the stop condition does not hold.
	 *
	 * @return {@code true} if {@link #resolve()} can take a step
	 */
	public boolean canResolve() {
		if (statement.isSelect() && !statement.asSelect().from().isRef()) {
			return false;
		}
		CdsEntity root = model.getEntity(ref(statement).firstSegment());
		Optional<CqnSelect> query = root.query();
		if (query.isEmpty() || !query.get().from().isRef() || query.get().from().asRef().size() != 1) {
			return false;
		}
		boolean runtimeView = CdsModelUtils.isRuntimeView(model, root);
		if (runtimeView != config.runtimeViews) {
			return false;
		}
		if (!runtimeView && query.get().where().isPresent() && "view".equals(config.filteredViewMode)) {
			return false;
		}
		return !condition.test(previous, statement);
	}

	/**
	 * Resolves the projection at the root of the statement one level.
	 *
	 * @return this resolver
	 */
	@SuppressWarnings("unchecked")
	public ProjectionResolver<T> resolve() {
		CqnStructuredTypeRef ref = ref(statement);
		CdsEntity root = model.getEntity(ref.firstSegment());
		Projection projection = projection(root);
		CdsEntity oldTarget = CdsModelUtils.entity(model, ref);

		List<Segment> segments = new ArrayList<>();
		Segment rootSegment = ref.rootSegment();
		Optional<CqnPredicate> rootFilter = rootSegment.filter().map(f -> mapPredicate(root, projection.base, f, null));
		Optional<CqnPredicate> projectionWhere = statement.isInsert() || statement.isUpsert() ? Optional.empty() : projection.where;
		if (ref.size() > 1) {
			rootFilter = Conjunction.and(rootFilter, projectionWhere);
			projectionWhere = Optional.empty();
		}
		segments.add(segment(projection.base.getQualifiedName(), rootFilter));
		segments.addAll(mapSegments(root, projection.base, ref.segments().subList(1, ref.size())));
		StructuredType<?> newType = as(CQL.to(segments), ref.alias());
		CqnStructuredTypeRef newRef = newType.asRef();
		CdsEntity newTarget = CdsModelUtils.entity(model, newRef);
		String prefix = ref.alias().orElse(null);
		Optional<CqnPredicate> where = Conjunction.and(
				statementWhere(statement).map(w -> mapPredicate(oldTarget, newTarget, w, prefix)), projectionWhere);

		CqnStatement resolved;
		if (statement.isSelect()) {
			resolved = resolveSelect(statement.asSelect(), newType, oldTarget, newTarget, where, prefix);
		} else if (statement.isUpdate()) {
			CqnUpdate update = statement.asUpdate();
			Map<String, CqnValue> setters = new HashMap<>();
			update.setters().forEach((k, v) -> setters.put(mapKey(oldTarget, newTarget, k), mapValue(oldTarget, newTarget, v, prefix)));
			UpdateBuilder<?> builder = UpdateBuilder.entity(newRef, mapEntries(oldTarget, newTarget, update.entries()));
			builder.setters(setters);
			where.ifPresent(builder::where);
			builder.hints(update.hints());
			resolved = builder;
		} else if (statement.isDelete()) {
			DeleteBuilder<?> builder = DeleteBuilder.from(newRef);
			where.ifPresent(builder::where);
			builder.hints(statement.asDelete().hints());
			resolved = builder;
		} else if (statement.isInsert()) {
			resolved = XsertBuilder.insert(newRef, mapEntries(oldTarget, newTarget, statement.asInsert().entries()))
					.hints(statement.asInsert().hints());
		} else if (statement.isUpsert()) {
			resolved = XsertBuilder.upsert(newRef, mapEntries(oldTarget, newTarget, statement.asUpsert().entries()))
					.hints(statement.asUpsert().hints());
		} else {
			throw new UnsupportedOperationException("Cannot resolve projections of " + statement);
		}
		previous = statement;
		statement = (T) resolved;
		return this;
	}

	/**
	 * Replaces the root entity of the statement's ref by the given entity. Element names are kept.
	 *
	 * @param statement the statement
	 * @param newTarget the qualified name of the new root entity
	 * @return a copy of the statement with the new root
	 */
	public static <T extends CqnStatement> T changeRoot(T statement, String newTarget) {
		String root = ref(statement).firstSegment();
		return CQL.copy(statement, new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
				if (!ref.firstSegment().equals(root)) {
					return ref;
				}
				List<Segment> segments = new ArrayList<>(ref.segments());
				segments.set(0, segment(newTarget, ref.rootSegment().filter()));
				return as(CQL.to(segments), ref.alias()).asRef();
			}
		});
	}

	private static StructuredType<?> as(StructuredType<?> type, Optional<String> alias) {
		return alias.isPresent() ? type.as(alias.get()) : type;
	}

	private static CqnStructuredTypeRef ref(CqnStatement statement) {
		return statement.isSelect() ? statement.asSelect().from().asRef() : statement.ref();
	}

	private static Optional<CqnPredicate> statementWhere(CqnStatement statement) {
		return statement instanceof CqnFilterableStatement filterable ? filterable.where() : Optional.empty();
	}

	private static Segment segment(String id, Optional<CqnPredicate> filter) {
		return filter.isPresent() ? CQL.refSegment(id, filter.get()) : CQL.refSegment(id);
	}

	private CqnSelect resolveSelect(CqnSelect select, StructuredType<?> source, CdsEntity oldTarget, CdsEntity newTarget,
			Optional<CqnPredicate> where, String prefix) {
		List<CqnSelectListItem> items = select.items().isEmpty() ? List.of(CQL.star()) : select.items();
		Set<String> excluding = Set.copyOf(select.excluding());
		SelectBuilder<?> resolved = SelectBuilder.from(source, select);
		resolved.columns(mapItems(oldTarget, newTarget, items, excluding, prefix));
		resolved.where(where);
		resolved.groupBy(select.groupBy().stream().map(v -> mapValue(oldTarget, newTarget, v, prefix)).collect(Collectors.toList()));
		select.having().ifPresent(h -> resolved.having(mapPredicate(oldTarget, newTarget, h, prefix)));
		resolved.orderBy(mapOrderBy(oldTarget, newTarget, select.orderBy(), prefix));
		return resolved;
	}

	private List<CqnSortSpecification> mapOrderBy(CdsStructuredType from, CdsStructuredType to, List<CqnSortSpecification> orderBy,
			String prefix) {
		return orderBy.stream().map(o -> ExpressionVisitor.copy(o, new RefMapper(from, to, prefix))).collect(Collectors.toList());
	}

	private List<CqnSelectListItem> mapItems(CdsStructuredType from, CdsStructuredType to, List<CqnSelectListItem> items,
			Set<String> excluding, String prefix) {
		if (projection(from, to).isEmpty()) {
			return items;
		}
		ElementSelector selector = new ElementSelector(from, e -> ElementSelector.NO_ASSOCIATIONS.test(e) && !e.isVirtual());
		return selector.resolveStar(items, excluding).stream().map(item -> mapItem(from, to, item, prefix))
				.collect(Collectors.toList());
	}

	private CqnSelectListItem mapItem(CdsStructuredType from, CdsStructuredType to, CqnSelectListItem item, String prefix) {
		if (item.isValue()) {
			CqnSelectListValue slv = item.asValue();
			CqnValue value = mapValue(from, to, slv.value(), prefix);
			String alias = slv.alias().orElse(null);
			if (alias == null && config.useAlias && !(value.isRef() && value.asRef().displayName().equals(slv.displayName()))) {
				alias = slv.displayName();
			}
			return ((SelectableValue<?>) value).as(alias);
		} else if (item.isExpand() || item.isInline()) {
			CqnStructuredTypeRef ref = item.isExpand() ? item.asExpand().ref() : item.asInline().ref();
			if (ref.firstSegment().equals("*")) {
				return item;
			}
			List<Segment> segments = mapSegments(from, to, ref.segments());
			CdsStructuredType fromTarget = CdsModelUtils.target(from, ref.segments());
			CdsStructuredType toTarget = CdsModelUtils.target(to, segments);
			List<CqnSelectListItem> items = mapItems(fromTarget, toTarget, item.isExpand() ? item.asExpand().items() : item.asInline().items(),
					Set.of(), null);
			StructuredType<?> type = CQL.to(segments);
			if (item.isInline()) {
				CqnInline inline = item.asInline();
				return as(type, inline.alias()).inline(items);
			}
			CqnExpand expand = item.asExpand();
			String alias = expand.alias().orElse(config.useAlias && !ids(segments).equals(ids(ref.segments())) ? expand.displayName() : null);
			return as(type, Optional.ofNullable(alias)).expand(items)
					.orderBy(mapOrderBy(fromTarget, toTarget, expand.orderBy(), null))
					.limit(expand.top(), expand.skip())
					.inlineCount(expand.hasInlineCount());
		}
		return item;
	}

	private CqnValue mapValue(CdsStructuredType from, CdsStructuredType to, CqnValue value, String prefix) {
		if (value.isRef()) {
			return mapRef(from, to, value.asRef(), prefix);
		}
		return ExpressionVisitor.copy(value, new RefMapper(from, to, prefix));
	}

	private CqnPredicate mapPredicate(CdsStructuredType from, CdsStructuredType to, CqnPredicate pred, String prefix) {
		return ExpressionVisitor.copy(pred, new RefMapper(from, to, prefix));
	}

	/**
	 * Maps element refs from one entity to another, changing nothing where the types are the same.
	 */
	private class RefMapper implements Modifier {
		private final CdsStructuredType from;
		private final CdsStructuredType to;
		private final String prefix;

		RefMapper(CdsStructuredType from, CdsStructuredType to, String prefix) {
			this.from = from;
			this.to = to;
			this.prefix = prefix;
		}

		@Override
		public CqnValue ref(CqnElementRef ref) {
			return mapRef(from, to, ref, prefix);
		}
	}

	/**
	 * Maps an element ref given relative to {@code from} to one relative to {@code to}. A ref to a
	 * column that the projection computes becomes the computation.
	 */
	private CqnValue mapRef(CdsStructuredType from, CdsStructuredType to, CqnElementRef ref, String prefix) {
		List<? extends Segment> segments = ref.segments();
		if (segments.isEmpty() || ref.firstSegment().startsWith("$") || projection(from, to).isEmpty()) {
			return ref;
		}
		List<? extends Segment> head = List.of();
		if (prefix != null && segments.size() > 1 && prefix.equals(ref.firstSegment())) {
			head = segments.subList(0, 1);
			segments = segments.subList(1, segments.size());
		}
		if (segments.size() == 1) {
			Optional<CqnValue> computed = computed(from, to, segments.get(0).id());
			if (computed.isPresent()) {
				return computed.get();
			}
		}
		List<Segment> mapped = mapSegments(from, to, segments);
		List<Segment> all = new ArrayList<>(head);
		all.addAll(mapped);
		return ElementRefImpl.elementRef(all, ref.alias().orElse(null), ref.type().orElse(null));
	}

	private Optional<CqnValue> computed(CdsStructuredType from, CdsStructuredType to, String name) {
		Optional<Projection> projection = projection(from, to);
		if (projection.isPresent()) {
			CqnValue value = projection.get().mapping.get(name);
			if (value != null && !value.isRef()) {
				return Optional.of(mapValue(projection.get().base, to, value, null));
			}
		}
		return Optional.empty();
	}

	/**
	 * Maps a path of elements given relative to {@code from} to one relative to {@code to}, one
	 * projection at a time. Filters are mapped with the targets of their segments.
	 */
	private List<Segment> mapSegments(CdsStructuredType from, CdsStructuredType to, List<? extends Segment> segments) {
		Optional<Projection> projection = projection(from, to);
		if (segments.isEmpty() || projection.isEmpty()) {
			return new ArrayList<>(segments);
		}
		Projection p = projection.get();
		Segment first = segments.get(0);
		CqnValue value = p.mapping.get(first.id());
		List<Segment> mapped = new ArrayList<>();
		if (value == null) {
			mapped.add(CQL.refSegment(first.id()));
		} else if (value.isRef()) {
			value.asRef().segments().forEach(s -> mapped.add(segment(s.id(), s.filter())));
		} else {
			return new ArrayList<>(segments);
		}
		List<? extends Segment> rest = segments.subList(1, segments.size());
		Optional<CdsElement> element = p.entity.findElement(first.id());
		if (element.isEmpty()) {
			return new ArrayList<>(segments);
		}
		if (element.get().getType().isAssociation()) {
			CdsStructuredType fromTarget = p.entity.getTargetOf(first.id());
			CdsStructuredType toTarget = CdsModelUtils.target(p.base, mapped);
			Optional<CqnPredicate> filter = first.filter().map(f -> mapPredicate(fromTarget, toTarget, f, null));
			Segment last = mapped.remove(mapped.size() - 1);
			mapped.add(segment(last.id(), Conjunction.and(last.filter(), filter)));
			mapped.addAll(mapSegments(fromTarget, toTarget, rest));
		} else {
			Segment last = mapped.remove(mapped.size() - 1);
			mapped.add(segment(last.id(), first.filter()));
			mapped.addAll(rest);
		}
		return mapSegments(p.base, to, mapped);
	}

	/**
	 * The projection of {@code from} if it has to be mapped to reach {@code to}.
	 */
	private Optional<Projection> projection(CdsStructuredType from, CdsStructuredType to) {
		if (from.getQualifiedName().equals(to.getQualifiedName()) || !(from instanceof CdsEntity entity)) {
			return Optional.empty();
		}
		Optional<CqnSelect> query = entity.query();
		if (query.isEmpty() || !query.get().from().isRef()) {
			return Optional.empty();
		}
		return Optional.of(projection(entity));
	}

	private Projection projection(CdsEntity entity) {
		return projections.computeIfAbsent(entity.getQualifiedName(), n -> new Projection(entity));
	}

	private static List<String> ids(List<? extends Segment> segments) {
		return segments.stream().map(Segment::id).collect(Collectors.toList());
	}

	private String mapKey(CdsStructuredType from, CdsStructuredType to, String key) {
		return String.join(".", ids(mapSegments(from, to, List.of(CQL.refSegment(key)))));
	}

	private List<Map<String, Object>> mapEntries(CdsStructuredType from, CdsStructuredType to, List<Map<String, Object>> entries) {
		List<Map<String, Object>> mapped = new ArrayList<>(entries.size());
		entries.forEach(e -> mapped.add(mapData(from, to, e)));
		return mapped;
	}

	/**
	 * Maps the keys of data given for {@code from} to the names of {@code to}, also in the data of
	 * associated entities. Values of computed columns are dropped.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> mapData(CdsStructuredType from, CdsStructuredType to, Map<String, Object> data) {
		if (projection(from, to).isEmpty()) {
			return data;
		}
		Map<String, Object> mapped = new HashMap<>();
		data.forEach((key, value) -> {
			if (computed(from, to, key).isPresent()) {
				return;
			}
			List<Segment> segments = mapSegments(from, to, List.of(CQL.refSegment(key)));
			Optional<CdsElement> element = from.findElement(key);
			if (element.isPresent() && element.get().getType().isAssociation()) {
				CdsStructuredType fromTarget = from.getTargetOf(key);
				CdsStructuredType toTarget = CdsModelUtils.target(to, segments);
				if (value instanceof Map) {
					value = mapData(fromTarget, toTarget, (Map<String, Object>) value);
				} else if (value instanceof List) {
					List<Map<String, Object>> list = mapEntries(fromTarget, toTarget, (List<Map<String, Object>>) value);
					if (value instanceof CdsList && ((CdsList<?>) value).isDelta()) {
						CdsListImpl<Map<String, Object>> delta = (CdsListImpl<Map<String, Object>>) CdsListImpl.create(list);
						delta.setDelta(true);
						list = delta;
					}
					value = list;
				}
			}
			DataUtils.putPath(mapped, String.join(".", ids(segments)), value);
		});
		if (data instanceof CdsData && ((CdsData) data).isForRemoval()) {
			return CdsData.create(mapped).forRemoval(true);
		}
		return mapped;
	}

	/**
	 * The query of a projection, with the names of its columns mapped to the values they select
	 * from the base entity.
	 */
	private class Projection {
		final CdsEntity entity;
		final CdsEntity base;
		final Map<String, CqnValue> mapping = new HashMap<>();
		final Optional<CqnPredicate> where;

		Projection(CdsEntity entity) {
			this.entity = entity;
			CqnSelect query = entity.query().get();
			CqnSource source = query.from();
			CqnSelect normalized = CQL.copy(query, new ProjectionQueryNormalizer(source.asRef()));
			this.base = CdsModelUtils.entity(model, source.asRef());
			normalized.items().stream().filter(CqnSelectListItem::isValue).map(CqnSelectListItem::asValue)
					.forEach(v -> mapping.put(v.displayName(), v.value()));
			this.where = normalized.where();
		}
	}
}
