package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sap.cds.reflect.CdsStructuredType;

/**
 * An update statement.
 */
public interface CqnUpdate extends CqnFilterableStatement {

	/**
	 * @return the data of the single entry
	 */
	Map<String, Object> data();

	/**
	 * @return the entries to write, each as a map of element names to values
	 */
	List<Map<String, Object>> entries();

	/**
	 * @return the values to set, as expressions, by element name
	 */
	Map<String, CqnValue> setters();

	/**
	 * @param target the type of the entries, for structured elements; may be null
	 * @return the names of the elements written, sorted and without repeats
	 */
	Stream<String> elements(CdsStructuredType target);
}
