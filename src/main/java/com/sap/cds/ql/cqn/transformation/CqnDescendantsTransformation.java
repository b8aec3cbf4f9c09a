package com.sap.cds.ql.cqn.transformation;

/**
 * Selects the descendants of the start nodes.
 */
public interface CqnDescendantsTransformation extends CqnHierarchySubsetTransformation {

	@Override
	default Kind kind() {
		return Kind.DESCENDANTS;
	}
}
