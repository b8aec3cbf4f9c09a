/*
 * Builds AND predicates and simplifies them with boolean literals: null counts as TRUE, FALSE
 * absorbs the other operand, and TRUE is dropped. Only two non-literal, distinct operands produce
 * a new Conjunction. The collectors reduce from TRUE, so an empty stream yields TRUE, and the
 * Optional form maps a TRUE result to empty. Token output parenthesizes nested disjunctions.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.Optional;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Conjunction extends Connective {
	
	private Conjunction(CqnPredicate[] ps) {
		super(CqnConnectivePredicate.Operator.AND, ps);
	}
	
	@SuppressWarnings("squid:UndocumentedApi")
	public static CqnPredicate and(CqnPredicate p1, CqnPredicate p2) {
		
		p1 = p1 == null ? CqnBoolLiteral.TRUE : p1;
		p2 = p2 == null ? CqnBoolLiteral.TRUE : p2;
		
		// The same reference on both sides is returned unchanged, e.g. and(p, p) gives p and
		// and(null, null) gives TRUE.
		if(p1 == p2) {
			return p1;
		}
		if(p1 == CqnBoolLiteral.FALSE || p2 == CqnBoolLiteral.FALSE) {
			return CqnBoolLiteral.FALSE;
		}
		if(p1 == CqnBoolLiteral.TRUE) {
			return p2;
		}
		if(p2 == CqnBoolLiteral.TRUE) {
			return p1;
		}
		return new Conjunction( predicatesOf(CqnConnectivePredicate.Operator.AND, p1, p2));
	}

	public static Predicate and(Predicate p1, Predicate p2) {
		return (Predicate) and((CqnPredicate)p1, (CqnPredicate)p2);
	}

	public static Collector<CqnPredicate, ?, CqnPredicate> and() {
		return Collectors.reducing(CqnBoolLiteral.TRUE, Conjunction::and);
	}

	public static Collector<Predicate, ?, Predicate> _and() {
		return Collectors.reducing(CqnBoolLiteral.TRUE, Conjunction::and);
	}
	
	public static Optional<CqnPredicate> and(Optional<CqnPredicate> p1, Optional<CqnPredicate> p2) {
		CqnPredicate p = and(p1.orElse(CqnBoolLiteral.TRUE), p2.orElse(CqnBoolLiteral.TRUE));
		// For example, two empty optionals combine to TRUE and therefore come back empty.
		return p == CqnBoolLiteral.TRUE ? Optional.empty() : Optional.of(p);
	}
	
	@Override
	public Predicate not() {
		// Folds negatedPredicates() into one predicate with Disjunction's collector, turning the
		// AND into an OR as De Morgan's law requires.
		return negatedPredicates().collect(Disjunction._or());
	}

	@Override
	protected CqnToken identityToken() {
		return CqnBoolLiteral.TRUE;
	}
	
	@Override
	protected Stream<CqnToken> operatorTokens(CqnPredicate pred) {
		CqnTokenListBuilder tokenListBuilder = new CqnTokenListBuilder();
		// AND binds tighter than OR, so a Disjunction operand is parenthesized to keep a AND (b OR
		// c) from reading as (a AND b) OR c.
		if(pred instanceof Disjunction) {
			return tokenListBuilder
					.add(CqnPlainImpl.AND)
					.add(CqnPlainImpl.LPAREN)
					.add(pred)
					.add(CqnPlainImpl.RPAREN)
					.stream();
		}
		else {
			return tokenListBuilder
					.add(CqnPlainImpl.AND)
					.add(pred)
					.stream();
		}
	}
}
