/*
 * Folds successive top and skip calls into one limit; each call narrows the state in place and
 * returns this for chaining.
 */
package com.sap.cds.util.transformations;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnValidationException;

/**
 * Accumulates multiple top and skip pagination settings into a single limit.
 * A top of -1 means that the number of rows is not limited.
 */
public class LimitCalculator {
	
	private long skip;
	private long top;
	
	private LimitCalculator(long top, long skip) {
		this.skip = skip;
		this.top = top;
	}
	
	public static LimitCalculator of(CqnSelect select) {
		return select.hasLimit() ? of(select.top(), select.skip()) : initial();
	}

	public static LimitCalculator initial() {
		return new LimitCalculator(-1, 0);
	}
	
	public LimitCalculator top(long rows) {
		// Keeps the smaller row count; an unlimited top takes the new value.
		if(top == -1 || rows < top)
			top = rows;
		return this;
	}
	
	public LimitCalculator skip(long rows) {
		checkNegative(rows);
		skip += rows;
		if(top >= 0) {
			// Skipping shrinks a limited window, e.g. top 10 then skip 3 gives top 7; never below
			// 0.
			top = Math.max(0, top - rows);
		}
		return this;
	}
	
	public long top() {
		// Any negative top reads as unlimited.
		return top < 0 ? -1 : top;
	}
	
	public long skip() {
		return skip;
	}
	
	public static LimitCalculator of(long top, long skip) {
		// Top stays unchecked so -1 can mean unlimited.
		checkNegative(skip);
		return new LimitCalculator(top, skip);
	}
	
	private static void checkNegative(long val) {
		if(val < 0) {
			throw new CqnValidationException("Limit value must not be negative");
		}
	}
}
