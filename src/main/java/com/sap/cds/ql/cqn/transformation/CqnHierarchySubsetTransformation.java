package com.sap.cds.ql.cqn.transformation;

import java.util.Collections;
import java.util.List;

/**
 * A hierarchy step that selects the nodes related to start nodes, which are given by nested filter
 * and search steps.
 */
public interface CqnHierarchySubsetTransformation extends CqnHierarchyTransformation {

	/**
	 * @return the greatest distance from a start node, by default 0
	 */
	default int distanceFromStart() {
		return 0;
	}

	/**
	 * @return whether the start nodes are kept, by default false
	 */
	default boolean keepStart() {
		return false;
	}

	/**
	 * @return the steps that select the start nodes, by default none
	 */
	default List<CqnTransformation> transformations() {
		return Collections.emptyList();
	}
}
