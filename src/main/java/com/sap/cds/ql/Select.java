package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The SELECT statement of the fluent API. A select is also a source of another select.
 *
 * @param <T> the structured type of the source
 */
public abstract class Select<T extends StructuredType<?>> extends StatementBuilder<Select<T>>
		implements CqnSelect, FilterableStatement<T, Select<T>>, Source<T> {

	public static Select<StructuredType<?>> from(String entityName) {
		return CqnBuilder.create().select(entityName);
	}

	/**
	 * @param path navigates from the named entity to the target of the select
	 */
	public static Select<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().select(entityName, path);
	}

	public static Select<StructuredType<?>> from(CqnSource source) {
		return CqnBuilder.create().select(source);
	}

	public static <E extends StructuredType<E>> Select<E> from(Source<E> source) {
		return CqnBuilder.create().select(source);
	}

	public static <E extends StructuredType<E>> Select<E> from(Class<E> entity) {
		return CqnBuilder.create().select(entity);
	}

	public static Select<StructuredType<?>> from(CdsEntity entity) {
		return CqnBuilder.create().select(entity);
	}

	/**
	 * @return a deep copy of the given select
	 */
	public static Select<StructuredType<?>> copy(CqnSelect select) {
		return CqnBuilder.create().copy(select);
	}

	/**
	 * Parses a SELECT from its CQN JSON form.
	 *
	 * @return the select; text that is not well-formed or not supported throws
	 */
	public static Select<StructuredType<?>> cqn(String cqn) {
		return CqnBuilder.create().parse().select(cqn);
	}

	public abstract Select<T> distinct();

	public abstract Select<T> inlineCount();

	/**
	 * Replaces the select list.
	 */
	public abstract Select<T> columns(List<? extends Selectable> items);

	public abstract Select<T> columns(Stream<? extends Selectable> items);

	public abstract Select<T> columns(String... paths);

	public Select<T> columns(Selectable... items) {
		return columns(Arrays.asList(items));
	}

	/**
	 * Replaces the select list by the items built from the source type.
	 */
	@SafeVarargs
	public final Select<T> columns(Function<T, ? extends Selectable>... items) {
		return columns(Arrays.stream(items).map(item -> item.apply(getType())));
	}

	/**
	 * Replaces the elements excluded from the result.
	 */
	public abstract Select<T> excluding(Collection<String> elements);

	public abstract Select<T> search(String searchTerm);

	public abstract Select<T> search(String searchTerm, Iterable<String> searchableElements);

	public abstract Select<T> search(Function<Searchable, Predicate> predicate);

	public abstract Select<T> search(Function<Searchable, Predicate> predicate, Iterable<String> searchableElements);

	public abstract Select<T> search(CqnPredicate predicate);

	public abstract Select<T> lock(CqnLock.Mode mode);

	/**
	 * @param timeout the seconds to wait for the lock
	 */
	public abstract Select<T> lock(CqnLock.Mode mode, int timeout);

	public abstract Select<T> lock(CqnLock.Mode mode, CqnLock.Wait waitStrategy);

	/**
	 * Replaces the group by list.
	 */
	public abstract Select<T> groupBy(List<? extends CqnValue> dimensions);

	public abstract Select<T> groupBy(String... refs);

	public abstract Select<T> groupBy(Stream<? extends CqnValue> dimensions);

	public abstract Select<T> having(Function<T, CqnPredicate> predicate);

	public abstract Select<T> having(CqnPredicate predicate);

	/**
	 * Replaces the sort specifications.
	 */
	public abstract Select<T> orderBy(List<CqnSortSpecification> sortSpec);

	/**
	 * Sorts ascending by the given element paths.
	 */
	public abstract Select<T> orderBy(String... paths);

	/**
	 * Replaces the sort specifications by those built from the source type.
	 */
	@SafeVarargs
	public final Select<T> orderBy(Function<T, CqnSortSpecification>... sortSpec) {
		return orderBy(Arrays.stream(sortSpec).map(s -> s.apply(getType())).toList());
	}

	public abstract Select<T> limit(long top, long skip);
}
