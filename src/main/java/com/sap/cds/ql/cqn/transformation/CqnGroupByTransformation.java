package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnElementRef;

import java.util.Collections;
import java.util.List;

/**
 * Groups the rows by dimensions, optionally with a nested aggregate or filter step.
 */
public interface CqnGroupByTransformation extends CqnTransformation {

	List<CqnElementRef> dimensions();

	/**
	 * @return the steps nested in the grouping, by default none
	 */
	default List<CqnTransformation> transformations() {
		return Collections.emptyList();
	}

	@Override
	default Kind kind() {
		return Kind.GROUPBY;
	}
}
