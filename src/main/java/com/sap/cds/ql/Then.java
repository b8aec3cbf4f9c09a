package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A CASE expression with at least one branch, to be continued or closed.
 */
public interface Then {

	When when(CqnPredicate condition);

	/**
	 * @return the CASE expression with the given ELSE value
	 */
	Value<?> orElse(CqnValue value);
}
