package com.sap.cds.ql.cqn;

import java.util.Optional;

import com.sap.cds.JSONizable;

/**
 * The limit of a select: the number of rows and the number of rows to skip.
 */
public interface CqnLimit extends JSONizable {

	CqnNumericLiteral<Long> limit();

	Optional<CqnNumericLiteral<Long>> offset();

	/**
	 * @return the maximum number of rows
	 */
	default long top() {
		return limit().value();
	}

	/**
	 * @return the number of rows to skip, 0 without offset
	 */
	default long skip() {
		return offset().map(CqnLiteral::value).orElse(0L);
	}
}
