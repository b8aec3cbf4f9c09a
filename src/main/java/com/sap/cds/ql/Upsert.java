/*
 * Builds UPSERT statements the same way as Insert: the static factories delegate to
 * CqnBuilder.create(), and entries are replaced as a whole or appended.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The UPSERT statement of the fluent API.
 */
public interface Upsert extends CqnUpsert {

	static Upsert into(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().upsert(entityName, path);
	}

	static Upsert into(CdsEntity entity) {
		// The identity path keeps the entity itself as the target, with no navigation.
		return into(entity, UnaryOperator.identity());
	}

	static Upsert into(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().upsert(entity, path);
	}

	/**
	 * Replaces the entries.
	 */
	Upsert entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Appends an entry.
	 */
	Upsert entry(Map<String, ?> entry);

	Upsert entry(String key, Object value);

	Upsert hints(Map<String, ?> hints);
}
