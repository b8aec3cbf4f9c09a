/*
 * Turns the CSN node of one element into a CdsElementBuilder that is built later with its
 * structured type. The type is looked up in the model first and read from the node only when that
 * lookup finds nothing; flags missing from the node count as false.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

/**
 * Reads one element of a structured type: its type, annotations, flags, default value and, for a
 * calculated element, the expression under "value".
 */
public class CdsElementReader {
	private final CdsModelReader.Config config;
	private final String path;
	private final String name;
	private final CdsModelBuilder model;

	public CdsElementReader(CdsModelReader.Config config, String path, String name, CdsModelBuilder model) {
		this.config = config;
		this.path = path;
		this.name = name;
		this.model = model;
	}

	public CdsElementBuilder<?> read(JsonNode csn, StructuredTypeResolver structResolver) {
		// orElseGet makes readType run only when findType comes back empty.
		CdsTypeBuilder<?> type = CdsModelReader.findType(csn, model)
				.orElseGet(() -> CdsModelReader.readType(config, path, csn, model, structResolver));
		CdsElementBuilder<?> element = new CdsElementBuilder<>(CdsAnnotationReader.read(config, csn), name, type,
				flag(csn, "key"), flag(csn, "virtual"), flag(csn, "notNull"), flag(csn, "localized"),
				CdsSimpleTypeReader.defaultValue(csn.get("default")),
				config.readDocs() ? CdsModelUtils.getDoc(csn) : null);
		// Only a node with a "value" key gets an expression, so every other element keeps a null
		// one.
		if (csn.has("value")) {
			element.expression(TokenParser.parseValue(csn.get("value")));
		}
		return element;
	}

	private static boolean flag(JsonNode csn, String name) {
		// path(...) yields a missing node for an absent key, and asBoolean(false) turns that into
		// false.
		return csn.path(name).asBoolean(false);
	}
}
