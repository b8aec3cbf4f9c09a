/*
 * Converts JSON text or Jackson nodes into maps and lists of Java values, guided by a CDS type
 * model. Static parseArrayOf/parseObjectOf take the type per call, while instances use the root
 * type from create(), or none from generic(). All paths meet in objectToMap, arrayToList and
 * convertValue, which recurse through structured types, associations and arrays. A property the
 * type does not declare is rejected with CdsElementNotFoundException, copied raw, or dropped,
 * depending on UnknownPropertyHandling; a type annotated "open" always copies. Overloads without a
 * handling argument use REJECT, and the Include overloads map to the newer handling through
 * toUnknownPropertyHandling.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.CdsJsonConverter.UnknownPropertyHandling;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class StructDataParser {

	/**
	 * GENERIC maps to INCLUDE, REJECTING to REJECT and IGNORING to IGNORE.
	 */
	@Deprecated(since = "4.0", forRemoval = true)
	public static enum Include {
		GENERIC, REJECTING, IGNORING
	}

	/**
	 * Null for generic(); then no element is known, so with the REJECT default any field of a
	 * parsed object fails, and only INCLUDE keeps fields.
	 */
	private final CdsStructuredType rootType;

	private StructDataParser(CdsStructuredType type) {
		this.rootType = type;
	}

	public static StructDataParser create(CdsStructuredType type) {
		return new StructDataParser(type);
	}

	public static StructDataParser generic() {
		return new StructDataParser(null);
	}

	public static List<?> parseArrayOf(CdsType itemType, String jsonArray) {
		return parseArrayOf(itemType, jsonArray, UnknownPropertyHandling.REJECT);
	}

	/**
	 * Dispatches on isSimple, then isStructured; any other item type gets an
	 * IllegalArgumentException.
	 */
	public static <T> List<T> parseArrayOf(CdsType itemType, String jsonArray, UnknownPropertyHandling handling) {
		if (itemType.isSimple()) {
			return (List<T>) parseArrayOf(itemType.as(CdsSimpleType.class), jsonArray, handling);
		}
		if (itemType.isStructured()) {
			return (List<T>) parseArrayOf(itemType.as(CdsStructuredType.class), jsonArray, handling);
		}
		throw new IllegalArgumentException("Cannot parser array of type " + itemType);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static <T> List<T> parseArrayOf(CdsType itemType, String jsonArray, Include incl) {
		return parseArrayOf(itemType, jsonArray, toUnknownPropertyHandling(incl));
	}

	public static <T> List<T> parseArrayOf(CdsSimpleType itemType, String jsonArray) {
		return parseArrayOf(itemType, jsonArray, UnknownPropertyHandling.REJECT);
	}

	public static <T> List<T> parseArrayOf(CdsSimpleType itemType, String jsonArray,
			UnknownPropertyHandling handling) {
		// A null string yields null, not an empty list.
		if (jsonArray != null) {
			ArrayNode data = JsonParser.parseJson(jsonArray);
			return (List<T>) arrayToList(data, itemType, handling);
		}
		return null;
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static List<Map<String, Object>> parseArrayOf(CdsSimpleType itemType, String jsonArray, Include incl) {
		return parseArrayOf(itemType, jsonArray, toUnknownPropertyHandling(incl));
	}

	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray) {
		return parseArrayOf(itemType, jsonArray, UnknownPropertyHandling.REJECT);
	}

	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray,
			UnknownPropertyHandling handling) {
		if (jsonArray != null) {
			ArrayNode data = JsonParser.parseJson(jsonArray);
			return arrayToList(data, itemType, handling);
		}
		return null;
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray, Include incl) {
		return parseArrayOf(itemType, jsonArray, toUnknownPropertyHandling(incl));
	}

	public static Map<String, Object> toMap(String jsonObject) {
		// No type and INCLUDE, so every field is copied as the raw value from JsonParser.object.
		return objectToMap(JsonParser.parseJson(jsonObject), null, UnknownPropertyHandling.INCLUDE);
	}

	/**
	 * When parsing raises CqnSyntaxException, the input string itself is returned unchanged.
	 */
	public static Object parse(String string) {
		try {
			JsonNode jsonNode = JsonParser.parseJson(string);
			return JsonParser.object(jsonNode);
		} catch (CqnSyntaxException e) {
			return string;
		}
	}

	public List<Map<String, Object>> parseArray(String jsonArray) {
		return parseArray(jsonArray, UnknownPropertyHandling.REJECT);
	}

	public List<Map<String, Object>> parseArray(String jsonArray, UnknownPropertyHandling handling) {
		return parseArrayOf(rootType, jsonArray, handling);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public List<Map<String, Object>> parseArray(String jsonArray, Include incl) {
		return parseArray(jsonArray, toUnknownPropertyHandling(incl));
	}

	public Map<String, Object> parseObject(String jsonObject) {
		return parseObject(jsonObject, UnknownPropertyHandling.REJECT);
	}

	public Map<String, Object> parseObject(String jsonObject, UnknownPropertyHandling handling) {
		return objectToMap(JsonParser.parseJson(jsonObject), rootType, handling);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public Map<String, Object> parseObject(String jsonObject, Include incl) {
		return parseObject(jsonObject, toUnknownPropertyHandling(incl));
	}

	public static Map<String, Object> parseObjectOf(CdsStructuredType type, ObjectNode jsonObject) {
		return parseObjectOf(type, jsonObject, UnknownPropertyHandling.REJECT);
	}

	public static Map<String, Object> parseObjectOf(CdsStructuredType type, ObjectNode jsonObject, UnknownPropertyHandling handling) {
		return objectToMap(jsonObject, type, handling);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static Map<String, Object> parseObjectOf(CdsStructuredType type, ObjectNode jsonObject, Include incl) {
		return parseObjectOf(type, jsonObject, toUnknownPropertyHandling(incl));
	}

	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType type, ArrayNode array) {
		return parseArrayOf(type, array, UnknownPropertyHandling.REJECT);
	}

	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType type, ArrayNode array,
			UnknownPropertyHandling handling) {
		return arrayToList(array, type, handling);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static List<Map<String, Object>> parseArrayOf(CdsStructuredType type, ArrayNode array, Include incl) {
		return parseArrayOf(type, array, toUnknownPropertyHandling(incl));
	}

	public static List<Object> parseArrayOf(CdsSimpleType type, ArrayNode array) {
		return parseArrayOf(type, array, UnknownPropertyHandling.REJECT);
	}

	public static List<Object> parseArrayOf(CdsSimpleType type, ArrayNode array, UnknownPropertyHandling handling) {
		return arrayToList(array, type, handling);
	}

	@Deprecated(since = "4.0", forRemoval = true)
	public static List<Object> parseArrayOf(CdsSimpleType type, ArrayNode array, Include incl) {
		return parseArrayOf(type, array, toUnknownPropertyHandling(incl));
	}

	/**
	 * Anything that is not an ArrayNode, including null, raises UnsupportedOperationException;
	 * each element is converted with objectToMap.
	 */
	private static List<Map<String, Object>> arrayToList(JsonNode array, CdsStructuredType type, UnknownPropertyHandling handling) {
		if (array instanceof ArrayNode) {
			return StreamSupport.stream(array.spliterator(), false).map(o -> objectToMap(o, type, handling))
					.collect(Collectors.toList());
		}
		throw new UnsupportedOperationException("Cannot parse " + type + ": Value " + array + " is not an array.");
	}

	private static List<Object> arrayToList(JsonNode array, CdsSimpleType type, UnknownPropertyHandling handling) {
		if (array instanceof ArrayNode) {
			List<Object> data = new ArrayList<>();
			// Items go through convertValue, so a JSON null item becomes a null entry.
			array.forEach(entry -> data.add(convertValue(entry, type, handling)));
			return data;
		}
		throw new UnsupportedOperationException("Cannot parse " + type + ": Value " + array + " is not an array.");
	}

	/**
	 * A Java null node yields null. Without a type the lookup always returns null, so every field
	 * is handled as unknown. The open-type adjustment applies to this level only: nested values
	 * get the caller's handling, not the adjusted one.
	 */
	private static Map<String, Object> objectToMap(JsonNode object, CdsStructuredType type, UnknownPropertyHandling handling) {
		if (object == null) {
			return null;
		}
		Function<String, CdsType> elementType = type == null ? (elem -> null)
				: (elem -> type.findElement(elem).<CdsType>map(e -> e.getType()).orElse(null));

		Map<String, Object> data = new HashMap<>(object.size());
		final UnknownPropertyHandling undefinedFieldsHandling = adjustHandlingForOpenTypes(type, handling);

		object.fields().forEachRemaining(entry -> {
			String element = entry.getKey();
			try {
				CdsType cdsType = elementType.apply(element);
				if (cdsType == null) {
					// The default branch covers IGNORE, which drops the field.
					switch (undefinedFieldsHandling) {
					case INCLUDE:
						data.put(element, JsonParser.object(entry.getValue()));
						break;
					case REJECT:
						throw new CdsElementNotFoundException(element, type);
					default:
						break;
					}
				} else {
					data.put(element, convertValue(entry.getValue(), cdsType, handling));
				}
			} catch (CdsDataException e) {
				String typeName = type != null ? type.getQualifiedName() : "generic";
				throw new CdsDataException("Cannot parse value for " + typeName + ":" + element, e);
			}
		});
		return data;
	}

	public static UnknownPropertyHandling adjustHandlingForOpenTypes(CdsStructuredType type, UnknownPropertyHandling handling) {
		// An "open" annotation set to true forces INCLUDE whatever was requested; a null type
		// keeps the request.
		return (type != null && type.<Boolean>getAnnotationValue("open", false)) ?
				UnknownPropertyHandling.INCLUDE : handling;
	}

	/**
	 * Checks run in order: JSON null gives null for any type; no type gives the raw value; a
	 * simple type with a scalar is parsed from its text, so the number 5 is read as "5" for its
	 * base type. Associations, structured objects, arrays and MAP follow; any other pairing
	 * throws, for instance a structured type given a string.
	 */
	private static Object convertValue(JsonNode val, CdsType type, UnknownPropertyHandling handling) {
		if (val.isNull()) {
			return null;
		}
		if (type == null) {
			try {
				return JsonParser.object(val);
			} catch (Exception e) {
				throw new UnsupportedOperationException("Cannot parse value '" + val + "' for undefined type.");
			}
		}
		if(type.isSimple() && val.isValueNode()) {
			return CdsTypeUtils.parse(type.as(CdsSimpleType.class).getType(), val.asText());
		}
		if (type.isAssociation()) {
			CdsAssociationType assoc = type.as(CdsAssociationType.class);
			CdsEntity target = assoc.getTarget();
			// Only a target maximum of "1" gives a single map; any other maximum expects an array,
			// and a non-array value then throws in arrayToList.
			if (assoc.getCardinality().getTargetMax().equals("1")) {
				return objectToMap(val, target, handling);
			}
			return arrayToList(val, target, handling);
		}
		if (type.isStructured() && val.isObject()) {
			return objectToMap(val, type.as(CdsStructuredType.class), handling);
		}
		if (type.isArrayed() && val.isArray()) {
			CdsType itemType = type.as(CdsArrayedType.class).getItemsType();
			// Array items that are neither structured nor simple fall through to the MAP check and
			// usually end in the final exception.
			if (itemType.isStructured()) {
				return arrayToList(val, itemType.as(CdsStructuredType.class), handling);
			} else if (itemType.isSimple()) {
				return arrayToList(val, itemType.as(CdsSimpleType.class), handling);
			}
		}
		if (type.isSimpleType(CdsBaseType.MAP)) {
			// A MAP value is written back to JSON text and read again with JsonParser.map,
			// whatever its JSON shape.
			try (Reader reader = new StringReader(val.toString())) {
				return JsonParser.map(reader);
			} catch (Exception e) {
				throw new UnsupportedOperationException("Cannot parse Map content: " + val);
			}
		}
		throw new UnsupportedOperationException("Cannot parse " + type + " value: " + val);
	}

	private static UnknownPropertyHandling toUnknownPropertyHandling(Include incl) {
		UnknownPropertyHandling handling;
		// A null Include throws NullPointerException at the switch; the default branch is only
		// reached if a constant the switch does not list is seen at runtime.
		switch (incl) {
		case GENERIC:
			handling = UnknownPropertyHandling.INCLUDE;
			break;
		case REJECTING:
			handling = UnknownPropertyHandling.REJECT;
			break;
		case IGNORING:
			handling = UnknownPropertyHandling.IGNORE;
			break;
		default:
			throw new IncompatibleClassChangeError();
		}
		return handling;
	}
}
