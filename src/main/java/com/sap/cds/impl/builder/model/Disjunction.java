/*
 * Joins two predicates with OR, simplifying as the class comment describes before building a
 * Disjunction node. The reduction collectors fold a stream of predicates pairwise through or,
 * starting from FALSE. Negation turns the node into an AND of negated operands via Conjunction.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Disjunction ensures the following equivalency rules.
 *
 * p OR p --> p
 * p OR FALSE --> p
 * p OR TRUE --> TRUE
 */
public class Disjunction extends Connective {

	private Disjunction(CqnPredicate[] ps) {
		super(CqnConnectivePredicate.Operator.OR, ps);
	}

	public static CqnPredicate or(CqnPredicate p1, CqnPredicate p2) {
		// A null operand counts as TRUE, so or(null, p) returns TRUE rather than p.
		p1 = p1 == null ? CqnBoolLiteral.TRUE : p1;
		p2 = p2 == null ? CqnBoolLiteral.TRUE : p2;
		// Only the same instance collapses; two equal but distinct predicates still produce a
		// Disjunction.
		if (p1 == p2) {
			return p1;
		}
		if (p1 == CqnBoolLiteral.TRUE || p2 == CqnBoolLiteral.TRUE) {
			return CqnBoolLiteral.TRUE;
		}
		if (p1 == CqnBoolLiteral.FALSE) {
			return p2;
		}
		if (p2 == CqnBoolLiteral.FALSE) {
			return p1;
		}
		return new Disjunction(predicatesOf(CqnConnectivePredicate.Operator.OR, p1, p2));
	}

	public static Predicate or(Predicate p1, Predicate p2) {
		return (Predicate) or((CqnPredicate) p1, (CqnPredicate) p2);
	}

	public static Collector<CqnPredicate,?,CqnPredicate> or() {
		// FALSE is the seed because p OR FALSE is p: an empty stream gives FALSE, and a single
		// predicate p gives or(FALSE, p), which is p.
		return Collectors.reducing(CqnBoolLiteral.FALSE, Disjunction::or);
	}

	public static Collector<Predicate,?,Predicate> _or() {
		return Collectors.reducing(CqnBoolLiteral.FALSE, Disjunction::or);
	}

	/**
	 * De Morgan's rule: NOT (a OR b) becomes (NOT a) AND (NOT b), with the AND built by
	 * Conjunction._and.
	 */
	@Override
	public Predicate not() {
		return negatedPredicates().collect(Conjunction._and());
	}

	/**
	 * FALSE is the neutral operand of OR, matching the seed used by the collectors.
	 */
	@Override
	protected CqnToken identityToken() {
		return CqnBoolLiteral.FALSE;
	}

	/**
	 * Puts an OR token before the operand's own tokens.
	 */
	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		return Stream.concat(Stream.of(CqnPlainImpl.OR), pred.tokens());
	}
}
