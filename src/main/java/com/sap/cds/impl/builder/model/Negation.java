package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Always wraps the predicate: the predicate's own not() is not called here, since
	 * AbstractPredicate.not() calls this.
	 */
	public static <P extends CqnPredicate> Predicate not(P predicate) {
		return new Negation(predicate);
	}

	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	/**
	 * Negating a negation gives the negated predicate.
	 */
	@Override
	public Predicate not() {
		return (Predicate) predicate;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// AND and OR bind looser than NOT, so a connective is put in parentheses.
		CqnTokenListBuilder tokens = new CqnTokenListBuilder().add(CqnPlainImpl.plain("NOT"));
		if (predicate instanceof Connective) {
			return tokens.add(CqnPlainImpl.LPAREN).add(predicate).add(CqnPlainImpl.RPAREN).stream();
		}
		return tokens.add(predicate).stream();
	}
}
