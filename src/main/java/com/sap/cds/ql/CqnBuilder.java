/*
 * Factory behind the fluent API. The statement methods take their target in several forms: a CQN
 * reference, an entity name or reflected CdsEntity with a path operator, a generated class with a
 * path function, or, except for select, an entity instance. The static factories of Select,
 * Insert, Upsert, Update, Delete and CqnParser call create() and pass their arguments to the
 * matching method here. The copy methods deep-copy statements and their parts, optionally
 * rewritten by a Modifier.
 */
package com.sap.cds.ql;

import com.sap.cds.Services;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.QueryBuilderSupport;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Creates statements, copies and the parser. The implementation is named in
 * META-INF/services/com.sap.cds.ql.CqnBuilder.
 */
public interface CqnBuilder {

	/**
	 * @return the implementation found through {@link ServiceLoader}, loaded once
	 */
	static CqnBuilder create() {
		// The statement factories call this once for each statement they build, so they all use
		// whatever implementation Services returns.
		return Services.get(CqnBuilder.class);
	}

	Select<StructuredType<?>> select(CqnSource source);

	<E extends StructuredType<E>> Select<E> select(Source<E> source);

	Select<StructuredType<?>> select(String entityName);

	/**
	 * Select.from(entityName, path) lands here; the path operator maps the named entity to the
	 * entity or association the select reads.
	 */
	Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>> Select<E> select(Class<E> entity);

	<E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity, Function<E, R> path);

	Select<StructuredType<?>> select(CdsEntity entity);

	/**
	 * The CdsEntity-only factories of Insert, Upsert, Update and Delete pass
	 * UnaryOperator.identity() as the path, which keeps the entity itself as the target with no
	 * navigation.
	 */
	Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	Insert insert(CqnStructuredTypeRef ref);

	Insert insert(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity, Function<E, R> path);

	Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Insert insert(E entity);

	Upsert upsert(CqnStructuredTypeRef ref);

	Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity, Function<E, R> path);

	Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Upsert upsert(E entity);

	Update<StructuredType<?>> update(CqnStructuredTypeRef ref);

	Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity, Function<E, R> path);

	Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Update<E> update(E entity);

	/**
	 * Delete.from(CqnStructuredTypeRef) passes its reference straight to this method.
	 */
	Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref);

	Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity, Function<E, R> path);

	Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path);

	<E extends StructuredType<?>> Delete<E> delete(E entity);

	/**
	 * @return a deep copy of the statement
	 */
	<S extends CqnStatement, R extends S> R copy(S statement);

	/**
	 * @return a deep copy of the statement, changed by the modifier
	 */
	<S extends CqnStatement, R extends S> R copy(S statement, Modifier modifier);

	<S extends CqnSubquery> S copy(S subquery, Modifier modifier);

	/**
	 * Returns a builder, not a reference, so that segments, filters and alias can be changed
	 * first; a new reference exists only after RefBuilder.build().
	 */
	RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref);

	RefBuilder<ElementRef<?>> copy(CqnElementRef ref);

	Expand<?> copy(CqnExpand expand);

	Predicate copy(CqnPredicate pred);

	Predicate copy(CqnPredicate pred, Modifier modifier);

	/**
	 * Select.cqn, Insert.cqn and CqnParser.parse all get their parser through this method.
	 */
	CqnParser parse();

	QueryBuilderSupport support();

	/**
	 * @return a predicate that the elements have the given values
	 */
	Predicate matching(Map<String, ?> keyValueMap);
}
