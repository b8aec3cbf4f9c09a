package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsElementDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Creates the element maps of structured types.
 */
public class StreamableMapFactory {

	private StreamableMapFactory() {
	}

	/**
	 * Keeps the list order; of two elements with the same name the later one is kept.
	 */
	public static StreamableMap<CdsElementDefinition> create(List<CdsElementDefinition> elements) {
		Map<String, CdsElementDefinition> map = new LinkedHashMap<>();
		elements.forEach(e -> map.put(e.getName(), e));
		return new LinkedStreamableMap<>(map);
	}

	private static class LinkedStreamableMap<T> implements StreamableMap<T> {
		private final Map<String, T> map;

		LinkedStreamableMap(Map<String, T> map) {
			this.map = map;
		}

		@Override
		public Stream<T> stream() {
			return map.values().stream();
		}

		@Override
		public T get(String name) {
			return map.get(name);
		}
	}
}
