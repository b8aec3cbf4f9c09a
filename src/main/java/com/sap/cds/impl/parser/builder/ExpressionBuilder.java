/*
 * Collects CQN tokens in order through fluent calls and wraps the list as either a value
 * expression or a predicate. Both wrappers use the same static helpers. Each token is first
 * unfolded into its own token stream. The result is emitted bare when there is one token and in
 * parentheses when there are several, while JSON output uses a single token's own JSON or an "xpr"
 * object. The builder's list is passed to the wrapper without copying, so tokens added after
 * xpr(), value() or predicate() also appear in that expression.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.builder.model.AbstractPredicate;
import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.CqnTokenListBuilder;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExpressionBuilder {

	/**
	 * Ordered tokens; this same list instance becomes the content of every expression built from
	 * this builder.
	 */
	private final List<CqnToken> tokens = new ArrayList<>();

	private ExpressionBuilder() {
	}

	public static ExpressionBuilder create(Iterable<CqnToken> tokens) {
		ExpressionBuilder builder = new ExpressionBuilder();
		for (CqnToken token : tokens) {
			builder.add(token);
		}
		return builder;
	}

	public static ExpressionBuilder create(CqnToken... tokens) {
		return create(Arrays.asList(tokens));
	}

	public ExpressionBuilder ref(String path) {
		return add(ElementRefImpl.parse(path));
	}

	public ExpressionBuilder ref(CqnElementRef ref) {
		return add(ref);
	}

	public <T> ExpressionBuilder val(T value) {
		return add(LiteralImpl.val(value));
	}

	public <T> ExpressionBuilder constant(T value) {
		return add(LiteralImpl.val(value, true));
	}

	public ExpressionBuilder plain(String plain) {
		return add(CqnPlainImpl.plain(plain));
	}

	public ExpressionBuilder plain(Object object) {
		// A null object becomes the CQN null token instead of plain text taken from toString.
		if (object == null) {
			return add(CqnNull.NULL);
		}
		return plain(object.toString());
	}

	public ExpressionBuilder param(String param) {
		return add(CqnParam.param(param));
	}

	public ExpressionBuilder add(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public CqnExpression xpr() {
		return new ValueExpression<>(tokens);
	}

	public <T> Value<T> value() {
		return new ValueExpression<>(tokens);
	}

	private static class ValueExpression<T> extends AbstractValue<T> implements CqnExpression, Xpr {

		private final List<CqnToken> xpr;

		public ValueExpression(List<CqnToken> xpr) {
			super(null);
			this.xpr = xpr;
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokenize(xpr);
		}

		@Override
		public List<CqnToken> xpr() {
			return xpr;
		}

		@Override
		public String toJson() {
			return serialize(xpr);
		}

		@Override
		public Jsonizer json() {
			throw new IllegalStateException();
		}

		@Override
		public void accept(CqnVisitor visitor) {
			xpr.forEach(t -> t.accept(visitor));
			visitor.visit((CqnExpression) this);
		}

	}

	public Predicate predicate() {
		return new PredicateExpression(tokens);
	}

	private static class PredicateExpression extends AbstractPredicate implements Xpr {

		private final List<CqnToken> xpr;

		public PredicateExpression(List<CqnToken> xpr) {
			this.xpr = xpr;
		}

		@Override
		public List<CqnToken> xpr() {
			return xpr;
		}

		@Override
		public String toJson() {
			return serialize(xpr);
		}

		@Override
		public Stream<CqnToken> tokens() {
			return tokenize(xpr);
		}

		@Override
		public void accept(CqnVisitor visitor) {
			xpr().forEach(t -> t.accept(visitor));
			visitor.visit(this);
		}

	}

	/**
	 * Replaces each token by the stream from its own tokens() method, so a nested expression
	 * contributes its already parenthesized tokens.
	 */
	private static List<CqnToken> unfold(List<CqnToken> tokens) {
		return tokens.stream().flatMap(CqnToken::tokens).collect(Collectors.toList());
	}

	/**
	 * With exactly one unfolded token the expression serializes as that token alone; otherwise,
	 * including zero tokens, it becomes an object with an "xpr" array.
	 */
	private static String serialize(List<CqnToken> xpr) {
		List<CqnToken> unfolded = unfold(xpr);
		if (unfolded.size() == 1) {
			return unfolded.get(0).toJson();
		}

		return Jsonizer.object("xpr", unfolded).toJson();
	}

	/**
	 * For example, ref a, plain +, val 1 yields (, a, +, 1, ), while a single ref a yields just a,
	 * so one-token expressions get no extra parentheses.
	 */
	private static Stream<CqnToken> tokenize(List<CqnToken> xpr) {
		List<CqnToken> unfolded = unfold(xpr);
		switch (unfolded.size()) {
		case 0:
			return Stream.empty();
		case 1:
			return Stream.of(unfolded.get(0));
		default:
			return new CqnTokenListBuilder().add(CqnPlainImpl.LPAREN).addAll(unfolded.stream())
					.add(CqnPlainImpl.RPAREN).stream();
		}
	}
}
