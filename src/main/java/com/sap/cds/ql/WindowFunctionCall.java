package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnWindowFunc;

import java.util.List;

/**
 * A function call over a window of partitions and an order.
 *
 * @param <T> the Java type of the result
 */
public interface WindowFunctionCall<T> extends FunctionCall<T>, CqnWindowFunc {

	/**
	 * @return a call with the same partitions and the given order
	 */
	<U> WindowFunctionCall<U> orderBy(List<CqnSortSpecification> orderBy);

	@Override
	<U> WindowFunctionCall<U> type(String cdsType);
}
