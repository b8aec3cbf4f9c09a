/*
 * Boolean literal that also acts as a predicate, with exactly two shared instances; and/or
 * short-circuit on the literal's own value and otherwise return or combine the other operands.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral, Predicate {

	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);
	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);

	private final boolean bool;

	/**
	 * Private, so only TRUE and FALSE exist; valueOf and not() return these shared instances.
	 */
	private CqnBoolLiteral(boolean bool) {
		super(bool, false);
		this.bool = bool;
	}

	public static CqnBoolLiteral valueOf(boolean val) {
		return val ? TRUE : FALSE;
	}

	@Override
	public Predicate not() {
		return bool ? FALSE : TRUE;
	}

	/**
	 * FALSE and anything is FALSE; TRUE and p is just p, and TRUE and p, q becomes the conjunction
	 * of p and q without TRUE.
	 */
	@Override
	public Predicate and(CqnPredicate other, CqnPredicate... more) {
		if (!bool) {
			return FALSE;
		}
		if (more.length == 0) {
			return (Predicate) other;
		}
		return (Predicate) Stream.concat(Stream.of(other), Stream.of(more)).collect(Conjunction.and());
	}

	/**
	 * TRUE or anything is TRUE; FALSE or p is p, and with more operands it becomes the disjunction
	 * of all of them.
	 */
	public Predicate or(CqnPredicate other, CqnPredicate... more) {
		if (bool) {
			return TRUE;
		}
		if (more.length == 0) {
			return (Predicate) other;
		}
		return (Predicate) list(other, more).stream().collect(Disjunction.or());
	}

	@Override
	public Value<Boolean> type(String cdsType) {
		return this;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		CqnBooleanLiteral.super.accept(visitor);
	}

	private static List<CqnPredicate> list(CqnPredicate other, CqnPredicate... more) {
		List<CqnPredicate> predicates = new ArrayList<>(more.length + 1);
		predicates.add(other);
		predicates.addAll(Arrays.asList(more));
		return predicates;
	}

}
