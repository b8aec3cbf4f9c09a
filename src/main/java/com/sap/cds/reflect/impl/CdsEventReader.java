/*
 * Reads an event from its CSN node, namely annotations, the doc when the config asks for docs, and
 * the element list, into a builder that is built later.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

/**
 * Reads an event with its elements.
 */
public class CdsEventReader {

	private CdsEventReader() {
	}

	public static CdsEventBuilder read(CdsModelReader.Config config, String qualifiedName, String name, JsonNode csn,
			CdsModelBuilder model, StructuredTypeResolver structResolver) {
		CdsEventBuilder event = new CdsEventBuilder(CdsAnnotationReader.read(config, csn), qualifiedName, name,
				config.readDocs() ? CdsModelUtils.getDoc(csn) : null);
		// Elements go into the builder here; the event itself is created only when build() is
		// called.
		event.addElements(CdsStructuredTypeReader.readElementList(config, qualifiedName, csn, model, structResolver));
		return event;
	}
}
