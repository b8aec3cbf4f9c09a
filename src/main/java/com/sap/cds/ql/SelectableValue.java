package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * A value that can be selected under an alias.
 *
 * @param <T> the Java type of the value
 */
public interface SelectableValue<T> extends CqnValue, Selectable {

	/**
	 * @param alias the alias, or null for none
	 * @return a select list item of this value under the given alias
	 */
	CqnSelectListValue as(String alias);
}
