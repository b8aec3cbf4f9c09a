package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A part of the model that carries annotations and documentation.
 */
public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

	<T> Optional<CdsAnnotation<T>> findAnnotation(String name);

	default Optional<String> getDoc() {
		return Optional.empty();
	}

	/**
	 * Returns the value of the annotation with the given name, or the given default value if the
	 * annotation is missing or its value is null.
	 */
	@SuppressWarnings("unchecked")
	default <T> T getAnnotationValue(String name, Object defaultValue) {
		return (T) findAnnotation(name).map(CdsAnnotation::getValue).orElse(defaultValue);
	}

}
