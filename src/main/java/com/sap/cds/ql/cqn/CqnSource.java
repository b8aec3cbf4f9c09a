package com.sap.cds.ql.cqn;

import com.sap.cds.CqnTableFunction;

/**
 * The source of a select: a reference to an entity, another select, a table function or a join.
 */
public interface CqnSource extends CqnToken {

	default boolean isRef() {
		return this instanceof CqnStructuredTypeRef;
	}

	default CqnStructuredTypeRef asRef() {
		return (CqnStructuredTypeRef) this;
	}

	default boolean isSelect() {
		return this instanceof CqnSelect;
	}

	default CqnSelect asSelect() {
		return (CqnSelect) this;
	}

	default boolean isTableFunction() {
		return this instanceof CqnTableFunction;
	}

	default CqnTableFunction asTableFunction() {
		return (CqnTableFunction) this;
	}
}
