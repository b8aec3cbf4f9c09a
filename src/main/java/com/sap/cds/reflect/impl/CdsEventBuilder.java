/*
 * Turns an event's annotations and elements into a CdsEvent, created on the first build() and
 * returned unchanged on every later one.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEvent;
import com.sap.cds.reflect.CdsKind;

import java.util.Collection;
import java.util.List;

/**
 * Builds an event, a structured type that a service emits.
 */
public class CdsEventBuilder extends CdsStructuredTypeBuilder<CdsEvent> {
	private CdsEventImpl impl;

	public CdsEventBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
		super(annotations, qualifiedName, name, CdsKind.EVENT, doc);
	}

	@Override
	public CdsEvent build() {
		// impl is assigned before putElements, so a build() reached while the elements are put
		// returns this same instance.
		if (impl == null) {
			impl = new CdsEventImpl(annotations, qualifiedName, getName(), doc);
			putElements(impl);
		}
		return impl;
	}

	/**
	 * Adds nothing to the structured type but the CdsEvent interface.
	 */
	private static class CdsEventImpl extends CdsStructuredTypeImpl implements CdsEvent {

		CdsEventImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
			super(annotations, qualifiedName, name, doc);
		}
	}
}
