package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A list of values, such as the values of an IN predicate or a tuple.
 */
public interface CqnListValue extends CqnValue {

	Stream<CqnValue> values();

	int size();

	@Override
	default void accept(CqnVisitor visitor) {
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}
}
