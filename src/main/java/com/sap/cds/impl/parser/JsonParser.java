/*
 * Turns JSON text and Jackson trees into plain Java maps, lists and objects through one shared,
 * statically configured ObjectMapper. The parseJson methods read text or a Reader into a JsonNode
 * tree, and map, list and object convert such trees, or read a Reader, into Map and List values.
 * Malformed JSON becomes a CqnSyntaxException or a CdsDataException, and read failures become a
 * CdsDataStoreException.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonParser.Feature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public class JsonParser {

	private JsonParser() {
	}

	/**
	 * The mapper accepts unquoted field names and single-quoted strings, and reads floating-point
	 * numbers as BigDecimal, so 0.1 stays exact instead of becoming a double.
	 */
	private static final ObjectMapper mapper = new ObjectMapper()
			.enable(Feature.ALLOW_UNQUOTED_FIELD_NAMES)
			.enable(Feature.ALLOW_SINGLE_QUOTES)
			.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);

	static final TypeReference<List<Map<String, Object>>> LIST_OF_MAPS = new TypeReference<List<Map<String, Object>>>() {};
	static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {};

	public static Map<String, Object> map(final JsonNode node) {
		return mapper.convertValue(node, MAP);
	}

	public static List<Map<String, Object>> list(final ArrayNode array) {
		return mapper.convertValue(array, LIST_OF_MAPS);
	}

	public static Object object(final JsonNode node) {
		return mapper.convertValue(node, TypeFactory.unknownType());
	}

	@SuppressWarnings("unchecked")
	public static <T extends JsonNode> T parseJson(final String json) {
		try {
			// The cast is unchecked, so a caller expecting an ArrayNode for an object text gets a
			// ClassCastException at its own assignment.
			return (T) mapper.readTree(json);
		} catch (final JsonProcessingException e) {
			throw new CqnSyntaxException("Invalid JSON: " + json, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends JsonNode> T parseJson(Reader json) {
		try {
			return (T) mapper.readTree(json);
		} catch (final JsonProcessingException e) {
			throw new CqnSyntaxException("Invalid JSON", e);
		} catch (final IOException e) {
			throw new CdsDataStoreException("failed to read from Reader", e);
		}
	}

	/**
	 * Returns a {@link Map} representation from the {@code reader}
	 *
	 * @throws CdsDataStoreException
	 *           in case of I/O errors
	 * @throws CdsDataException
	 *           in case the given {@code reader} produces a not processable JSON
	 */
	public static Object map(final Reader reader) {
		try {
			// The result is always a Map, though the declared return type is Object.
			return mapper.readValue(reader, MAP);
		} catch (final JsonProcessingException e) {
			throw new CdsDataException("failed to deserialize J object", e);
		} catch (final IOException e) {
			throw new CdsDataStoreException("failed to read input stream", e);
		}
	}

}
