package com.sap.cds.reflect;

import java.util.Optional;

/**
 * A parameter of an operation or entity, or an operation's return value.
 */
public interface CdsParameter extends CdsAnnotatable {

	String getName();

	CdsType getType();

	Optional<Object> getDefaultValue();

	boolean isNotNull();

}
