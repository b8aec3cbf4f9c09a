package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * The UPDATE statement of the fluent API.
 *
 * @param <T> the structured type of the target
 */
public interface Update<T extends StructuredType<?>> extends CqnUpdate, FilterableStatement<T, Update<T>> {

	static Update<StructuredType<?>> entity(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().update(entityName, path);
	}

	static Update<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return CqnBuilder.create().update(ref);
	}

	static Update<StructuredType<?>> entity(CdsEntity entity) {
		return entity(entity, UnaryOperator.identity());
	}

	static Update<StructuredType<?>> entity(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().update(entity, path);
	}

	static <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> entity(Class<E> entity, Function<E, R> path) {
		return CqnBuilder.create().update(entity, path);
	}

	/**
	 * Replaces the entries by this single one.
	 */
	Update<T> data(Map<String, ?> data);

	Update<T> data(String key, Object value);

	Update<T> entry(Map<String, ?> entry);

	/**
	 * Replaces the entries.
	 */
	Update<T> entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Replaces the setters, which map element paths to the values they are set to.
	 */
	Update<T> setters(Map<String, CqnValue> setters);

	Update<T> set(String path, CqnValue value);
}
