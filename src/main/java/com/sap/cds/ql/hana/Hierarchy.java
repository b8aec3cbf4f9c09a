package com.sap.cds.ql.hana;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSource;

/**
 * A hierarchy built over another source.
 */
public interface Hierarchy extends CqnSource {

	CqnSource source();

	/**
	 * @return a copy of this hierarchy over the given source
	 */
	Hierarchy copy(Source<?> source);
}
