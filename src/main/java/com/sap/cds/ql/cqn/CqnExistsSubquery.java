package com.sap.cds.ql.cqn;

/**
 * Tests whether a subquery has a result.
 */
public interface CqnExistsSubquery extends CqnPredicate {

	CqnSubquery subquery();

	/**
	 * @return the select of the subquery
	 */
	default CqnSelect query() {
		return subquery().query();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		subquery().accept(visitor);
		visitor.visit(this);
	}
}
