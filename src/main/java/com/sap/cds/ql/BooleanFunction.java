package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A call of a function that returns a boolean and can be used as a predicate.
 */
public interface BooleanFunction extends Predicate, CqnFunc {

	/**
	 * Replaces the arguments of this call.
	 */
	BooleanFunction args(CqnValue... args);
}
