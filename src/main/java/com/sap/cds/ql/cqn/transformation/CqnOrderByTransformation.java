/*
 * A transformation step carrying sort specifications in orderBy; its kind() defaults to ORDERBY.
 */
package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.List;

/**
 * Sorts the rows.
 */
public interface CqnOrderByTransformation extends CqnTransformation {

	List<CqnSortSpecification> orderBy();

	@Override
	default Kind kind() {
		return Kind.ORDERBY;
	}
}
