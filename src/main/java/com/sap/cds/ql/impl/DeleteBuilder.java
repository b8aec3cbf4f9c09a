/*
 * Builds a CQN delete statement, and the builder is itself the statement: build() returns this.
 * Each from() overload turns a class, ref or name into a StructuredType and stores it as the
 * target. The where filter and hints come from the inherited builder state. copy() rebuilds the
 * ref and filter through ExpressionVisitor with a Modifier. copyShallow() reuses the entity and
 * filter objects, and toJson() writes them out as a CQN DELETE object.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;

public class DeleteBuilder<T extends StructuredType<?>> extends FilterableStatementBuilder<T, Delete<T>>
		implements Delete<T> {

	private final T entity;

	private DeleteBuilder(T entity) {
		this.entity = entity;
	}

	public static <T extends StructuredType<?>> DeleteBuilder<T> from(T entity) {
		return new DeleteBuilder<>(entity);
	}

	/**
	 * The entity class is wrapped in a proxy so that it can serve as a StructuredType target.
	 */
	public static <T extends StructuredType<T>> DeleteBuilder<T> from(Class<T> entity) {
		return from(StructuredTypeProxy.create(entity));
	}

	public static DeleteBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return from(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * The name is turned into a type ref first and then into a structured type, going through the
	 * ref overload.
	 */
	public static DeleteBuilder<StructuredType<?>> from(String entityName) {
		return from(StructuredTypeRefImpl.typeRef(entityName));
	}

	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete) {
		return copy(delete, ExpressionVisitor.COPY);
	}

	/**
	 * The ref and the filter each pass through the modifier. The where copy is also given to
	 * modifier.where, which may replace or drop it. An absent where is copied as null. Hints are
	 * copied as well.
	 */
	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete, Modifier modifier) {
		CqnStructuredTypeRef ref = ExpressionVisitor.copy(delete.ref(), modifier);
		DeleteBuilder<StructuredType<?>> copy = from(ref);
		copy.where = modifier.where(ExpressionVisitor.copy(delete.where(), modifier));
		copy.hints(delete.hints());
		return copy;
	}

	/**
	 * The statement must be a DeleteBuilder, or the cast fails. The hints map gets its own
	 * entries, but the entity and the where predicate are the same objects as in the original.
	 */
	public static DeleteBuilder copyShallow(CqnDelete statement) {
		@SuppressWarnings("unchecked")
		DeleteBuilder<StructuredType<?>> original = (DeleteBuilder<StructuredType<?>>) statement;
		DeleteBuilder<StructuredType<?>> copy = new DeleteBuilder<StructuredType<?>>(original.entity);
		copy.hints.putAll(original.hints);
		copy.where = original.where;
		return copy;
	}

	@Override
	public String toJson() {
		// The result has the form {"DELETE":{"from":ref,"where":[tokens]}}. The where array
		// appears only when a filter is set.
		Jsonizer cqn = Jsonizer.object("from", ref());

		where().ifPresent(w -> {
			ArrayNode where = cqn.array("where");
			w.tokens().forEach(where::addPOJO);
		});

		return Jsonizer.object("DELETE", cqn).toJson();
	}

	@Override
	public CqnDelete build() {
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		// The ref is built anew from the entity on each call, not stored.
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public T getType() {
		return (T) entity.getType();
	}

}
