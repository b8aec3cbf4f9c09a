package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A call of a function.
 */
public interface CqnFunc extends CqnValue {

	/**
	 * @return the name of the function
	 */
	String func();

	List<CqnValue> args();

	@Override
	default void accept(CqnVisitor visitor) {
		args().forEach(a -> a.accept(visitor));
		visitor.visit(this);
	}
}
