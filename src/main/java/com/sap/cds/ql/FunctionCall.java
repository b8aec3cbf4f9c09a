package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.List;

/**
 * A call of a scalar or aggregate function.
 *
 * @param <T> the Java type of the result
 */
public interface FunctionCall<T> extends Value<T>, CqnFunc {

	/**
	 * Replaces the arguments of this call.
	 */
	FunctionCall<T> args(CqnValue... args);

	@Override
	<U> FunctionCall<U> type(String cdsType);

	/**
	 * @return this function as a window function over the given partitions
	 */
	WindowFunctionCall<T> over(List<? extends CqnValue> partitions);
}
