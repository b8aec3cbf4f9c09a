package com.sap.cds.ql.cqn.transformation;

import java.util.List;

/**
 * A hierarchy step that selects the nodes related to start nodes, which are given by nested filter
 * and search steps.
 */
public interface CqnHierarchySubsetTransformation extends CqnHierarchyTransformation {

	/**
	 * @return the greatest distance from a start node
	 */
	int distanceFromStart();

	/**
	 * @return whether the start nodes are kept
	 */
	boolean keepStart();

	/**
	 * @return the steps that select the start nodes
	 */
	List<CqnTransformation> transformations();
}
