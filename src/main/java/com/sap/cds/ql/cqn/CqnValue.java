package com.sap.cds.ql.cqn;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A value expression of CQN: a literal, a reference, a parameter, a function call, an expression
 * and so on. The {@code isXxx()} methods test the kind of the value, the {@code asXxx()} methods
 * cast it (a {@link ClassCastException} for a value of another kind).
 */
public interface CqnValue extends CqnToken {

	/**
	 * @return the CDS type the value is cast to, if any
	 */
	default Optional<String> type() {
		return Optional.empty();
	}

	default boolean isLiteral() {
		return this instanceof CqnLiteral;
	}

	default CqnLiteral<?> asLiteral() {
		return (CqnLiteral<?>) this;
	}

	default boolean isRef() {
		return this instanceof CqnElementRef;
	}

	default CqnElementRef asRef() {
		return (CqnElementRef) this;
	}

	/**
	 * @return a stream of this value if it is an element reference, else an empty stream
	 */
	default Stream<CqnElementRef> ofRef() {
		return isRef() ? Stream.of(asRef()) : Stream.empty();
	}

	/**
	 * @return a stream of this value if it is a literal, else an empty stream
	 */
	default Stream<CqnLiteral<?>> ofLiteral() {
		return isLiteral() ? Stream.of(asLiteral()) : Stream.empty();
	}

	default boolean isParameter() {
		return this instanceof CqnParameter;
	}

	default boolean isNullValue() {
		return this instanceof CqnNullValue;
	}

	default boolean isList() {
		return this instanceof CqnListValue;
	}

	default CqnListValue asList() {
		return (CqnListValue) this;
	}

	default boolean isFunction() {
		return this instanceof CqnFunc;
	}

	default CqnFunc asFunction() {
		return (CqnFunc) this;
	}

	default boolean isExpression() {
		return this instanceof CqnExpression;
	}

	default CqnExpression asExpression() {
		return (CqnExpression) this;
	}
}
