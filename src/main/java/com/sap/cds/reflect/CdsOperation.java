package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * An action or function with its parameters and return value.
 */
public interface CdsOperation extends CdsDefinition {

	Stream<CdsParameter> parameters();

	Optional<CdsParameter> returns();

	default Optional<CdsType> returnType() {
		return returns().map(CdsParameter::getType);
	}

}
