/*
 * Parses CQN tokens into arithmetic and string value expressions, and supplies the leaf predicate
 * rule for the inherited boolean grammar. Values nest as + and - over * and / over || over unary
 * sign over primaries: a nested expression, a parenthesised value, CASE, or a single value token;
 * each binary level is left-associative. predicate() reads a left value, then dispatches on the
 * following operator keyword, and hands operators it does not handle to ExpressionBuilder. Nested
 * expression tokens are parsed by fresh instances, so each instance keeps its own lookahead state.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.ArithmeticNegation;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.StringExpr;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Then;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.util.CaseBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExprParser extends AbstractCqnExpressionParser {

	/**
	 * Parses a stream of expression tokens into an {@link CqnValue value}.
	 * 
	 * @param tokens expression tokens
	 * @return CQN value
	 */
	public CqnValue parseValue(Stream<CqnToken> tokens) {
		return parseValue(tokens.collect(Collectors.toList()));
	}

	/**
	 * Parses the tokens of an {@link CqnExpression expression} into an
	 * {@link CqnValue value}.
	 * 
	 * @param xpr expression
	 * @return CQN value
	 */
	public CqnValue parseValue(CqnExpression xpr) {
		return parseValue(xpr.tokens().toList());
	}

	/**
	 * Parses a list of expression tokens into an {@link CqnValue value}.
	 * 
	 * @param tokens expression tokens
	 * @return CQN value
	 */
	public CqnValue parseValue(List<CqnToken> tokens) {
		// Empty input yields null.
		if (tokens.isEmpty()) {
			return null;
		}

		// The tokens are copied into a new LinkedList because parsing pops from it.
		this.tokens = new LinkedList<>(tokens);
		this.aheadToken = this.tokens.getFirst();
		pos = 0;

		CqnValue value = value();

		// Any token left after a complete value is a syntax error.
		if (aheadToken != null) {
			throw unexpected();
		}

		return value;
	}

	private CqnValue value() {
		return valueExpression();
	}

	private CqnValue valueExpression() {
		CqnValue expr = valueTerm();
		// Left-associative: "a - b + c" becomes plus(minus(a, b), c).
		while (peek("+", "-")) {
			if (is("+")) {
				expr = ArithmeticExpr.plus(expr, valueTerm());
			} else if (is("-")) {
				expr = ArithmeticExpr.minus(expr, valueTerm());
			}
		}

		return expr;
	}

	private CqnValue valueTerm() {
		CqnValue term = concatenationExpression();
		// "a / b * c" becomes times(dividedBy(a, b), c).
		while (peek("*", "/")) {
			if (is("*")) {
				term = ArithmeticExpr.times(term, concatenationExpression());
			} else if (is("/")) {
				term = ArithmeticExpr.dividedBy(term, concatenationExpression());
			}
		}

		return term;
	}

	private CqnValue concatenationExpression() {
		CqnValue expr = valueFactor();
		// Concatenation sits below * and /, so "a * b || c" becomes times(a, concat(b, c)).
		while (peek("||")) {
			if (is("||")) {
				expr = StringExpr.concat(expr, valueFactor());
			}
		}
		return expr;
	}

	private CqnValue valueFactor() {
		// At most one leading "+" is consumed and ignored; a "-" may follow it.
		if (is("+")) {
			// no op
		}

		// Negation recurses, so "- - x" becomes negate(negate(x)).
		if (is("-")) {
			CqnValue val = valueFactor();
			return ArithmeticNegation.negate(val);
		}

		return valuePrimary();
	}

	private CqnValue valuePrimary() {
		if (isXpr()) {
			return new ExprParser().parseValue(getXpr().xpr());
		}

		if (is("(")) {
			CqnValue expr = valueExpression();
			expect(")");
			return expr;
		}

		if (is("case")) {
			return caseExpression();
		}

		// Any other value token is taken as-is; a non-value token makes get throw.
		return getValue();
	}

	private CqnValue caseExpression() {
		// The conditions use the inherited searchCondition, so they may contain and, or and not;
		// without an else branch the result defaults to CQL.NULL, and "end" is mandatory.
		Then cb = CaseBuilder.create();
		while (is("when")) {
			CqnPredicate pred = searchCondition();
			expect("then");
			CqnValue val = valueExpression();
			cb = cb.when(pred).then(val);
		}

		CqnValue elseVal = CQL.NULL;
		if (is("else")) {
			elseVal = valueExpression();
		}

		expect("end");

		return cb.orElse(elseVal);
	}

	@Override
	protected CqnPredicate predicate() {
		if (isPredicate()) {
			return getPredicate();
		}

		if (is("exists")) {
			return exists();
		}

		CqnValue value = value();

		// A bare value followed by nothing or by and, or or ")" is treated as a boolean field, so
		// "active" becomes active = true.
		if (endOfPredicate()) {
			// this is a boolean value, e.g. a field of boolean type
			return ComparisonPredicate.eq(value, CQL.TRUE);
		}

		// Throws if the token after the left value is not a plain operator.
		CqnPlain plain = getPlain();

		// Lowercasing with Locale.US lets "IS" or "Between" match regardless of the default
		// locale.
		switch (plain.plain().toLowerCase(Locale.US)) {
		case "=":
			return comparison(value, Operator.EQ);
		case ">":
			return comparison(value, Operator.GT);
		case "<":
			return comparison(value, Operator.LT);
		case ">=":
			return comparison(value, Operator.GE);
		case "<=":
			return comparison(value, Operator.LE);
		case "<>":
			return comparison(value, Operator.NE);
		// Both spellings go to isNullOrValue, which builds an IS comparison.
		case "is", "==":
			return isNullOrValue(value, Operator.IS);
		// "!=" maps to IS_NOT, not NE.
		case "!=", "is not":
			return comparison(value, Operator.IS_NOT);
		case "in":
			return in(value);
		case "between":
			return between(value);
		// "not" followed by anything other than "between" falls through to the generic fallback
		// below.
		case "not":
			if (is("between")) {
				return between(value).not();
			}
		}

		// parse remaining tokens as expression into a predicate
		List<CqnToken> tokens = new ArrayList<>();
		// The fallback rebuilds the sequence as left value, operator, then every remaining token
		// up to the predicate's end; for example "name like 'A%'" is passed as [name, like, 'A%'].
		tokens.add(value);
		tokens.add(plain);

		while (!endOfPredicate()) {
			// collect tokens up to the end of the predicate
			tokens.add(aheadToken);
			nextToken();
		}

		return ExpressionBuilder.create(tokens).predicate();
	}

	private boolean endOfPredicate() {
		// The set of tokens that ends a predicate; the "and" inside BETWEEN is consumed by between
		// before this check sees it.
		return !hasNext() || peek("and") || peek("or") || peek(")");
	}

	private CqnPredicate exists() {
		// For a reference, the segments before the last are kept, the last is rebuilt from
		// ref.lastSegment(), and the target segment's filter, if present, becomes the match
		// condition.
		if (isRef()) {
			CqnReference ref = get(CqnReference.class);

			int n = ref.size();
			List<CqnReference.Segment> segments = new ArrayList<>(ref.segments().subList(0, n - 1));
			segments.add(RefSegmentImpl.refSegment(ref.lastSegment()));

			CqnStructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments, null);
			CqnPredicate predicate = ref.targetSegment().filter().orElse(null);
			return MatchPredicate.any(typeRef, predicate);
		}

		// Otherwise the next token must be a select, or get throws.
		return new ExistsSubquery(getSelect());
	}

	private CqnSelect getSelect() {
		return get(CqnSelect.class);
	}

	private CqnPredicate isNullOrValue(CqnValue value, Operator is) {
		boolean negate = false;
		// "x is not null" becomes not(x IS null); a plain token on the right must be "null", and
		// anything else is read as a single value.
		if (is("not")) {
			negate = true;
		}

		CqnValue rhs;
		if (isPlain()) {
			expect("null");
			rhs = CqnNull.getInstance();
		} else {
			rhs = getValue();
		}

		Predicate pred = ComparisonPredicate.pred(value, Operator.IS, rhs);

		if (negate) {
			pred = pred.not();
		}

		return pred;
	}

	private Predicate between(CqnValue value) {
		// Bounds are single value tokens, not expressions, and the "and" between them is consumed
		// here.
		CqnValue low = getValue();
		expect("and");
		CqnValue high = getValue();
		return CQL.between(value, low, high);
	}

	private CqnPredicate in(CqnValue value) {
		// Alternatives are tried in order: subquery, list value, reference, nested expression with
		// one token, then a parenthesised comma-separated list such as "( 1 , 2 )", giving
		// in(value, [1, 2]).
		if (isSelect()) {
			return InSubquery.in(value, getSelect());
		}

		if (isList()) {
			CqnListValue list = getList();
			return InPredicate.in(value, list.values());
		}

		if (isRef()) {
			return InPredicate.in(value, getValue());
		}

		if (isXpr() && aheadToken.tokens().count() == 1) {
			return InPredicate.in(value, Stream.of(value()));
		}

		expect("(");
		List<CqnValue> vs = new ArrayList<>();
		vs.add(getValue());
		while (is(",")) {
			vs.add(getValue());
		}

		// A missing ")" gets its own message instead of the generic unexpected-token error.
		if (!is(")")) {
			throw new CqnSyntaxException("Missing closing parenthesis");
		}

		return InPredicate.in(value, vs.stream());
	}

	private CqnPredicate comparison(CqnValue lhs, Operator op) {
		// The right side is a full value expression, so "a = b + 1" compares a with plus(b, 1).
		return ComparisonPredicate.pred(lhs, op, value());
	}
}
