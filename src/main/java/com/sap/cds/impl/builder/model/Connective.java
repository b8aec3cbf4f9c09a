/*
 * Base for AND/OR predicates that hold a flat array of operands. predicatesOf flattens nesting
 * with the same operator, so (a AND b) AND c stores a, b, c. Subclasses supply operatorTokens for
 * each operand, and tokens() joins them, dropping the first token. create() picks the Conjunction
 * collector for AND and the Disjunction collector for any other operator.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class Connective extends AbstractPredicate implements CqnConnectivePredicate {

	protected final CqnPredicate[] predicates;
	private final Operator operator;

	protected Connective(final Operator operator, CqnPredicate[] ps) {
		this.operator = operator;
		// The constructor copies the caller's array, so later changes to that array do not affect
		// this predicate.
		predicates = new CqnPredicate[ps.length];

		System.arraycopy(ps, 0, predicates, 0, ps.length);
	}

	protected static CqnPredicate[] predicatesOf(Operator operator, CqnPredicate p1, CqnPredicate p2) {
		// flatten nested connectives
		CqnPredicate[] p1s = predicatesOf(operator, p1);
		CqnPredicate[] p2s = predicatesOf(operator, p2);
		CqnPredicate[] arr = new CqnPredicate[p1s.length + p2s.length];
		System.arraycopy(p1s, 0, arr, 0, p1s.length);
		System.arraycopy(p2s, 0, arr, p1s.length, p2s.length);
		return arr;
	}

	private static CqnPredicate[] predicatesOf(Operator operator, CqnPredicate p) {
		if (p instanceof Connective) {
			Connective conn = (Connective) p;
			if (conn.operator == operator) {
				// Returns the nested array itself, not a copy; the two-argument predicatesOf
				// copies it into a fresh array.
				return conn.predicates;
			}
		}
		return new CqnPredicate[] { p };
	}

	@Override
	public List<CqnPredicate> predicates() {
		// Read-only list view backed by the internal array.
		return Collections.unmodifiableList(Arrays.asList(predicates));
	}

	Stream<Predicate> negatedPredicates() {
		return stream().map(p -> ((Predicate) p).not());
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public final Stream<CqnToken> tokens() {
		// Concatenates each operand's operatorTokens and skips one token, so for operands a, b the
		// output is every token except the first one produced for a.
		return stream().flatMap(this::operatorTokens).skip(1);
	}

	private Stream<CqnPredicate> stream() {
		return Arrays.stream(predicates);
	}

	protected abstract CqnToken identityToken();

	protected abstract Stream<CqnToken> operatorTokens(CqnPredicate p);

	@SuppressWarnings("unchecked")
	public static Predicate create(Operator operator, Iterable<? extends CqnPredicate> predicates) {
		Stream<? extends CqnPredicate> stream = StreamSupport.stream(predicates.spliterator(), false);
		Collector<CqnPredicate, ?, CqnPredicate> collector;
		// Any operator other than AND, including null, produces a disjunction.
		if (operator == Operator.AND) {
			collector = Conjunction.and();
		} else {
			collector = Disjunction.or();
		}
		return (Predicate) stream.collect(collector);
	}
}
