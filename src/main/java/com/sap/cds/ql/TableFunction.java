package com.sap.cds.ql;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.ql.cqn.CqnSource;

/**
 * A table function of the fluent API.
 */
public interface TableFunction extends CqnTableFunction {

	/**
	 * @return the same function reading from the given source
	 */
	CqnSource copy(Source<StructuredType<?>> source);
}
