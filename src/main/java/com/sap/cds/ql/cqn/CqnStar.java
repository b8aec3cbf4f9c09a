package com.sap.cds.ql.cqn;

/**
 * The star of a select list: all elements.
 */
public interface CqnStar extends CqnSelectListItem {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
