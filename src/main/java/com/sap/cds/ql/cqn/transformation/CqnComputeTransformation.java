/*
 * A transformation step whose computedItems are select-list values; its kind() defaults to
 * COMPUTE.
 */
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnSelectListValue;

import java.util.List;

/**
 * Extends each row by computed values.
 */
public interface CqnComputeTransformation extends CqnTransformation {

	List<CqnSelectListValue> computedItems();

	@Override
	default Kind kind() {
		return Kind.COMPUTE;
	}
}
