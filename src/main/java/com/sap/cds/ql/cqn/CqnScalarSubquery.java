package com.sap.cds.ql.cqn;

import com.sap.cds.ql.Selectable;
import com.sap.cds.reflect.CdsBaseType;

/**
 * A subquery that selects a single value, used as a value or as a column.
 */
public interface CqnScalarSubquery extends CqnSubquery, Selectable {

	/**
	 * @return the item that the subquery selects
	 */
	CqnSelectListValue value();

	/**
	 * @return the CDS type of the value, {@link CdsBaseType#UNDEFINED} if it is not known
	 */
	CdsBaseType cdsType();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
