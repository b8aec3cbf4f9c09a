package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.annotations.Beta;
import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.ScalarSubqueryImpl;
import com.sap.cds.impl.builder.model.SearchTermPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.LimitImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.ScalarSubquery;
import com.sap.cds.ql.Searchable;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Selectable;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.TableFunction;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;
import com.sap.cds.util.transformations.TransformationCopier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mutable builder that is itself the CqnSelect (build returns this), so changes made after
 * building are visible to every holder of the select. The setters for columns, excluding, group
 * by, order by and transformations replace the whole list rather than appending to it.
 */
public class SelectBuilder<T extends StructuredType<?>> extends Select<T> implements Selectable {

    public static final String COLLATING = "collating";
    public static final String COLLATING_OFF = "off";
    public static final String IGNORE_LOCALIZED_VIEWS = "ignoreLocalizedViews";
    public static final String IGNORE_DRAFT_SUBQUERIES = "ignoreDraftSubqueries";

    private final List<CqnSelectListItem> columns = new ArrayList<>();
    private final Set<String> searchableElements = new HashSet<>();
    private final List<String> excluding = new ArrayList<>();
    private final List<CqnValue> groupBy = new ArrayList<>();
    private final List<CqnSortSpecification> orderBy = new ArrayList<>();
    private final Source<T> source;
    private final List<CqnTransformation> transformations = new ArrayList<>();

    private boolean distinct;
    private boolean count;
    private CqnPredicate where;
    private CqnPredicate having;
    private CqnPredicate search;
    private CqnLock rowLock;

    /**
     * The initial top is -1 and skip is 0; limit(top, skip) overwrites both without any range
     * check.
     */
    private long top = -1;
    private long skip = 0;

    @SuppressWarnings("unchecked")
    private SelectBuilder(Source<?> source) {
        this.source = (Source<T>) source;
    }

    /**
     * Creates a new sub select from source {@code Type}.
     *
     * @param entity
     *            the entity to select from.
     * @return the new sub select.
     */
    public static <E extends StructuredType<E>> SelectBuilder<E> from(Class<E> entity) {
        return new SelectBuilder<>(StructuredTypeProxy.create(entity));
    }

    /**
     * Creates a new sub select from source {@code CqnStructuredTypeRef}.
     *
     * @param ref
     *            the type to select from.
     * @return the new sub select.
     */
    public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
        return new SelectBuilder<>(StructuredTypeImpl.structuredType(ref));
    }

    /**
     * Creates a new select that selects from another {@code CqnSelect}.
     *
     * @param select
     *            the select to use as source.
     * @return the new sub select.
     */
    public static SelectBuilder<StructuredType<?>> from(CqnSelect select) {
        // Unchecked cast: the select must also implement Source, otherwise this fails with a
        // ClassCastException.
        return new SelectBuilder<>((Source<StructuredType<?>>) select);
    }

    /**
     * Creates a new {@code CqnSelect} from a {@code CqnTableFunction}.
     *
     * @param tableFunction
     *            the table function to use as source.
     * @return the new sub select.
     */
    public static SelectBuilder<StructuredType<?>> from(CqnTableFunction tableFunction) {
        // Unchecked cast: the table function must also implement Source, otherwise this fails with
        // a ClassCastException.
        return new SelectBuilder<>((Source<StructuredType<?>>) tableFunction);
    }

    /**
     * Creates a new {@code CqnSelect} from a {@code CqnSource}.
     *
     * @param source
     *            the source to "build a select for".
     * @return the builder
     */
    public static SelectBuilder<StructuredType<?>> from(CqnSource source) {
        // A Source is used as it is and a ref is wrapped as a structured type. Any other source
        // kind, such as a join, is rejected.
        if (source instanceof Source src) {
            return new SelectBuilder<>(src);
        } else if (source.isRef()) {
            return from(source.asRef());
        }

        throw new UnsupportedOperationException("Unsupported source type " + source.getClass().getName());
    }

    /**
     * Creates a new sub select from source {@code Type} and use of a function to navigate through the values of
     * the source type to the effective target type which the query should select from.
     *
     * @param type
     *            the source type to select from.
     * @param path
     *            the function to navigate through the target type.
     * @return the new sub select.
     */
    public static <E extends StructuredType<E>, R extends StructuredType<R>> SelectBuilder<R> from(Class<E> type, Function<E, R> path) {
        return new SelectBuilder<>(path.apply(StructuredTypeProxy.create(type)));
    }

    /**
     * Creates a new sub select from source {@code Source} .
     *
     * @param source
     *            the entity to select from.
     * @return the new sub select.
     */
    public static <E extends StructuredType<E>> SelectBuilder<E> from(Source<E> source) {
        return new SelectBuilder<>(source);
    }

    /**
     * Creates a new sub select that selects from the entity with the given name.
     *
     * @param entityName
     *            the entity to select from.
     * @return the new sub select.
     */
    public static SelectBuilder<StructuredType<?>> from(String entityName) {
        return new SelectBuilder<>(StructuredTypeImpl.structuredType(entityName));
    }

    /**
     * Creates a new select with the type name and a path. The type name needs to match a definition from e.g. the
     * schema. The path function navigates from the entity to the target of the select. For example:
     * {@code from("some.entity", e -> e.geoTags().local())}
     *
     * @param entity
     *            the entity from where to pick definition from the schema
     * @param path
     *            a function for chaining navigation paths using the result of each entity navigation as possible
     *            base for a sub-navigation
     * @return the new statement builder without a type-reflection reference.
     */
    public static SelectBuilder<StructuredType<?>> from(String entity, UnaryOperator<StructuredType<?>> path) {
        return new SelectBuilder<>(path.apply(StructuredTypeImpl.structuredType(entity)));
    }

    /**
     * Creates a new instance of the {@link SelectBuilder} from the given select.
     *
     * @param select
     *            the select to copy.
     * @return the new instance of the {@link SelectBuilder}.
     */
    public static SelectBuilder<StructuredType<?>> copy(CqnSelect select) {
        return copy(select, ExpressionVisitor.COPY);
    }

    /**
     * Creates a new instance of the {@link SelectBuilder} from the given select using a modifier.
     *
     * @param select
     *            the select to copy.
     * @param modifier
     *            the modifier of the data.
     * @return the new instance of the {@link SelectBuilder}.
     */
    public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier) {
        return copy(select, modifier, true);
    }

    /**
     * Creates a new instance of the {@link SelectBuilder} from the given select using a modifier. Whether the from of
     * the select is copied deeply depends on the flag {@code deep}.
     *
     * @param select
     *            the select to copy.
     * @param modifier
     *            the modifier of the data.
     * @param deep
     *            flag to trigger deep copy of another select being the "from" of the select.
     * @return the new instance of the {@link SelectBuilder}.
     */
    public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier, boolean deep) {

        // The source is copied first (deeply or not, depending on the flag) and becomes the new
        // builder's from. Every other part is then copied through ExpressionVisitor and passed to
        // the matching Modifier hook, so the modifier sees the copies and not the originals.
        SelectBuilder copy = from(copy(select.from(), modifier, deep));
        copy.hints(select.hints());
        copy.distinct = modifier.distinct(select.isDistinct());
        copy.count = modifier.inlineCount(select.hasInlineCount());
        // Goes through where() so that a TRUE literal produced by the modifier is stored as no
        // where clause. Having and search are assigned directly and keep TRUE.
        copy.where(modifier.where(ExpressionVisitor.copy(select.where(), modifier)));
        copy.having = modifier.having(ExpressionVisitor.copy(select.having(), modifier));
        copy.search = modifier.search(ExpressionVisitor.copy(select.search(), modifier));
        // Casts the select to SelectBuilder to read its searchable elements, so any other
        // CqnSelect implementation fails here.
        copy.searchableElements.addAll(modifier.searchableElements(new HashSet<>(((SelectBuilder) select).searchableElements)));

        copy.skip = modifier.skip(select.skip());
        copy.top = modifier.top(select.top());
        // The lock object is shared with the original and is not passed to the modifier.
        select.getLock().ifPresent(lock -> copy.rowLock = lock);
        // Excluding passes through a HashSet, so duplicates are dropped and the original order is
        // not kept.
        Set<String> excluding = modifier.excluding(new HashSet<>(select.excluding()));
        List<CqnSelectListItem> items = modifier.items(ExpressionVisitor.copy(select.items(), modifier));
        List<CqnValue> groupBy = modifier.groupBy(ExpressionVisitor.copy(select.groupBy(), modifier));
        List<CqnSortSpecification> orderBy = modifier.orderBy(select.orderBy().stream()
                .map(c -> ExpressionVisitor.copy(c, modifier))
                .collect(Collectors.toList()));

        TransformationCopier transformationCopier = new TransformationCopier(modifier);
        copy.transformations(transformationCopier.copy(select.transformations()));

        // These setters clear and refill their lists and throw NullPointerException for a null
        // entry returned by the modifier.
        return copy.columns(items).excluding(excluding).groupBy(groupBy).orderBy(orderBy);
    }

    /**
     * Shallow copy: every nested select source gets a new builder, but predicates, refs and list
     * entries stay shared with the original.
     */
    public static SelectBuilder copyShallow(CqnSelect statement) {
        Source<?> source = shallowCopySource((Source<?>) statement.from());
        return from(source, statement);
    }

    private static Source<?> shallowCopySource(Source<?> source) {

        if (source.isSelect()) {
            // Recurses until it reaches the first source that is not a select; that source is
            // reused as it is.
            return copyShallow(source.asSelect());
        } else {
            return source;
        }
    }

    /**
     * The template must be a SelectBuilder (unchecked cast). Its hints, clauses, paging, lock and
     * list entries are copied by reference into a new builder over the given source.
     */
    public static SelectBuilder from(Source<?> source, CqnSelect template) {
        SelectBuilder original = (SelectBuilder) template;
        SelectBuilder select = new SelectBuilder(source);

        // Copy the properties
        select.hints(original.hints);
        select.distinct(original.isDistinct());
        select.count(original.hasInlineCount());
        // Passing through where() keeps the rule that a TRUE literal means no where clause.
        select.where(original.where);
        select.having(original.having);
        select.search(original.search);
        select.searchableElements.addAll(new HashSet<>(original.searchableElements));

        // Copy paging, row lock and element lists; the list entries are shared
        select.top = original.top;
        select.skip = original.skip;
        select.rowLock = original.rowLock;
        select.columns.addAll(original.columns);
        select.excluding.addAll(original.excluding);
        select.groupBy.addAll(original.groupBy);
        select.orderBy.addAll(original.orderBy);

        // Copy transformations
        select.transformations.addAll(original.transformations);

        return select;
    }

    /**
     * A ref is always copied through the modifier, whatever the value of deep. A nested select is
     * copied only when deep is set, and then fully deep, because copy(CqnSelect, Modifier) passes
     * deep = true.
     */
    private static CqnSource copy(CqnSource source, Modifier modifier, boolean deep) {
        if (source.isRef()) {
            return ExpressionVisitor.copy(source.asRef(), modifier);
        }

        if (source.isSelect()) {
            if (deep) {
                return copy(source.asSelect(), modifier);
            } else {
                return source;
            }
        }

        // For a table function the inner source is copied only when deep is set; otherwise the
        // copy keeps the original source object.
        if (source instanceof TableFunction t) {

            CqnSource src = t.source();
            if (deep) {
                src = copy(src, modifier, deep);
                // A copied ref is wrapped back into a structured type because t.copy takes a
                // Source and a plain ref is not one.
                if (src.isRef()) {
                    src = StructuredTypeImpl.structuredType(src.asRef());
                }
            }

            return t.copy((Source<StructuredType<?>>) src);
        }

        // Anything that is not a ref, a select or a table function ends here; the message assumes
        // a join.
        throw new UnsupportedOperationException("Joins are not supported as source of SELECT");
    }

    @Override
    public Source<T> from() {
        return source;
    }

    @Override
    public CqnStructuredTypeRef ref() {
        // The ref is derived again from the source on every call, not cached.
        return StructuredTypeRefImpl.typeRef(source);
    }

    /**
     * Sets the distinct modifier for the select.
     *
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> distinct() {
        return distinct(true);
    }

    /**
     * Sets whether the select is distinct modified.
     *
     * @param distinct
     *            flag for distinct modifier.
     * @return the current builder.
     */
    public SelectBuilder<T> distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    /**
     * Determines whether the select is distinct modified.
     *
     * @return {@code true} if the select is distinct modified and {@code false} otherwise.
     */
    @Override
    public boolean isDistinct() {
        return distinct;
    }

    /**
     * Activates the inline count option.
     *
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> inlineCount() {
        return count(true);
    }

    /**
     * Sets whether the select needs inline count.
     *
     * @param count
     *            flag for inline count.
     * @return the current builder.
     */
    public SelectBuilder<T> count(boolean count) {
        this.count = count;
        return this;
    }

    /**
     * Determines whether the select has inline count.
     *
     * @return {@code true} if the select has inline count and {@code false} otherwise.
     */
    @Override
    public boolean hasInlineCount() {
        return count;
    }

    /**
     * Configures the selectable columns.
     *
     * @param items
     *            the selectable items.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> columns(List<? extends Selectable> items) {
        return columns(items.stream());
    }

    /**
     * Configures the selectable columns.
     *
     * @param items
     *            the selectable items.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> columns(Stream<? extends Selectable> items) {
        // The list is cleared before the items are added. A null item throws after the clear,
        // leaving only the items added before it.
        columns.clear();
        items.forEach(this::addItem);
        return this;
    }

    /**
     * Configures the selectable columns.
     *
     * @param paths
     *            the selectable items.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> columns(String... paths) {
        return columns(Arrays.stream(paths).map(ElementRefImpl::parse));
    }

    /**
     * Adds a new selectable column.
     *
     * @param item
     *            the selectable item.
     * @return the current builder.
     */
    public SelectBuilder<T> addItem(Selectable item) {
        Objects.requireNonNull(item, "Select item must not be null");
        // refToSlv turns element refs, structured types, scalar subqueries and sub-selects into
        // select list items.
        columns.add(SelectListValueBuilder.refToSlv(item));
        return this;
    }

    @Override
    public List<CqnSelectListItem> items() {
        // Read-only view that reflects later column changes.
        return Collections.unmodifiableList(columns);
    }

    /**
     * Configures the excluding columns.
     *
     * @param slis
     *            the columns to be excluded.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> excluding(Collection<String> slis) {
        excluding.clear();
        slis.forEach(this::addExclude);
        return this;
    }

    /**
     * Adds a new column to the excluding list.
     *
     * @param sli
     *            the columns to be added.
     * @return the current builder.
     */
    public SelectBuilder<T> addExclude(String sli) {
        Objects.requireNonNull(sli, "Exclude item must not be null");
        excluding.add(sli);
        return this;
    }

    @Override
    public List<String> excluding() {
        return Collections.unmodifiableList(excluding);
    }

    /**
     * Configures the where clause with a lambda expression. The where clause will ease the creation of a valid
     * predicate expression.
     *
     * E.g.
     * <pre>
     * where(ROOT -> ROOT.title().eq("First Book").or(ROOT.title().eq("Second Book")))
     * </pre>
     *
     * @param pred
     *            the function to construct the predicate.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> where(Function<T, CqnPredicate> pred) {
        return where(pred.apply(getType()));
    }

    /**
     * Configures a where clause with a predicate expression.
     *
     * @param pred
     *            predicate expression for the where clause.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> where(CqnPredicate pred) {
        // Only the TRUE constant itself, compared by reference, is stored as null, so where() then
        // returns empty. Other always-true predicates are kept.
        this.where = pred == CqnBoolLiteral.TRUE ? null : pred;
        return this;
    }

    /**
     * Filter for a where clause with a predicate expression. Add this predicate to an existing where clause.
     *
     * @param predicate
     *            predicate expression for the where clause.
     * @return the current builder.
     */
    @Beta
    public SelectBuilder<T> filter(Function<T, CqnPredicate> predicate) {
        return filter(predicate.apply(getType()));
    }

    /**
     * Adds the predicate to the where clause of the innermost select source, or to this select if its source is
     * not a select.
     *
     * @param pred
     *            predicate expression for the where clause.
     * @return the current builder.
     */
    @Beta
    public SelectBuilder<T> filterSource(CqnPredicate pred) {
        // Recurses through nested select sources so the predicate is ANDed into the innermost
        // select's where. This assumes each nested select is a SelectBuilder.
        if(this.source.isSelect()){
            ((SelectBuilder)this.source).filterSource(pred);
        }
        else{
            this.filter(pred);
        }
        return this;
    }

    /**
     * Applies another lambda filter expression of the source.
     *
     * @param pred
     *            lambda expression for the where clause.
     * @return the current builder.
     */
    @Beta
    public SelectBuilder<T> filterSource(Function<T, CqnPredicate> pred) {
        // The lambda receives this select's type, even when the predicate ends up in a nested
        // select.
        return filterSource(pred.apply(getType()));
    }

    /**
     * Filter for a where clause with a predicate expression. All entries must match this filter and the
     * already existing filter. There exists a logical 'and' between them.
     *
     * @param predicate
     *            predicate expression for the where clause.
     * @return the current builder.
     */
    @Beta
    public SelectBuilder<T> filter(CqnPredicate predicate) {
        // ANDs the new predicate with the current where. Because the result goes through where(),
        // a TRUE result clears the clause.
        return where(Conjunction.and(where, predicate));
    }

    /**
     * Optionally configures a where clause with a predicate expression.
     *
     * @param optionalWhere
     *            predicate expression for the where clause.
     * @return the current builder.
     */
    public SelectBuilder<T> where(Optional<? extends CqnPredicate> optionalWhere) {
        // Unlike where(CqnPredicate), a TRUE literal given here is stored as it is.
        this.where = optionalWhere.orElse(null);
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
    public Select<T> byParams(Collection<String> elementRefs) {
        // Replaces any existing where clause; filter is the method that combines predicates.
        return where(ExpressionImpl.byParams(elementRefs));
    }

    @Override
    public SelectBuilder<T> matching(Map<String, ?> values) {
        return where(ExpressionImpl.matching(values));
    }

    @Override
    public SelectBuilder<T> byId(Object idValue) {
        return where(ExpressionImpl.byId(idValue));
    }

    @Override
    public SelectBuilder<T> search(String searchTerm) {
        return search(searchTerm, Collections.emptyList());
    }

    @Override
    public SelectBuilder<T> search(String searchTerm, Iterable<String> searchableElements) {
        return search(searchable -> searchable.has(searchTerm), searchableElements);
    }

    @Override
    public SelectBuilder<T> search(Function<Searchable, Predicate> pred) {
        return search(pred, Collections.emptyList());
    }

    @Override
    public SelectBuilder<T> search(Function<Searchable, Predicate> pred, Iterable<String> searchableElements) {
        // The searchable elements are replaced, so an empty iterable clears any earlier list.
        this.searchableElements.clear();
        searchableElements.forEach(this.searchableElements::add);
        // Each search term becomes a SearchTermPredicate, so search(term) yields a predicate for
        // that term.
        this.search = pred.apply(SearchTermPredicate::new);
        return this;
    }

    @Override
    public SelectBuilder<T> search(CqnPredicate predicate) {
        // Sets only the predicate; the searchable elements from an earlier call are kept.
        this.search = predicate;
        return this;
    }

    public Collection<String> searchableElements() {
        return Collections.unmodifiableCollection(searchableElements);
    }

    /**
     * Returns the predicate expression provided for the where clause.
     *
     * @return predicate expression of the where clause.
     */
    @Override
    public Optional<CqnPredicate> where() {
        return Optional.ofNullable(where);
    }

    @Override
    public Optional<CqnPredicate> search() {
        return Optional.ofNullable(search);
    }

    /**
     * Configures the row lock parameters of the select.
     *
     * @param mode
     *            the lock mode.
     * @param timeout
     *            the lock timeout.
     * @return the current builder.
     */
    public Select<T> lock(CqnLock.Mode mode, int timeout) {
        return rowLock(new LockImpl(mode, timeout));
    }

    /**
     * Configures the row lock parameters of the select.
     *
     * @param mode
     *            the lock mode.
     * @return the current builder.
     */
    public Select<T> lock(CqnLock.Mode mode) {
        // Passes -1 as the timeout when none is given.
        return lock(mode, -1);
    }

    /**
     * Configures the row lock parameters of the select.
     *
     * @param mode
     *            the lock mode.
     * @param waitStrategy
     *            the wait strategy.
     * @return the current builder.
     */
    @Override
    public Select<T> lock(CqnLock.Mode mode, CqnLock.Wait waitStrategy) {
        return rowLock(new LockImpl(mode, waitStrategy));
    }

    /**
     * Configures the row lock parameters of the select.
     *
     * @param rowLock
     *            the row lock parameters.
     * @return the current builder.
     */
    public Select<T> lockSelectedRows(CqnLock rowLock) {
        return rowLock(rowLock);
    }

    private Select<T> rowLock(CqnLock rowLock) {
        // A null lock or a lock without a mode removes the row lock. A later removal does not undo
        // the hint set below.
        if (rowLock == null || rowLock.mode() == null) {
            this.rowLock = null;
        } else {
            // Whenever a lock is set, the hint cds.sql.runtimeView.mode is set to resolve.
            this.hint("cds.sql.runtimeView.mode", "resolve");
            this.rowLock = rowLock;
        }
        return this;
    }

    /**
     * Returns the row lock parameters of the select.
     *
     * @return the row lock parameters in case of defined.
     */
    @Override
    public Optional<CqnLock> getLock() {
        return Optional.ofNullable(rowLock);
    }

    /**
     * Configures a special group by clause of the select.
     *
     * @param items
     *            the expression of the group by clause.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> groupBy(List<? extends CqnValue> items) {
        return groupBy(items.stream());
    }

    /**
     * Configures a special group by clause of the select.
     *
     * @param refs
     *            the element refs used in group by.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> groupBy(String... refs) {
        return groupBy(Arrays.stream(refs).map(ElementRefImpl::parse));
    }

    /**
     * Configures a special group by clause of the select.
     *
     * @param dimensions
     *            the expression of the group by clause.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> groupBy(Stream<? extends CqnValue> dimensions) {
        // The list is cleared before the new dimensions are added; a null dimension throws after
        // the clear.
        groupBy.clear();
        dimensions.forEach(this::addGroupBy);
        return this;
    }

    /**
     * Sets the dimension of the group by.
     *
     * @param dimension
     *            the value for the group by clause.
     * @return the current builder
     */
    private SelectBuilder<T> addGroupBy(CqnValue dimension) {
        Objects.requireNonNull(dimension, "GroupBy dimension must not be null");
        groupBy.add(dimension);
        return this;
    }

    @Override
    public List<CqnValue> groupBy() {
        return Collections.unmodifiableList(groupBy);
    }

    @Override
    public SelectBuilder<T> having(Function<T, CqnPredicate> pred) {
        return having(pred.apply(getType()));
    }

    /**
     * Configures the having clause of the select.
     *
     * @param pred
     *            the expression of the having clause.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> having(CqnPredicate pred) {
        // Unlike where, a TRUE literal is kept as the having clause.
        this.having = pred;
        return this;
    }

    public SelectBuilder<T> having(Optional<CqnPredicate> pred) {
        this.having = pred.orElse(null);
        return this;
    }

    /**
     * Returns the expression of the having clause of the select.
     *
     * @return the expression of the having clause if defined.
     */
    @Override
    public Optional<CqnPredicate> having() {
        return Optional.ofNullable(having);
    }

    /**
     * Configures the order by clause.
     *
     * @param sortSpec
     *            the order by definitions.
     * @return the current builder.
     */
    @Override
    public final SelectBuilder<T> orderBy(List<CqnSortSpecification> sortSpec) {
        // The list is cleared first; a null entry throws NullPointerException from addOrderBy.
        orderBy.clear();
        sortSpec.forEach(this::addOrderBy);
        return this;
    }

    /**
     * Sets order by specification.
     *
     * @param sortSpec
     *            the order by definition.
     * @return the current builder.
     */
    public final SelectBuilder<T> addOrderBy(CqnSortSpecification sortSpec) {
        Objects.requireNonNull(sortSpec, "OrderBy spec must not be null");
        orderBy.add(sortSpec);
        return this;
    }

    /**
     * Returns the configured order by clauses of the select. If any.
     *
     * @return the order by clauses
     */
    @Override
    public List<CqnSortSpecification> orderBy() {
        return Collections.unmodifiableList(orderBy);
    }

    /**
     * Configures the order by clause in an ascending order.
     *
     * @param paths
     *            the order by elements.
     * @return the current builder.
     */
    public Select<T> orderBy(String... paths) {
        // Each path is parsed as an element ref and sorted ascending; there is no null check on
        // individual paths.
        orderBy.clear();
        for (String path : paths) {
            CqnElementRef ref = ElementRefImpl.parse(path);
            orderBy.add(CQL.sort(ref, CqnSortSpecification.Order.ASC));
        }
        return this;
    }

    /**
     * Configures a limit clause of the select.
     *
     * @param top
     *            amount of rows.
     * @param skip
     *            number of rows to skip.
     * @return the current builder.
     */
    @Override
    public SelectBuilder<T> limit(long top, long skip) {
        this.top = top;
        this.skip = skip;
        return this;
    }

    /**
     * Builds the {@link CqnSelect}.
     */
    public CqnSelect build() {
        // No copy is made: the returned select is this builder.
        return this;
    }

    @Override
    public T getType() {
        return source.getType();
    }

    /**
     * Creates a new parameter.
     *
     * @param <U>
     *            the type of the parameter
     * @return the parameter
     */
    public static <U> Parameter<U> param() {
        return CqnParam.param();
    }

    /**
     * Creates a new named parameter.
     *
     * @param <U>
     *            the type of the parameter
     * @param name
     *            the name of the parameter
     * @return the parameter
     */
    public static <U> Parameter<U> param(String name) {
        return CqnParam.param(name);
    }

    /**
     * Creates a new function call.
     *
     * @param <U>
     *            the return type of the function
     * @return the function call
     */
    public static <U> FunctionCall<U> func(String functionName, CqnValue... args) {
        return ScalarFunctionCall.create(functionName, args);
    }

    /**
     * Creates a new literal.
     *
     * @param <U>
     *            the type of the literal
     * @return the literal
     */
    public static <U> Literal<U> literal(U val) {
        return LiteralImpl.val(val);
    }

    public static Predicate not(Predicate p) {
        return Negation.not(p);
    }

    @Override
    public List<CqnTransformation> transformations() {
        // Unlike the other getters, this returns the internal mutable list.
        return transformations;
    }

    public CqnScalarSubquery type(CdsBaseType type) {
        // Wraps this builder itself, not a copy, so later changes to the builder affect the
        // subquery.
        return ScalarSubqueryImpl.scalarSubquery(this, type);
    }

    public <U> ScalarSubquery<U> type(Class<U> type) {
        CdsBaseType t = CdsTypeUtils.cdsType(type);
        return ScalarSubqueryImpl.scalarSubquery(this, t);
    }

    public final SelectBuilder<T> addTransformation(CqnTransformation t) {
        Objects.requireNonNull(t, "Transformation must not be null");
        this.transformations.add(t);
        return this;
    }

    public final SelectBuilder<T> transformations(List<CqnTransformation> t) {
        this.transformations.clear();
        t.forEach(this::addTransformation);
        return this;
    }

    @Override
    public String toJson() {
        // Keys are written in clause order and empty parts are omitted. A plain select on a ref
        // serializes as {"SELECT":{"from":...}}; with a where clause it adds "where":[tokens].
        Jsonizer cqn = Jsonizer.object("from", source);
        if(isDistinct()){
            cqn.put("distinct", true);
        }
        if(hasInlineCount()){
            cqn.put("count", true);
        }

        if (!columns.isEmpty()) {
            ArrayNode cols = cqn.array("columns");
            columns.forEach(cols::addPOJO);
        }

        if (!excluding.isEmpty()) {
            ArrayNode excl = cqn.array("excluding");
            excluding.forEach(excl::add);
        }

        // where
        where().ifPresent( w -> {
            ArrayNode whereArr = cqn.array("where");
            w.tokens().forEach(whereArr::addPOJO);
        });

        if (!groupBy.isEmpty()) {
            ArrayNode groupByArray = cqn.array("groupBy");
            groupBy.forEach(groupByArray::addPOJO);
        }

        having().ifPresent( h -> {
            ArrayNode havingArr = cqn.array("having");
            h.tokens().forEach(havingArr::addPOJO);
        });

        if (!orderBy.isEmpty()) {
            ArrayNode orderByArray = cqn.array("orderBy");
            orderBy.forEach(orderByArray::addPOJO);
        }

        // The limit is serialized only when hasLimit() is true.
        if(hasLimit()){
            cqn.put("limit", LimitImpl.create(top, skip));
        }

        search().ifPresent( s -> cqn.put("search", s));
        // The lock key is the mode's CSN name, not a fixed "lock" key.
        getLock().ifPresent( lock -> cqn.put(lock.mode().csn(), lock));

        if(!transformations.isEmpty()){
            // Transformations are written under the key "steps".
            ArrayNode steps = cqn.array("steps");
            transformations.forEach(steps::addPOJO);
        }

        return Jsonizer.object("SELECT", cqn).toJson();
    }
}
