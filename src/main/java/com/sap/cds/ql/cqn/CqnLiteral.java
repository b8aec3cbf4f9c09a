package com.sap.cds.ql.cqn;

import java.util.Map;

/**
 * A literal value.
 *
 * @param <T> the Java type of the value
 */
public interface CqnLiteral<T> extends CqnValue {

	T value();

	/**
	 * @return true if the value is a constant, which is written into the statement rather than
	 *         bound as a parameter
	 */
	boolean isConstant();

	default boolean isBoolean() {
		return this instanceof CqnBooleanLiteral;
	}

	default CqnBooleanLiteral asBoolean() {
		return (CqnBooleanLiteral) this;
	}

	default boolean isString() {
		return value() instanceof String;
	}

	@SuppressWarnings("unchecked")
	default CqnLiteral<String> asString() {
		return (CqnLiteral<String>) this;
	}

	/**
	 * @return true if the value is structured data, given as a map
	 */
	default boolean isStructured() {
		return value() instanceof Map;
	}

	@SuppressWarnings("unchecked")
	default CqnLiteral<Map<String, Object>> asStructured() {
		return (CqnLiteral<Map<String, Object>>) this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
