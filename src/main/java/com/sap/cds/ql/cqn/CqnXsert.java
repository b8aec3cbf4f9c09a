package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

/**
 * An insert or upsert statement.
 */
public interface CqnXsert extends CqnStatement {

	/**
	 * @return the entries to write, each as a map of element names to values
	 */
	List<Map<String, Object>> entries();
}
