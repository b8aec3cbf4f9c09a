package com.sap.cds;

import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * A source that derives its rows from another source.
 */
public interface CqnTableFunction extends CqnSource {

	/**
	 * @return the source this function reads from
	 */
	CqnSource source();

	/**
	 * @return the row type of this function, given the row type of its source
	 */
	CdsStructuredType rowType(CdsStructuredType sourceRowType);
}
