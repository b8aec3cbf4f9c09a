package com.sap.cds;

import java.util.ServiceLoader;

/**
 * Finds the implementation of a factory interface through {@link ServiceLoader}, once per
 * interface.
 */
public final class Services {

	private static final ClassValue<Object> INSTANCES = new ClassValue<>() {
		@Override
		protected Object computeValue(Class<?> type) {
			return ServiceLoader.load(type, type.getClassLoader()).findFirst()
					.orElseThrow(() -> new CdsException("No implementation of " + type.getName() + " found"));
		}
	};

	private Services() {
	}

	public static <T> T get(Class<T> type) {
		return type.cast(INSTANCES.get(type));
	}
}
