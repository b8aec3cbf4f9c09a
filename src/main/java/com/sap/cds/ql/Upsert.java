package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * The UPSERT statement of the fluent API.
 */
public interface Upsert extends CqnUpsert {

	static Upsert into(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().upsert(entityName, path);
	}

	static Upsert into(CqnStructuredTypeRef ref) {
		return CqnBuilder.create().upsert(ref);
	}

	static Upsert into(CdsEntity entity) {
		return into(entity, UnaryOperator.identity());
	}

	static Upsert into(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().upsert(entity, path);
	}

	static <E extends StructuredType<E>, R extends StructuredType<R>> Upsert into(Class<E> entity, Function<E, R> path) {
		return CqnBuilder.create().upsert(entity, path);
	}

	static <E extends StructuredType<?>> Upsert into(E entity) {
		return CqnBuilder.create().upsert(entity);
	}

	/**
	 * Parses an UPSERT from its CQN JSON form.
	 */
	static Upsert cqn(CdsModel model, String cqn) {
		return CqnBuilder.create().parse().upsert(model, cqn);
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
