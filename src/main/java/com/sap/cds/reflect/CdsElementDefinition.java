package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

/**
 * An element as it is defined, independent of the type it is reached from.
 */
public interface CdsElementDefinition extends CdsAnnotatable {

	String getName();

	<T extends CdsType> T getType();

	boolean isKey();

	boolean isVirtual();

	boolean isUnique();

	boolean isNotNull();

	boolean isLocalized();

	Optional<Object> defaultValue();

	/**
	 * The expression of a calculated element.
	 */
	Optional<CqnValue> getExpression();

	default boolean isCalculated() {
		return getExpression().isPresent();
	}

}
