/*
 * Collects CQN tokens in insertion order in a mutable list, and expands expressions and values
 * into their own token streams. Every add returns the builder for chaining.
 * surroundWithParentheses wraps only the tokens present when it runs, so tokens added afterwards
 * land outside the closing parenthesis.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class CqnTokenListBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	public Stream<CqnToken> stream() {
		return tokens.stream();
	}

	public CqnTokenListBuilder add(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public CqnTokenListBuilder add(String plain) {
		// A raw string becomes a plain token, with no parsing or escaping.
		this.add(CqnPlainImpl.plain(plain));
		return this;
	}

	public CqnTokenListBuilder addAll(Stream<? extends CqnToken> stream) {
		stream.forEach(this::add);
		return this;
	}

	public CqnTokenListBuilder add(CqnExpression e) {
		addAll(e.tokens());
		return this;
	}

	public CqnTokenListBuilder add(CqnValue v) {
		addAll(v.tokens());
		return this;
	}

	public void surroundWithParentheses() {
		// Inserting at index 0 shifts every existing token one place right.
		tokens.add(0, CqnPlainImpl.LPAREN);
		tokens.add(CqnPlainImpl.RPAREN);
	}

	public int size() {
		return tokens.size();
	}
}
