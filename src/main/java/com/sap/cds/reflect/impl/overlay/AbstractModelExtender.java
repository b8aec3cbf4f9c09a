/*
 * Base for nested builders that keep a typed reference to the builder that created them, which
 * parent() returns.
 */
package com.sap.cds.reflect.impl.overlay;

abstract class AbstractModelExtender<T extends AbstractModelExtender<?>> {
	private final T parent;

	AbstractModelExtender(T parent) {
		this.parent = parent;
	}

	T parent() {
		return parent;
	}

}
