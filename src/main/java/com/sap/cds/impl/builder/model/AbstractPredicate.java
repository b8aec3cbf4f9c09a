/*
 * Base for predicates. and/or put this predicate, the given one and any extras, in that order,
 * into one stream, and the Conjunction or Disjunction collector combines them. not delegates to
 * Negation. The JSON form is the token stream serialized as a list, and the reported CDS type is
 * always the boolean base type.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsBaseType;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractPredicate implements Predicate, SelectableValueDefaults {

	private static final String CDS_BOOLEAN = CdsBaseType.BOOLEAN.cdsName();

	@Override
	public Predicate and(CqnPredicate other, CqnPredicate... more) {
		return (Predicate) predicates(other, more).collect(Conjunction.and());
	}

	@Override
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		return (Predicate) predicates(other, more).collect(Disjunction.or());
	}

	/**
	 * The stream builder keeps the order this, other, then each of more, so the combined predicate
	 * lists its operands in call order.
	 */
	private Stream<CqnPredicate> predicates(CqnPredicate other, CqnPredicate... more) {
		Stream.Builder<CqnPredicate> builder = Stream.builder();
		builder.add(this);
		builder.add(other);
		for (CqnPredicate pred : more) {
			builder.add(pred);
		}
		return builder.build();
	}

	@Override
	public Predicate not() {
		return Negation.not(this);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(tokens().collect(Collectors.toList()));
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Optional<String> type() {
		return Optional.of(CDS_BOOLEAN);
	}
}
