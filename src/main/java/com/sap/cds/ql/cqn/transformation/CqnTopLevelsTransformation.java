package com.sap.cds.ql.cqn.transformation;

import java.util.Collections;
import java.util.Map;

/**
 * Selects the top levels of a hierarchy, with further levels below chosen nodes.
 */
public interface CqnTopLevelsTransformation extends CqnHierarchyTransformation {

	long levels();

	/**
	 * @return the number of levels to expand below a node, by node id; by default none
	 */
	default Map<Object, Long> expandLevels() {
		return Collections.emptyMap();
	}

	@Override
	default Kind kind() {
		return Kind.TOPLEVELS;
	}
}
