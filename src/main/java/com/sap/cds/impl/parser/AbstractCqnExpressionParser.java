/*
 * Recursive-descent parser that turns a flat sequence of CQN tokens into a predicate tree, where
 * OR binds loosest, then AND, then NOT. parsePredicate copies the tokens into a mutable list and
 * sets a one-token lookahead. The grammar methods then consume tokens through is, expect and the
 * get helpers, all of which advance via nextToken. Subclasses supply the leaf rule predicate(),
 * and matchPredicate lets booleanTest try that rule speculatively, restoring tokens, lookahead and
 * position if it throws. An instance holds the state of one parse, so a parse must finish before
 * another starts on the same instance.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.Xpr;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Base class for CQN token expression parsers.
 */
public abstract class AbstractCqnExpressionParser {

	/**
	 * Unconsumed tokens; while non-empty, its head is the same object as aheadToken.
	 */
	protected LinkedList<CqnToken> tokens;
	/**
	 * Current lookahead token, or null once every token is consumed; the top-level parse relies on
	 * that null to detect fully consumed input.
	 */
	protected CqnToken aheadToken;
	/**
	 * Zero-based index of aheadToken in the input, used only in error messages.
	 */
	protected int pos;

	/**
	 * Parses a list of expression tokens into an {@link CqnPredicate expression}.
	 * 
	 * @param tokens expression tokens
	 * @return CQN expression
	 */
	public CqnPredicate parsePredicate(List<CqnToken> tokens) {
		return parsePredicate(tokens.stream());
	}

	/**
	 * Parses the tokens of an {@link CqnExpression expression} into an
	 * {@link CqnPredicate expression}.
	 * 
	 * @param xpr expression
	 * @return CQN expression
	 */
	public CqnPredicate parsePredicate(CqnExpression xpr) {
		return parsePredicate(xpr.tokens());
	}

	/**
	 * Parses a stream of expression tokens into an {@link CqnPredicate expression}.
	 * 
	 * @param tokens expression tokens
	 * @return CQN expression
	 */
	public CqnPredicate parsePredicate(Stream<CqnToken> tokens) {
		// The stream is drained into a LinkedList because nextToken pops tokens from its front.
		this.tokens = unfold(tokens);

		// Empty input yields null rather than a predicate.
		if (this.tokens.isEmpty()) {
			return null;
		}

		aheadToken = this.tokens.getFirst();
		pos = 0;

		CqnPredicate expression = searchCondition();

		// Leftover input is rejected, e.g. for "a = 1 )" the grammar stops before ")" and this
		// throws.
		if (aheadToken != null) {
			throw unexpected();
		}

		return expression;
	}

	/**
	 * OR level, left-associative: "a or b or c" becomes or(or(a, b), c).
	 */
	protected CqnPredicate searchCondition() {
		CqnPredicate term = booleanTerm();
		while (is("or")) {
			term = CQL.or(term, booleanTerm());
		}

		return term;
	}

	/**
	 * Called for each OR operand, so "a or b and c" groups as or(a, and(b, c)).
	 */
	private CqnPredicate booleanTerm() {
		CqnPredicate factor = booleanFactor();
		while (is("and")) {
			factor = CQL.and(factor, booleanFactor());
		}
		return factor;
	}

	private CqnPredicate booleanFactor() {
		// Recursion lets NOT repeat, so "not not a" becomes not(not(a)).
		if (is("not")) {
			CqnPredicate factor = booleanFactor();
			return CQL.not(factor);
		}
		return booleanTest();
	}

	private CqnPredicate booleanTest() {
		// A "(" may start a value such as "(a + b) > 3" rather than a grouped condition, so the
		// subclass predicate rule is tried first and grouping is used only if it fails.
		if (peek("(")) {
			return matchPredicate().orElseGet(() -> {
				expect("(");
				CqnPredicate expr = searchCondition();
				expect(")");

				return expr;
			});
		}

		// ambiguous arithmetic expression vs. predicate: start with optimistic assumption and fall back as required
		if (isXpr()) {
			// The fallback parses the nested tokens with a fresh parser, so this instance's
			// lookahead state is left unchanged.
			return matchPredicate().orElseGet(() -> new ExprParser().parsePredicate(getXpr().xpr()));
		}

		return predicate();
	}

	protected abstract CqnPredicate predicate();

	/**
	 * pos advances only when another token exists, so at the end it keeps the index of the last
	 * token.
	 */
	protected void nextToken() {
		tokens.pop();
		if (tokens.isEmpty()) {
			aheadToken = null;
		} else {
			aheadToken = tokens.getFirst();
			pos++;
		}
	}

	protected boolean hasNext() {
		return aheadToken != null;
	}

	/**
	 * Function tokens that TokenParser.standardFunc recognises are replaced by its boolean
	 * function form; any other predicate token is returned unchanged.
	 */
	protected CqnPredicate getPredicate() {
		CqnPredicate predicate = get(CqnPredicate.class);
		if (predicate instanceof CqnFunc f) {
			Optional<BooleanFunction> standardFunc = TokenParser.standardFunc(f);
			if (standardFunc.isPresent()) {
				return standardFunc.get();
			}
		}

		return predicate;
	}

	protected CqnPlain getPlain() {
		return get(CqnPlain.class);
	}

	protected CqnLiteral<?> getLiteral() {
		return get(CqnLiteral.class);
	}

	protected Xpr getXpr() {
		return get(Xpr.class);
	}

	protected CqnValue getValue() {
		return get(CqnValue.class);
	}

	protected CqnListValue getList() {
		return get(CqnListValue.class);
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(Class<T> clazz) {
		if (null == aheadToken) {
			throw new CqnSyntaxException("Unexpected end of token stream.");
		}

		if (clazz.isAssignableFrom(aheadToken.getClass())) {
			T value = (T) aheadToken;
			nextToken();
			return value;
		}

		throw unexpected();
	}

	protected boolean is(String value) {
		if (peek(value)) {
			nextToken();
			return true;
		}

		return false;
	}

	/**
	 * Never consumes; compares case-insensitively against each value and returns false for
	 * non-plain tokens and at the end of input.
	 */
	protected boolean peek(String... values) {
		if (!isPlain()) {
			return false;
		}

		String plain = ((CqnPlain) aheadToken).plain();
		return Arrays.stream(values).anyMatch(plain::equalsIgnoreCase);
	}

	protected boolean isPredicate() {
		return aheadToken instanceof CqnPredicate;
	}

	protected boolean isPlain() {
		return aheadToken instanceof CqnPlain;
	}

	protected boolean isLiteral() {
		return aheadToken instanceof CqnLiteral;
	}

	protected boolean isRef() {
		return aheadToken instanceof CqnReference;
	}

	protected boolean isXpr() {
		return aheadToken instanceof Xpr;
	}

	protected boolean isList() {
		return aheadToken instanceof CqnListValue;
	}

	protected boolean isSelect() {
		return aheadToken instanceof CqnSelect;
	}

	protected CqnSyntaxException unexpected() {
		// Reads aheadToken, so callers in this class and its subclass invoke it only while a
		// lookahead exists.
		String msg = MessageFormat.format("Unexpected token at position {0}: {1}", pos, aheadToken.toJson());
		return new CqnSyntaxException(msg);
	}

	protected void expect(String expected) {
		if (!is(expected)) {
			throw expecting(CqnPlainImpl.plain(expected));
		}
	}

	private CqnSyntaxException expecting(CqnPlainImpl plain) {
		String msg;
		// The message differs depending on whether input ran out or a different token was found.
		if (aheadToken != null) {
			msg = MessageFormat.format("Unexpected token {0} at position {1}. Expecting {2}.", aheadToken.toJson(), pos,
					plain.toJson());
		} else {
			msg = MessageFormat.format("Expecting token {0} at position {1}.", plain.toJson(), pos);
		}

		return new CqnSyntaxException(msg);
	}

	private static LinkedList<CqnToken> unfold(Stream<CqnToken> tokens) {
		LinkedList<CqnToken> list = new LinkedList<>();
		tokens.forEach(list::add);
		return list;
	}

	private Optional<CqnPredicate> matchPredicate() {
		// predicate() pops from the shared list, so the whole list is copied up front to allow a
		// rollback.
		LinkedList<CqnToken> oldTokens = new LinkedList<>(tokens);
		CqnToken oldAhead = aheadToken;
		int oldPos = pos;

		try {
			return Optional.of(predicate());
		} catch (Exception ex) {
			// restore the parser state
			tokens = oldTokens;
			aheadToken = oldAhead;
			pos = oldPos;
			return Optional.empty();
		}
	}
}
