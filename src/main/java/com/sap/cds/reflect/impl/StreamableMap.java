package com.sap.cds.reflect.impl;

import java.util.stream.Stream;

/**
 * Values in their original order, also found by name.
 */
public interface StreamableMap<T> {

	Stream<T> stream();

	T get(String name);
}
