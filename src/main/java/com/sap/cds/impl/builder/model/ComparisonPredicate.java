/*
 * Binary comparison predicate. Every factory routes through pred(), which folds a comparison of
 * two literals of the same Comparable class into a boolean literal and otherwise builds a node.
 * not() swaps the operator through REVERSE and goes back through pred(), so negated literal
 * comparisons fold too. The tokens are left operand, operator symbol, right operand.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.EnumMap;
import java.util.stream.Stream;

public class ComparisonPredicate extends AbstractPredicate implements CqnComparisonPredicate {

	/**
	 * Maps each operator to its logical complement, e.g. GT to LE, since NOT (a > b) is a <= b.
	 * Only the eight listed operators are present, and get returns null for any other.
	 */
	private static EnumMap<Operator, Operator> REVERSE = new EnumMap<>(Operator.class);
	static {
		REVERSE.put(Operator.EQ, Operator.NE);
		REVERSE.put(Operator.NE, Operator.EQ);
		REVERSE.put(Operator.GT, Operator.LE);
		REVERSE.put(Operator.LE, Operator.GT);
		REVERSE.put(Operator.LT, Operator.GE);
		REVERSE.put(Operator.GE, Operator.LT);
		REVERSE.put(Operator.IS, Operator.IS_NOT);
		REVERSE.put(Operator.IS_NOT, Operator.IS);
	}

	private final CqnValue lhs;
	private final Operator op;
	private final CqnValue rhs;

	private ComparisonPredicate(CqnValue lhs, Operator op, CqnValue rhs) {
		this.lhs = lhs;
		this.op = op;
		this.rhs = rhs;
	}

	/**
	 * Creates a new comparison predicate instance if no evaluation is possible else its constant value.
	 *
	 * @param lhs The left-hand side expression - the first variable in binary comparison
	 * @param rhs The right-hand side expression - the second variable in binary comparison
	 * @return If possible the evaluated predicate else a new {@link Predicate} instance
	 */
	public static Predicate eq(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.EQ, rhs);
	}

	public static Predicate ne(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.NE, rhs);
	}

	public static Predicate is(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.IS, rhs);
	}

	public static Predicate isNot(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.IS_NOT, rhs);
	}

	public static Predicate gt(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.GT, rhs);
	}

	public static Predicate lt(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.LT, rhs);
	}

	public static Predicate ge(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.GE, rhs);
	}

	public static Predicate le(CqnValue lhs, CqnValue rhs) {
		return pred(lhs, Operator.LE, rhs);
	}

	public static Predicate pred(CqnValue lhs, Operator op, CqnValue rhs) {
		// Both sides must be literals whose values are Comparable and of exactly the same class.
		// An Integer 1 and a Long 1 are not folded, because their classes differ.
		if (isComparableLiteral(lhs) && isComparableLiteral(rhs) && ofSameType(lhs, rhs)) {
			return evaluateComparablePredicate(lhs.asLiteral(), op, rhs.asLiteral());
		} else {
			return new ComparisonPredicate(lhs, op, rhs);
		}
	}

	@Override
	public CqnValue left() {
		return lhs;
	}

	@Override
	public CqnValue right() {
		return rhs;
	}

	@Override
	public Operator operator() {
		return op;
	}

	@Override
	public Predicate not() {
		// For example, not() of price > 10 yields price <= 10 instead of wrapping the comparison
		// in a negation.
		return pred(lhs, REVERSE.get(op), rhs);
	}

	@Override
	public Stream<CqnToken> tokens() {
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		tokens.add(lhs);
		tokens.add(op.symbol);
		tokens.add(rhs);
		return tokens.stream();
	}

	private static boolean ofSameType(CqnValue v1, CqnValue v2) {
		// Calls getClass on the literal values, so it relies on the isComparableLiteral checks
		// running first in pred's short-circuit &&. The instanceof test there already excludes
		// null values.
		return v1.asLiteral().value().getClass().equals(v2.asLiteral().value().getClass());
	}

	private static boolean isComparableLiteral(CqnValue val) {
		if (val.isLiteral()) {
			return val.asLiteral().value() instanceof Comparable;
		}
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Predicate evaluateComparablePredicate(CqnLiteral<?> lhs, Operator op, CqnLiteral<?> rhs) {
		Comparable lv = (Comparable<Object>) lhs.value();
		Object rv = rhs.value();

		switch (op) {
		case EQ:
		case IS:
			// EQ and IS fold the same way, as do NE and IS_NOT, because both values are non-null
			// here. For example, 3 GT 5 gives compareTo < 0, which yields FALSE.
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) == 0);
		case GT:
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) > 0);
		case LT:
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) < 0);
		case GE:
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) >= 0);
		case LE:
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) <= 0);
		case NE:
		case IS_NOT:
			return CqnBoolLiteral.valueOf(lv.compareTo(rv) != 0);
		default:
			// An operator without a case stays an unevaluated node over the two literals.
			return new ComparisonPredicate(lhs, op, rhs);
		}
	}
}
