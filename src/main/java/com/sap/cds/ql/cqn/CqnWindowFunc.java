package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A call of a function over a window (OVER).
 */
public interface CqnWindowFunc extends CqnFunc {

	WindowSpecification window();

	/**
	 * Visits the arguments, the partition values and the sort specifications, in this order.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		args().forEach(a -> a.accept(visitor));
		window().partitionBy().forEach(p -> p.accept(visitor));
		window().orderBy().forEach(o -> o.accept(visitor));
		visitor.visit(this);
	}

	/**
	 * The window of a function call: its partitions and order.
	 */
	interface WindowSpecification {

		List<CqnValue> partitionBy();

		List<CqnSortSpecification> orderBy();
	}
}
