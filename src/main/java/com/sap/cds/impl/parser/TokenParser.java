/*
 * Turns Jackson JSON nodes in CQN form into query tokens. parse handles any node: strings become
 * plain tokens or the null token, objects with SELECT go to SelectParser, objects with join become
 * joins, and other objects go through the value dispatch in tryParseValue. tryParseValue picks a
 * builder by the first key it finds, in the fixed order param, ref, val, xpr, func, list, cast.
 * Lists, function arguments, join sources and ref filters recurse back into parseValue,
 * ExpressionParser or SelectParser. Typed literals and parameter defaults share value(JsonNode,
 * CdsBaseType), which turns CDS data errors into syntax errors. All methods are static and keep no
 * state.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.Join;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.MatchesPatternPredicate;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser implementation
 *
 */
public class TokenParser {
	private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);
	public static final String INVALID_CQN = "invalid CQN: ";

	private TokenParser() {
		// no instances
	}

	public static CqnToken parse(JsonNode node) {
		switch (node.getNodeType()) {
		case STRING:
			String plain = node.asText();
			// The check ignores case, so "NULL" or "Null" also yields the shared null token
			// instead of a plain token.
			if ("null".equalsIgnoreCase(plain)) {
				return CqnNull.getInstance();
			}
			return CqnPlainImpl.plain(plain);
		case OBJECT:
			// SELECT is tested before join, so an object carrying both is read as a subquery. The
			// node is re-serialized because SelectParser takes text.
			if (node.has("SELECT")) {
				return SelectParser.parse(node.toString());
			} else if (node.has("join")) {
				return join(node);
			} else {
				return parseValue(node);
			}
		// Arrays, numbers, booleans and JSON null are rejected here; they are only accepted inside
		// a value object such as {"val": 5}.
		default:
			throw new CqnSyntaxException(INVALID_CQN + node);
		}
	}

	@SuppressWarnings("unchecked") // LIMITATION: unchecked cast
	public static <T extends CqnValue> T parseValue(JsonNode node) {
		// A text node has no fields, so tryParseValue would return null and throw; routing it
		// through parse yields a plain token or the null token instead.
		if (node.getNodeType() == JsonNodeType.STRING) {
			return (T) parse(node);
		}
		T value = tryParseValue(node);
		if (value == null) {
			throw new CqnSyntaxException(INVALID_CQN + node);
		}
		return value;
	}

	/**
	 * The key order decides ambiguous objects. param comes first because a parameter also carries
	 * a ref, and an object with both cast and val is read as a value. Unlike parseValue, this
	 * returns null for an unrecognized node, which lets UpdateParser fall back to a literal.
	 */
	public static <T extends CqnValue> T tryParseValue(JsonNode node) {
		if (isParam(node)) {
			return (T) param(node);
		} else if (node.has("ref")) {
			return (T) elementRef(node);
		} else if (node.has("val")) {
			return (T) value(node);
		} else if (node.has("xpr")) {
			return (T) xpr(node);
		} else if (node.has("func")) {
			return (T) func(node);
		} else if (node.has("list")) {
			return (T) list(node);
		} else if (node.has("cast")) {
			return (T) CqnNull.getInstance();
		}
		return null;
	}

	private static boolean isParam(JsonNode node) {
		// booleanValue is false for any non-boolean node, so "param": "true" given as a string is
		// not treated as a parameter.
		return node.has("param") && node.get("param").booleanValue();
	}

	private static CqnParameter param(JsonNode objNode) {
		// The name is the first ref entry; for example, {"param":true,"ref":["id"]} gives the
		// parameter id.
		return CqnParam.param(objNode.get("ref").get(0).asText());
	}

	private static CqnValue value(JsonNode node) {
		CqnValue literal;
		// A literal key requests typed parsing of the value; without it, the type follows the JSON
		// node kind.
		if (node.has("literal")) {
			literal = literalTypeVal(node);
		} else {
			literal = jsonTypeVal(node);
		}
		return literal;
	}

    /**
     * Gives the CDS type name from cast.type, or null when there is no cast or it has no type.
     * Values, element refs and functions all use it.
     */
    private static String type(JsonNode node) {
		if (node.has("cast")) {
			JsonNode cast = node.get("cast");
			if (cast.has("type")) {
				return cast.get("type").asText();
			}
		}
		return null;
	}

	public static CqnValue list(JsonNode objNode) {
		// The cast assumes list is an array, and each element must be a value object or a string,
		// otherwise parseValue throws.
		ArrayNode jsonArray = (ArrayNode) objNode.get("list");
		List<CqnValue> values = new ArrayList<>(jsonArray.size());

		for (JsonNode node : jsonArray) {
			CqnValue value = parseValue(node);
			values.add(value);
		}
		return ListValue.of(values);
	}

	private static Value<?> jsonTypeVal(JsonNode node) {
		JsonNode value = node.get("val");
		String type = type(node);
		// A JSON null gives the null token and drops any cast type; arrays and objects as val are
		// rejected.
		switch (value.getNodeType()) {
		case STRING:
			return LiteralImpl.val(value.asText(), type);
		case NUMBER:
			return LiteralImpl.val(value.numberValue(), type);
		case BOOLEAN:
			return LiteralImpl.val(Boolean.valueOf(value.asBoolean()), type);
		case NULL:
			return CqnNull.getInstance();
		default:
			throw new CqnSyntaxException(INVALID_CQN + value);
		}
	}

	private static CqnValue literalTypeVal(JsonNode node) {
		String literalType = node.get("literal").asText();
		JsonNode value = node.get("val");
		// Temporal, number and binary kinds parse the text of val into the base type; for example,
		// {"literal":"number","val":"1.5"} gives a DECIMAL built from "1.5". The kinds x and hex
		// are the same.
		switch (literalType) {
		case "timestamp":
			return LiteralImpl.val(value(value, CdsBaseType.TIMESTAMP));
		case "time":
			return LiteralImpl.val(value(value, CdsBaseType.TIME));
		case "date":
			return LiteralImpl.val(value(value, CdsBaseType.DATE));
		case "number":
			return LiteralImpl.val(value(value, CdsBaseType.DECIMAL));
		case "x":
		case "hex":
			return LiteralImpl.val(value(value, CdsBaseType.BINARY));
		case "boolean":
		case "string":
			// For boolean and string, the type inferred from the JSON kind must have the same
			// short name as the declared kind, otherwise the literal is rejected.
			Value<?> jsonTypeVal = jsonTypeVal(node);
			checkTypeCompatibility(jsonTypeVal.asLiteral(), literalType, value.asText());
			return jsonTypeVal;
		case "vector":
			return CQL.vector(value.asText());
		case "null":
			return jsonTypeVal(node);
		default:
			throw new CqnSyntaxException("Invalid CQN literal type: " + literalType);
		}
	}

	private static void checkTypeCompatibility(CqnLiteral<?> cqnLiteral, String literalType, String value) {
		// A literal without a CDS type cannot be compared, so it fails with a syntax error.
		String cqnLiteralType = cqnLiteral.type().orElseThrow(() -> new CqnSyntaxException("CDS type not set for: " + cqnLiteral));
		if (!literalType.equals(CdsTypeUtils.cdsTypeShortName(cqnLiteralType))) {
			throw new CqnSyntaxException(MessageFormat.format("Value {0} cannot be converted to type {1}", value, literalType));
		}
	}

	public static CqnFunc func(JsonNode node) {
		String name = node.get("func").asText();
		// Defaults to no arguments. Named arguments given as an object are only logged, so such a
		// call is built with zero arguments.
		CqnValue[] args = new CqnValue[0];
		if (node.has("args")) {
			JsonNode argsNode = node.get("args");
			if (argsNode.isArray()) {
				ArrayNode jsonArray = (ArrayNode) argsNode;
				args = new CqnValue[jsonArray.size()];
				int i = 0;
				for (JsonNode arg : jsonArray) {
					args[i] = parseValue(arg);
					i++;
				}
			} else {
				logger.warn("Named parameters in function call " + name + " are not supported");
			}
		}
		CqnFunc func = ScalarFunctionCall.create(name, args);
		if (node.has("over")) {
			JsonNode over = node.get("over");
			List<CqnValue> partitions = new ArrayList<>();
			// path yields a missing node when partitionBy is absent, so forEach adds nothing.
			// withArray returns the orderBy array, adding an empty one to the node when it is
			// absent.
			over.path("partitionBy").forEach(p -> partitions.add(parseValue(p)));
			func = ((ScalarFunctionCall<?>) func).over(partitions)
					.orderBy(SelectParser.orderBy(over.withArray("orderBy")));
		}
		// contains, startswith, endswith and matchespattern are swapped for boolean predicates.
		// The cast type is applied only when the result is still a ScalarFunctionCall.
		Optional<? extends CqnFunc> standard = standardFunc(func);
		if (standard.isPresent()) {
			func = standard.get();
		}
		if (func instanceof ScalarFunctionCall) {
			ScalarFunctionCall call = (ScalarFunctionCall) func;
			String type = type(node);
			if(type != null) {
				func = call.type(type);
			}
		}
		return func;
	}

	public static Optional<BooleanFunction> standardFunc(CqnFunc func) {
		BooleanFunction bf;
		// Locale.US keeps lowercasing independent of the default locale; for example, a Turkish
		// locale would map "I" to a dotless i. The three containment cases read args 0 and 1, so
		// they need at least two arguments.
		String lowerName = func.func().toLowerCase(Locale.US);
		List<CqnValue> args = func.args();
		switch (lowerName) {
		case "contains":
			bf = ContainmentTest.contains(args.get(0), args.get(1), caseInsensitive(args));
			break;
		case "startswith":
			bf = ContainmentTest.startsWith(args.get(0), args.get(1), caseInsensitive(args));
			break;
		case "endswith":
			bf = ContainmentTest.endsWith(args.get(0), args.get(1), caseInsensitive(args));
			break;
		case "matchespattern":
			bf = MatchesPatternPredicate.create(args);
			break;
		default:
			bf = null;
			break;
		}
		return Optional.ofNullable(bf);
	}

	private static boolean caseInsensitive(List<CqnValue> args) {
		// The optional third argument must be a boolean literal; for example, contains(a, b, true)
		// ignores case, and with only two arguments the match is case-sensitive.
		return args.size() < 3 ? false : args.get(2).asLiteral().asBoolean().value();
	}

	public static CqnExpression xpr(JsonNode node) {
		JsonNode xprNode = node.get("xpr");
		if (xprNode.isArray()) {
			return ExpressionParser.parseExpression((ArrayNode) xprNode);
		} else {
			throw new CqnSyntaxException("xpr must be an array");
		}
	}

	/**
	 * Strings, numbers and booleans are all converted through their text; for example, the number
	 * 1.5 becomes "1.5" before it is parsed as the requested base type. A JSON null gives Java
	 * null rather than the null token.
	 */
	public static Object value(JsonNode value, CdsBaseType type) {
		switch (value.getNodeType()) {
		case STRING:
		case NUMBER:
		case BOOLEAN:
			String txt = value.asText();
			try {
				return CdsTypeUtils.parse(type, txt);

			} catch (CdsDataException ex) {
				// A data conversion error is raised again as a syntax error that keeps the
				// original cause.
				throw new CqnSyntaxException(ex.getMessage(), ex);
			}
		case NULL:
			return null;
		default:
			throw new CqnSyntaxException(INVALID_CQN + value);
		}
	}

	/**
	 * Returns null when the node or type is missing, or when a simple type has no val. Any
	 * non-simple type is rejected.
	 */
	public static Object defaultValue(JsonNode defValNode, CdsType type) {
		if (defValNode == null || type == null) {
			return null;
		}
		JsonNode valNode = defValNode.get("val");
		if (type.isSimple()) {
			if (valNode != null) {
				CdsBaseType cdsBaseType = type.as(CdsSimpleType.class).getType();
				return TokenParser.value(valNode, cdsBaseType);
			}
			return null;
		} else {
			throw new CdsException("Default values in parameters are not supported for type: " + type.getQualifiedName());
		}
	}

	public static StructuredTypeRef ref(JsonNode node) {
		return StructuredTypeRefImpl.typeRef(segments(node), alias(node));
	}

	public static CqnElementRef elementRef(JsonNode node) {
		return ElementRefImpl.elementRef(segments(node), alias(node), type(node));
	}

	public static String alias(JsonNode node) {
		if (node.has("as")) {
			return node.get("as").asText();
		}
		return null;
	}

	/**
	 * Calls the consumer only when an alias exists, so a target that has no alias is left
	 * unchanged.
	 */
	public static void alias(JsonNode node, Consumer<String> c) {
		if (node.has("as")) {
			c.accept(node.get("as").asText());
		}
	}

	/**
	 * Text entries become plain segments and object entries become segments with an optional
	 * filter. A node without ref is warned about and used as a single segment named by its own
	 * text.
	 */
	private static List<CqnReference.Segment> segments(JsonNode objNode) {
		List<CqnReference.Segment> segments;
		if (objNode.has("ref")) {
			ArrayNode jsonArray = (ArrayNode) objNode.get("ref");
			segments = new ArrayList<>(jsonArray.size());
			for (JsonNode node : jsonArray) {
				if (node.isTextual()) {
					segments.add(RefSegmentImpl.refSegment(node.asText()));
				} else {
					segments.add(parseExpRefObject(node));
				}
			}
		} else {
			logger.warn("The ObjectNode is not a reference: {}", objNode);
			segments = new ArrayList<>();
			segments.add(RefSegmentImpl.refSegment(objNode.asText()));
		}
		return segments;
	}

	private static CqnReference.Segment parseExpRefObject(JsonNode node) {
		JsonNode where = node.get("where");
		CqnPredicate filter = where != null ? ExpressionParser.parsePredicate(where) : null;
		// The id field is required; a missing where leaves the segment without a filter.
		return RefSegmentImpl.refSegment(node.get("id").asText(), filter);
	}

	public static CqnJoin join(JsonNode from) {
		// args must hold at least two sources, of which only the first two are read. on is
		// optional, and without it the join gets a null predicate.
		CqnJoin.Type type = CqnJoin.Type.joinType(from.get("join").asText());
		ArrayNode args = (ArrayNode) from.get("args");
		CqnSource left = source(args.get(0));
		CqnSource right = source(args.get(1));
		CqnPredicate joinPredicate = null;
		if(from.has("on")) {
			JsonNode on = from.get("on");
			joinPredicate = ExpressionParser.parsePredicate(on);
		}
		return new Join(type, left, right, joinPredicate);
	}

	/**
	 * A source is a ref, a nested join or a subquery, checked in that order; anything else is a
	 * syntax error.
	 */
	static CqnSource source(JsonNode src) {
		if (src.has("ref")) {
			return ref(src);
		} else if (src.has("join")) {
			return join(src);
		} else if (src.has("SELECT")) {
			return SelectParser.parse(src.toString());
		}
		throw new CqnSyntaxException(INVALID_CQN + src);
	}

	@SuppressWarnings("unchecked") // LIMITATION: unchecked cast
	public static <T extends CqnValue> T val(JsonNode node) {
		if (node.has("val")) {
			return (T) value(node);
		}
		throw new CqnSyntaxException(INVALID_CQN + node);
	}

}
