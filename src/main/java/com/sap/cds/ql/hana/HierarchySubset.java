package com.sap.cds.ql.hana;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSource;

/**
 * A subset of the nodes of a hierarchy source.
 */
public interface HierarchySubset extends CqnSource {

	CqnSource source();

	/**
	 * @return a copy of this subset over the given source
	 */
	HierarchySubset copy(Source<?> source);
}
