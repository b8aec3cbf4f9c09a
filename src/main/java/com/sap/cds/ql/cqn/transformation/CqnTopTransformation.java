package com.sap.cds.ql.cqn.transformation;

/**
 * Keeps at most a number of rows.
 */
public interface CqnTopTransformation extends CqnTransformation {

	long top();

	@Override
	default Kind kind() {
		return Kind.TOP;
	}
}
