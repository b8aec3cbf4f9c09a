package com.sap.cds.ql.cqn;

import java.util.Map;

import com.sap.cds.JSONizable;

/**
 * A CQN statement: a select, insert, upsert, update or delete.
 */
public interface CqnStatement extends JSONizable {

	/**
	 * @return the reference to the entity the statement targets
	 */
	CqnStructuredTypeRef ref();

	/**
	 * @return the hints given to the statement, by name
	 */
	Map<String, Object> hints();

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default boolean isInsert() {
		return this instanceof CqnInsert;
	}

	default CqnInsert asInsert() {
		return (CqnInsert) this;
	}

	default boolean isUpsert() {
		return this instanceof CqnUpsert;
	}

	default CqnUpsert asUpsert() {
		return (CqnUpsert) this;
	}

	default boolean isUpdate() {
		return this instanceof CqnUpdate;
	}

	default CqnUpdate asUpdate() {
		return (CqnUpdate) this;
	}

	default boolean isDelete() {
		return this instanceof CqnDelete;
	}

	default CqnDelete asDelete() {
		return (CqnDelete) this;
	}
}
