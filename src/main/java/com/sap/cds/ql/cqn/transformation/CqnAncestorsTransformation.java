package com.sap.cds.ql.cqn.transformation;

/**
 * Selects the ancestors of the start nodes.
 */
public interface CqnAncestorsTransformation extends CqnHierarchySubsetTransformation {

	@Override
	default Kind kind() {
		return Kind.ANCESTORS;
	}
}
