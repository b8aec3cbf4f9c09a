/*
 * Turns a JSON search expression into a predicate. An array is parsed into tokens and run through
 * this parser, whose predicate rule accepts a string literal as the search term; any other node is
 * parsed as one token and wrapped as a predicate expression.
 */
package com.sap.cds.impl.parser.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.SearchTermPredicate;
import com.sap.cds.impl.parser.AbstractCqnExpressionParser;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

public class SearchParser extends AbstractCqnExpressionParser {

	@Override
	public CqnPredicate predicate() {
		return new SearchTermPredicate(getStringValue());
	}

	private String getStringValue() {
		// The lookahead token must be a literal holding a string; the cast is reached only after
		// isLiteral() succeeds.
		if (isLiteral() && ((CqnLiteral<?>) aheadToken).isString()) {
			return getLiteral().asString().value();
		}
		// A token that does not match is reported as unexpected, while an exhausted stream gets an
		// explicit end-of-stream error.
		throw hasNext() ? unexpected() : new CqnSyntaxException("Unexpected end of token stream.");
	}

	public static CqnPredicate parseSearchExpression(JsonNode expr) {
		// Null input yields null rather than an exception.
		if (expr == null) {
			return null;
		}
		if (expr.isArray()) {
			List<CqnToken> tokens = ExpressionParser.parseTokens((ArrayNode) expr);
			return new SearchParser().parsePredicate(tokens);
		} else {
			return ExpressionBuilder.create(TokenParser.parse(expr)).predicate();
		}
	}

}
