package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLimit;

/**
 * The number of rows to return and to skip.
 */
public interface Limit extends CqnLimit {

	/**
	 * @return a limit of the given number of rows after skipping the given number
	 */
	Limit limit(long top, long skip);
}
