package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.List;
import java.util.Map;

/**
 * Reads a type with an "enum": a simple type of its base type that keeps its own annotations and
 * default value.
 */
public class CdsEnumTypeReader {

	private CdsEnumTypeReader() {
	}

	public static CdsTypeBuilder<CdsSimpleType> read(CdsModelReader.Config config, JsonNode enumNode,
			List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsBaseType baseType,
			Map<String, Object> properties) {
		return CdsSimpleTypeBuilder.typeDefinition(annotations, qualifiedName, name, baseType, properties);
	}
}
