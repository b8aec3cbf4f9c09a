package com.sap.cds.reflect;

import java.util.Optional;

/**
 * A type with a {@link CdsBaseType} and its properties such as length, precision and scale.
 */
public interface CdsSimpleType extends CdsType {

	CdsBaseType getType();

	Class<?> getJavaType();

	Optional<Object> defaultValue();

	/**
	 * Returns the value of a property ("length", "precision", "scale", "srid", "default") or null.
	 */
	<T> T get(String property);

	@Override
	default boolean isSimple() {
		return true;
	}

}
