package com.sap.cds.ql.cqn.transformation;

import java.util.Map;

/**
 * Selects the top levels of a hierarchy, with further levels below chosen nodes.
 */
public interface CqnTopLevelsTransformation extends CqnHierarchyTransformation {

	long levels();

	/**
	 * @return the number of levels to expand below a node, by node id
	 */
	Map<Object, Long> expandLevels();

	@Override
	default Kind kind() {
		return Kind.TOPLEVELS;
	}
}
