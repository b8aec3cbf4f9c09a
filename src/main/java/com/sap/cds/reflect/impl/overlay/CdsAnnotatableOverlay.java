/*
 * Annotation and doc access for overlay types, answered by delegating to the wrapped base;
 * subclasses inherit this, so they only override their own members.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Optional;
import java.util.stream.Stream;

abstract class CdsAnnotatableOverlay implements CdsAnnotatable {

	private final CdsAnnotatable base;

	CdsAnnotatableOverlay(CdsAnnotatable base) {
		this.base = base;
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return base.annotations();
	}

	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		return base.findAnnotation(name);
	}

	@Override
	public Optional<String> getDoc() {
		return base.getDoc();
	}

}
