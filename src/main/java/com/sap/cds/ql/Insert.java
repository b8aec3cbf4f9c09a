/*
 * Builds INSERT statements. Each static factory delegates to CqnBuilder.create(), either directly
 * or through the CdsEntity overload with an identity path. The entries are then replaced as a
 * whole or appended one at a time.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * The INSERT statement of the fluent API.
 */
public interface Insert extends CqnInsert {

	static Insert into(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().insert(entityName, path);
	}

	static Insert into(CqnStructuredTypeRef ref) {
		return CqnBuilder.create().insert(ref);
	}

	static Insert into(CdsEntity entity) {
		// The identity path makes the entity itself the target.
		return into(entity, UnaryOperator.identity());
	}

	static Insert into(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().insert(entity, path);
	}

	/**
	 * Parses an INSERT from its CQN JSON form.
	 */
	static Insert cqn(CdsModel model, String cqn) {
		// Unlike Select.cqn, this needs the model, which is passed on to the parser.
		return CqnBuilder.create().parse().insert(model, cqn);
	}

	/**
	 * Replaces the entries.
	 */
	Insert entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Appends an entry.
	 */
	Insert entry(Map<String, ?> entry);

	Insert entry(String key, Object value);

	Insert hints(Map<String, ?> hints);
}
