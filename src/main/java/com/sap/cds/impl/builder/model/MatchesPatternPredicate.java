package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.List;

/**
 * Tests a string against a regular expression: matchesPattern(value, pattern[, options]). The
 * options are flags: "i" for case-insensitive, "m" for multiline matching.
 */
public class MatchesPatternPredicate extends BooleanFunctionCall {

	private static final String MATCHES_PATTERN = "matchesPattern";

	private MatchesPatternPredicate(List<? extends CqnValue> args) {
		super(MATCHES_PATTERN, args);
	}

	public static MatchesPatternPredicate create(List<? extends CqnValue> args) {
		return new MatchesPatternPredicate(args);
	}

	public static MatchesPatternPredicate create(CqnValue value, CqnValue pattern, boolean caseInsensitive,
			boolean multiline) {
		String options = (caseInsensitive ? "i" : "") + (multiline ? "m" : "");
		if (options.isEmpty()) {
			return create(List.of(value, pattern));
		}
		return create(List.of(value, pattern, CQL.val(options)));
	}
}
