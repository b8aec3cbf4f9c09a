package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnSelectListValue;

import java.util.List;

/**
 * Aggregates the rows into one row of the given expressions.
 */
public interface CqnAggregateTransformation extends CqnTransformation {

	List<CqnSelectListValue> aggregateExpressions();

	@Override
	default Kind kind() {
		return Kind.AGGREGATE;
	}
}
