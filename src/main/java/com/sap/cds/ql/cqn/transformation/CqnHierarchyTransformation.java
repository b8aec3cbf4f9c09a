package com.sap.cds.ql.cqn.transformation;

/**
 * A step on a hierarchy, named by the qualifier of its {@code Aggregation.RecursiveHierarchy}
 * annotation.
 */
public interface CqnHierarchyTransformation extends CqnTransformation {

	String hierarchyQualifier();
}
