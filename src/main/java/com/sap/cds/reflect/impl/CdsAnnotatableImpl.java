package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Holds the annotations and the doc of a model element. Annotations are kept by their name without
 * the leading "@", so a lookup with or without it finds the same annotation.
 */
public abstract class CdsAnnotatableImpl implements CdsAnnotatable {

	private final Map<String, CdsAnnotation<?>> annotations = new LinkedHashMap<>();
	private final String doc;

	protected CdsAnnotatableImpl(Collection<CdsAnnotation<?>> annotations, String doc) {
		annotations.forEach(a -> this.annotations.put(removeAt(a.getName()), a));
		this.doc = doc;
	}

	/**
	 * Strips one leading "@", so "@readonly" and "readonly" give "readonly".
	 */
	public static String removeAt(String name) {
		return name.startsWith("@") ? name.substring(1) : name;
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return annotations.values().stream();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		return Optional.ofNullable((CdsAnnotation<T>) annotations.get(removeAt(name)));
	}

	@Override
	public Optional<String> getDoc() {
		return Optional.ofNullable(doc);
	}

	/**
	 * An annotation whose key and name are both the name without the leading "@".
	 */
	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {
		private final String name;
		private final T value;

		private CdsAnnotationImpl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		public static <T> CdsAnnotation<T> annotation(String key, T value) {
			return new CdsAnnotationImpl<>(removeAt(key), value);
		}

		@Override
		public String getKey() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}
	}
}
