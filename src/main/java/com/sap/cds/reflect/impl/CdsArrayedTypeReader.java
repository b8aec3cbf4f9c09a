package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.StructuredTypeResolver;

/**
 * Reads an arrayed type, "items" in CSN. A named arrayed type is read without its items type, which
 * is set once all types are registered; an inline one is read with it.
 */
public class CdsArrayedTypeReader {
	private final CdsModelReader.Config config;
	private final CdsModelBuilder model;
	private final StructuredTypeResolver structResolver;

	public CdsArrayedTypeReader(CdsModelReader.Config config) {
		this(config, null, null);
	}

	public CdsArrayedTypeReader(CdsModelReader.Config config, CdsModelBuilder model,
			StructuredTypeResolver structResolver) {
		this.config = config;
		this.model = model;
		this.structResolver = structResolver;
	}

	public CdsArrayedTypeBuilder readWithoutType(String qualifiedName, String name, JsonNode csn) {
		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(config, csn), qualifiedName, name, null, doc(csn));
	}

	/**
	 * Reads an inline arrayed type; it gets an empty name.
	 */
	public CdsArrayedTypeBuilder read(String path, JsonNode csn) {
		JsonNode items = csn.get("items");
		CdsTypeBuilder<?> itemsType = CdsModelReader.findType(items, model)
				.orElseGet(() -> CdsModelReader.readType(config, path, items, model, structResolver));
		return new CdsArrayedTypeBuilder(CdsAnnotationReader.read(config, csn), "", "", itemsType, doc(csn));
	}

	private String doc(JsonNode csn) {
		return config.readDocs() ? CdsModelUtils.getDoc(csn) : null;
	}
}
