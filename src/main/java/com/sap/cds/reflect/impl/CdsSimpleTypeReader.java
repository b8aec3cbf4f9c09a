/*
 * Reads a CSN type or element node into a simple-type builder. One pass over the node's fields
 * collects length, precision, scale, srid and default into a property map, notes "enum" and a
 * "kind" of "type", and reports unknown fields that are not annotations. Depending on "type", the
 * enum flag and the definition flag, it then returns an undefined, enum, named-definition or
 * shared built-in builder. Defaults become literal values, enum names or the "$now" marker.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CdsSimpleTypeReader {

	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsSimpleTypeReader.class);

	private CdsSimpleTypeReader() {
	}

	public static CdsTypeBuilder<CdsSimpleType> read(CdsModelReader.Config config, String qualifiedName, String name, JsonNode jsonType) {
		if (jsonType.has("items")) {
			// For an array node the element type under "items" is read, recursively, instead.
			return read(config, qualifiedName, name, jsonType.get("items"));
		}

		Iterator<Map.Entry<String, JsonNode>> fields = jsonType.fields();
		Map<String, Object> properties = new HashMap<>();

		boolean isTypeDefinition = false;
		boolean isEnum = false;
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			JsonNode value = jsonType.get(property);

			switch (property) {
			case "type":
			case "key":
			case "virtual":
			case "cardinality":
			case "on":
			case "value":
			case "$calc":
			case "foreignKeys":
			case "keys":
			case "redirected":
			case "origin":
			case "notNull":
			case "doc":
			case "cds.localized":
			case "localized":
			case "$inferred":
			case "target":
				// not interested in
				break;
			case "enum":
				isEnum = true;
				break;
			case "kind":
				// Only kind "type" marks a named definition; any other kind clears the flag.
				isTypeDefinition = value.asText().equals("type");
				break;
			case "length":
			case "precision":
			case "scale":
			case "srid":
				// asInt gives 0 for values that are not numeric.
				properties.put(property, value.asInt());
				break;
			case "default":
				properties.put(property, defaultValue(value));
				break;
			default:
				if (!CdsAnnotationReader.isAnnotation(property)) {
					issueCollector.unrecognized(qualifiedName, "The type '%s' contains an unrecognized property '%s'.", qualifiedName, property);
				}
			}
		}

		if (!jsonType.has("type")) {
			// An element without a type is undefined either way, but the missing-type warning is
			// raised only when "value" has no "val".
			if (!jsonType.path("value").has("val")) {
				return undefined(qualifiedName);
			}
			return CdsSimpleTypeBuilder.undefined();
		}

		String type = jsonType.get("type").asText();
		CdsBaseType baseType = CdsBaseType.cdsType(type);
		if (baseType == null) {
			// The type must name a built-in base type; this InvalidCsnException is what
			// readParameterList catches and reports.
			throw new InvalidCsnException("The type '" + type + "' of '" + qualifiedName + "' is not in the model.");
		}
		List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(config, jsonType);
		if (!isTypeDefinition) {
			// A plain element is named after its base type. For example, an element typed
			// "cds.String" gets the qualified name "cds.String", so equal shared types are not
			// tied to one element.
			qualifiedName = type;
		}
		if (isEnum) {
			return CdsEnumTypeReader.read(config, jsonType.get("enum"), annotations, qualifiedName, name, baseType, properties);
		} else if (isTypeDefinition) {
			return CdsSimpleTypeBuilder.typeDefinition(annotations, qualifiedName, name, baseType, properties);
		} else {
			return CdsSimpleTypeBuilder.simpleType(baseType, annotations, properties);
		}
	}

	static CdsSimpleTypeBuilder undefined(String name) {
		issueCollector.warning(name, "Element is missing type. Please add the element type in the CDS model, this element is resolved to the Java type 'Object'.");
		return CdsSimpleTypeBuilder.undefined();
	}

	/**
	 * Accepts a {"val": ...} literal (a null literal gives null), a {"#": name} enum symbol, or a
	 * ref rooted at "$now" in any case. Anything else, including a non-literal "val", throws
	 * InvalidCsnException. A null node gives null.
	 */
	public static Object defaultValue(JsonNode value) {
		if (value == null) {
			return null;
		} else if (value.has("val")) {
			CqnValue val = TokenParser.parseValue(value);
			if (val.isNullValue()) {
				return null;
			} else if (val.isLiteral()) {
				return val.asLiteral().value();
			}
		} else if (value.has("#")){
			return new EnumeralName(value.get("#").asText());	
		} else if (isNow(value)) {
			return "$now";
		}
		throw unexpectedDefault(value);
	}

	private static boolean isNow(JsonNode value) {
		if (value.has("ref")) {
			// Only the first path segment is compared, case-insensitively.
			String root = value.get("ref").get(0).asText();
			if ("$now".equalsIgnoreCase(root)) {
				return true;
			}
		}
		return false;
	}

	private static RuntimeException unexpectedDefault(JsonNode value) {
		return new InvalidCsnException("Unexpected default value: " + value.asText());
	}
}
