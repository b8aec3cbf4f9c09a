package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the annotations of a CSN node: the members whose name starts with "@". Their values become
 * plain Java values (maps, lists, strings, numbers, booleans). "@UI." annotations are read only if
 * the config includes them.
 */
public class CdsAnnotationReader {
	private static final ObjectMapper jackson = new ObjectMapper();
	private static final String UI_PREFIX = "@UI.";

	private CdsAnnotationReader() {
	}

	public static List<CdsAnnotation<?>> read(CdsModelReader.Config config, JsonNode csn) {
		List<CdsAnnotation<?>> annotations = new ArrayList<>();
		csn.fields().forEachRemaining(field -> {
			String key = field.getKey();
			if (isAnnotation(key) && (config.includeUIAnnotations() || !key.startsWith(UI_PREFIX))) {
				Object value = jackson.convertValue(field.getValue(), Object.class);
				annotations.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(key, value));
			}
		});
		return annotations;
	}

	public static boolean isAnnotation(String property) {
		return property.startsWith("@");
	}
}
