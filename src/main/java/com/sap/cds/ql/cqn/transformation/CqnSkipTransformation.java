package com.sap.cds.ql.cqn.transformation;

/**
 * Skips a number of rows.
 */
public interface CqnSkipTransformation extends CqnTransformation {

	long skip();

	@Override
	default Kind kind() {
		return Kind.SKIP;
	}
}
