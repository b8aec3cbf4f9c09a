/*
 * Resolves a type reference path, given as a JSON array of a definition name followed by element
 * names, to the JSON node of the last element. Definitions are looked up in the map passed to the
 * constructor. Each segment is read from the current definition's elements, and between segments
 * the element's target or type selects the next definition.
 */
package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsKind;

import java.util.Map;

public class StructuredTypeResolver {
	private final Map<String, JsonNode> structuredObjects;

	public StructuredTypeResolver(Map<String, JsonNode> structuredObjects) {
		this.structuredObjects = structuredObjects;
	}

	/**
	 * Throws CdsDefinitionNotFoundException when the definition node is null, but returns null
	 * when it lacks that element.
	 */
	private static JsonNode extractNode(JsonNode entityNode, String elementName) {
		if (entityNode != null) {
			if (entityNode.has("elements")) {
				JsonNode elementsNode = entityNode.get("elements");

				JsonNode elementNode = elementsNode.get(elementName);
				if (elementNode != null) {
					return elementNode;
				}
			}
		} else {
			throw new CdsDefinitionNotFoundException(CdsKind.TYPE, elementName);
		}
		return null;
	}

	public JsonNode getElementNode(ArrayNode arrayNode) {
		int size = arrayNode.size();
		String defName = arrayNode.get(0).asText();

		if (size < 2) {
			throw new CdsException("TypeRef contains invalid number of arguments");
		} else if (size == 2 && structuredObjects.containsKey(defName)) {
			JsonNode entityNode = structuredObjects.get(defName);

			return extractNode(entityNode, arrayNode.get(1).asText());
		} else {
			JsonNode currNode = structuredObjects.get(defName);

			for (int i = 1; i < size; i++) {
				currNode = extractNode(currNode, arrayNode.get(i).asText());

				// Hops only between segments: for [A, b, c], b is read in A, b's target or type
				// gives the next definition, and c is returned from it.
				if (i < size - 1) {
					if (currNode.has("target")) {
						currNode = structuredObjects.get(currNode.get("target").asText());
					} else if (currNode.has("type")) {
						currNode = structuredObjects.get(currNode.get("type").asText());
					}
				}
			}

			return currNode;
		}
	}
}
