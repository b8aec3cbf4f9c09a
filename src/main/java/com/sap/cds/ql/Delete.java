package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.reflect.CdsEntity;

import java.util.function.UnaryOperator;

/**
 * The DELETE statement of the fluent API.
 *
 * @param <T> the structured type of the target
 */
public interface Delete<T extends StructuredType<?>> extends CqnDelete, FilterableStatement<T, Delete<T>> {

	static Delete<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().delete(entityName, path);
	}

	static Delete<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return CqnBuilder.create().delete(ref);
	}

	static Delete<StructuredType<?>> from(CdsEntity entity) {
		return from(entity, UnaryOperator.identity());
	}

	static Delete<StructuredType<?>> from(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return CqnBuilder.create().delete(entity, path);
	}

	/**
	 * @return the statement built
	 */
	CqnDelete build();
}
