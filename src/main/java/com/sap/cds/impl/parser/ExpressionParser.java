package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the JSON of predicates (where, having, on, infix filters) and of expressions.
 */
public class ExpressionParser {

	private ExpressionParser() {
	}

	/**
	 * A missing node gives null. An array is read as a token sequence, any other node as a single
	 * token.
	 */
	public static CqnPredicate parsePredicate(JsonNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		List<CqnToken> tokens = node.isArray() ? parseTokens((ArrayNode) node) : List.of(TokenParser.parse(node));
		return new ExprParser().parsePredicate(tokens);
	}

	/**
	 * The tokens are kept unparsed in an xpr.
	 */
	public static CqnExpression parseExpression(ArrayNode xpr) {
		return ExpressionBuilder.create(parseTokens(xpr)).xpr();
	}

	public static List<CqnToken> parseTokens(ArrayNode array) {
		List<CqnToken> tokens = new ArrayList<>(array.size());
		for (JsonNode node : array) {
			tokens.add(TokenParser.parse(node));
		}
		return tokens;
	}
}
