package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnValue;

/**
 * The condition of a CASE branch, waiting for its result.
 */
public interface When {

	Then then(CqnValue value);
}
