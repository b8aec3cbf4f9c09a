/*
 * Provides default implementations for a query value's fluent API: comparison, IN, BETWEEN,
 * containment, pattern, arithmetic, aggregate, sort and alias builders. Most builders put this
 * value first or on the left. Plain Java arguments are wrapped before they reach the static
 * factories of the predicate and expression classes. Some are wrapped with LiteralImpl.val, and
 * some go through value, which also maps null to CqnNull. Most overloads delegate to a single
 * Value-typed variant. Changing the type of the value itself is refused, while round, floor,
 * ceiling, min and max copy this value's type onto the resulting function call.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.StreamSupport;

public interface ValueDefaults<T> extends StringFunctions<T>, DateTimeFunctions<T> {

	// ------------------------------------------------------------------------
	// Comparison Predicates
	// ------------------------------------------------------------------------

	@Override
	default Predicate eq(T val) {
		// value passes a CqnValue through unchanged, wraps other objects as literals and turns a
		// null argument into CqnNull, so eq(null) compares against the null constant rather than a
		// literal.
		return ComparisonPredicate.eq(this, value(val));
	}

	default Predicate eq(Value<T> val) {
		// The Value overload also goes through value, so a null Value reference becomes CqnNull as
		// well.
		return ComparisonPredicate.eq(this, value(val));
	}

	default Predicate ne(T val) {
		return ComparisonPredicate.ne(this, value(val));
	}

	default Predicate ne(Value<T> val) {
		return ComparisonPredicate.ne(this, value(val));
	}

	default Predicate is(T val) {
		return ComparisonPredicate.is(this, value(val));
	}

	default Predicate is(Value<T> val) {
		return ComparisonPredicate.is(this, value(val));
	}

	default Predicate isNot(T val) {
		// Built by negating the IS predicate with not(), so isNot needs no factory of its own in
		// ComparisonPredicate.
		return is(val).not();
	}

	default Predicate isNot(Value<T> val) {
		return is(val).not();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	default Predicate isNull() {
		// The raw cast lets the untyped CqnNull singleton pass as a Value<T>, so isNull is an IS
		// comparison with the null constant.
		return is((Value) CqnNull.getInstance());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	default Predicate isNotNull() {
		// Same raw cast as isNull, negated through isNot.
		return isNot((Value) CqnNull.getInstance());
	}

	default Predicate gt(T val) {
		return ComparisonPredicate.gt(this, value(val));
	}

	default Predicate gt(Value<T> val) {
		return ComparisonPredicate.gt(this, value(val));
	}

	default Predicate ge(T val) {
		return ComparisonPredicate.ge(this, value(val));
	}

	default Predicate ge(Value<T> val) {
		return ComparisonPredicate.ge(this, value(val));
	}

	default Predicate lt(T val) {
		return ComparisonPredicate.lt(this, value(val));
	}

	default Predicate lt(Value<T> val) {
		return ComparisonPredicate.lt(this, value(val));
	}

	default Predicate le(T val) {
		return ComparisonPredicate.le(this, value(val));
	}

	default Predicate le(Value<T> val) {
		return ComparisonPredicate.le(this, value(val));
	}

	// ------------------------------------------------------------------------
	// IN predicates
	// ------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	default Predicate in(T... vals) {
		// Each element is wrapped directly with LiteralImpl.val, not through value, so a null
		// element is not mapped to CqnNull here. For in(1, 2, 3) the predicate receives three
		// literals.
		return InPredicate.in(this, Arrays.stream(vals).map(t -> LiteralImpl.val(t)));
	}

	@SuppressWarnings("unchecked")
	default Predicate in(Value<T>... vals) {
		// The values are streamed as given, with no wrapping.
		return InPredicate.in(this, Arrays.stream(vals));
	}

	default Predicate in(Collection<? extends T> vals) {
		// Mirrors the varargs form: each element of the collection becomes a literal, in iteration
		// order.
		return InPredicate.in(this, vals.stream().map(t -> LiteralImpl.val(t)));
	}

	default Predicate in(Iterable<Value<? extends T>> vals) {
		// A sequential stream over the Iterable; its elements are already values and are not
		// wrapped.
		return InPredicate.in(this, StreamSupport.stream(vals.spliterator(), false));
	}

	default Predicate in(CqnSelect subquery) {
		// Tests membership in the result of a subquery instead of a list.
		return InSubquery.in(this, subquery);
	}

	// ------------------------------------------------------------------------
	// BETWEEN predicates
	// ------------------------------------------------------------------------

	default Predicate between(T low, T high) {
		// Both bounds are wrapped as literals and the call lands in the Value, Value overload,
		// which is the only one that builds the predicate; the two mixed overloads wrap just their
		// plain side.
		return between(LiteralImpl.val(low), LiteralImpl.val(high));
	}

	default Predicate between(Value<T> low, T high) {
		return between(low, LiteralImpl.val(high));
	}

	default Predicate between(T low, Value<T> high) {
		return between(LiteralImpl.val(low), high);
	}

	default Predicate between(Value<T> low, Value<T> high) {
		// This value is the tested operand, and low and high are passed in that order.
		return BetweenPredicate.between(this, low, high);
	}

	// ------------------------------------------------------------------------
	// Specials
	// ------------------------------------------------------------------------

	/**
	 * See {@link ExpressionBuilder#plain}.
	 */
	default Predicate plain(Object... tokens) {
		// The builder starts from this value, and each token is appended in argument order through
		// builder.plain before the result is returned as a predicate.
		ExpressionBuilder builder = ExpressionBuilder.create(this);
		for (Object t : tokens) {
			builder.plain(t);
		}
		return builder.predicate();
	}

	// ------------------------------------------------------------------------
	// Containment Test
	// ------------------------------------------------------------------------

	/**
	 * See {@link ContainmentTest#contains}
	 */
	default Predicate contains(String val) {
		// The string is wrapped as a literal, and the two-argument overload sets the check to
		// case-sensitive.
		return contains(LiteralImpl.val(val));
	}

	/**
	 * See {@link ContainmentTest#contains}
	 */
	default Predicate contains(Value<String> val) {
		return contains(val, false);
	}

	/**
	 * See {@link ContainmentTest#contains}
	 */
	default Predicate contains(Value<String> val, boolean caseInsensitive) {
		return ContainmentTest.contains(this, val, caseInsensitive);
	}

	/**
	 * See {@link ContainmentTest#startsWith}
	 */
	default Predicate startsWith(String val) {
		return startsWith(LiteralImpl.val(val));
	}

	/**
	 * See {@link ContainmentTest#startsWith}
	 */
	default Predicate startsWith(Value<String> val) {
		return ContainmentTest.startsWith(this, val);
	}

	/**
	 * See {@link ContainmentTest#endsWith}
	 */
	default Predicate endsWith(String val) {
		return endsWith(LiteralImpl.val(val));
	}

	/**
	 * See {@link ContainmentTest#endsWith}
	 */
	default Predicate endsWith(Value<String> val) {
		return ContainmentTest.endsWith(this, val);
	}

	// ------------------------------------------------------------------------
	// Functions
	// ------------------------------------------------------------------------

	/**
	 * Builds a function call with this value as first argument
	 */
	default Predicate func(String name, Value<?>... args) {
		// The capacity is args.length + 1 because this value goes first and the given arguments
		// follow, so func("f", a, b) yields the arguments [this, a, b].
		final List<CqnValue> allArgs = new ArrayList<>(args.length + 1);
		allArgs.add(this);
		allArgs.addAll(Arrays.asList(args));
		return BooleanFunctionCall.create(name, allArgs);
	}

	// ------------------------------------------------------------------------
	// Arithmetic Functions
	// ------------------------------------------------------------------------

	/**
	 * Addition
	 */
	default Value<Number> plus(Number summand) {
		// The number becomes a literal and the Value overload builds the expression; minus, times
		// and dividedBy follow the same two-step pattern.
		return plus(LiteralImpl.val(summand));
	}

	/**
	 * Addition
	 */
	default Value<Number> plus(Value<? extends Number> summand) {
		return ArithmeticExpr.plus(this, summand);
	}

	/**
	 * Subtraction
	 */
	default Value<Number> minus(Number subtrahend) {
		return minus(LiteralImpl.val(subtrahend));
	}

	/**
	 * Subtraction
	 */
	default Value<Number> minus(Value<? extends Number> subtrahend) {
		return ArithmeticExpr.minus(this, subtrahend);
	}

	/**
	 * Multiplication
	 */
	default Value<Number> times(Number factor) {
		return times(LiteralImpl.val(factor));
	}

	/**
	 * Multiplication
	 */
	default Value<Number> times(Value<? extends Number> factor) {
		return ArithmeticExpr.times(this, factor);
	}

	/**
	 * Division
	 */
	default Value<Number> dividedBy(Number divisor) {
		return dividedBy(LiteralImpl.val(divisor));
	}

	/**
	 * Division
	 */
	default Value<Number> dividedBy(Value<? extends Number> divisor) {
		return ArithmeticExpr.dividedBy(this, divisor);
	}

	/**
	 * Round function call
	 */
	default Value<T> round() {
		// The rounded call takes on this value's type, or null when none is set; floor and ceiling
		// below do the same.
		return CQL.round(this).type(type().orElse(null));
	}

	/**
	 * Floor function call
	 */
	default Value<T> floor() {
		return CQL.floor(this).type(type().orElse(null));
	}

	/**
	 * Ceiling function call
	 */
	default Value<T> ceiling() {
		return CQL.ceiling(this).type(type().orElse(null));
	}

	// ------------------------------------------------------------------------
	// Aggregate Functions and Order Expressions
	// ------------------------------------------------------------------------

	default FunctionCall<T> min() {
		// min and max copy this value's type onto the call, while sum, average and countDistinct
		// keep the fixed Number or Long type of their CQL factories.
		return CQL.min(this).type(type().orElse(null));
	}

	default FunctionCall<T> max() {
		return CQL.max(this).type(type().orElse(null));
	}

	default FunctionCall<Number> sum() {
		return CQL.sum(this);
	}

	default FunctionCall<Number> average() {
		return CQL.average(this);
	}

	default FunctionCall<Long> countDistinct() {
		return CQL.countDistinct(this);
	}

	// ------------------------------------------------------------------------
	// Order and Sorting
	// ------------------------------------------------------------------------

	default CqnSortSpecification asc() {
		// Each sort method wraps this value with one fixed order constant; only ascNullsLast and
		// descNullsFirst name a null placement.
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.ASC);
	}

	default CqnSortSpecification ascNullsLast() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.ASC_NULLS_LAST);
	}

	default CqnSortSpecification desc() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.DESC);
	}

	default CqnSortSpecification descNullsFirst() {
		return SortSpecificationImpl.sort(this, CqnSortSpecification.Order.DESC_NULLS_FIRST);
	}

	// ------------------------------------------------------------------------
	// Miscellaneous
	// ------------------------------------------------------------------------

	/**
	 * Maps the given Value using the CDS type of the given Java type
	 */
	default <U> Value<U> type(Class<U> javaType) {
		// The Java class is mapped to a CDS base type and then to its name, so both overloads end
		// in the String variant and are refused there like any non-null type.
		return type(CdsTypeUtils.cdsType(javaType).cdsName());
	}

	/**
	 * Maps the given Value using the given CDS type
	 */
	default <U> Value<U> type(CdsBaseType cdsType) {
		return type(cdsType.cdsName());
	}

	@Override
	@SuppressWarnings("unchecked")
	default <U> Value<U> type(String cdsType) {
		// Any non-null type name throws UnsupportedOperationException; only type(null) succeeds,
		// and it returns this value unchanged.
		if (cdsType != null) {
			throw new UnsupportedOperationException("Type cannot be changed");
		}
		return (Value<U>) this;
	}

	// utility method to transform to CQN select list item

	@Override
	default CqnSelectListValue as(String alias) {
		// Builds a select list item from this value under the given alias.
		return SelectListValueBuilder.select(this).as(alias).build();
	}

	// Internal

	static CqnValue value(Object val) {
		// Shared by the comparison methods: null maps to the CqnNull singleton, an existing
		// CqnValue is reused as is, and anything else becomes a literal, so value(5) gives a
		// literal while an existing Value comes back unchanged.
		if (val == null) {
			return CqnNull.getInstance();
		}
		return val instanceof CqnValue ? (CqnValue) val : LiteralImpl.val(val);
	}

	default Predicate matchesPattern(Value<String> pattern) {
		// The operands are listed as this value, then the pattern; the three-argument overload
		// adds the options value as a third operand.
		return MatchesPatternPredicate.create(List.of(this, pattern));
	}

	default Predicate matchesPattern(String pattern) {
		// The pattern string is wrapped with CQL.val before it is listed after this value.
		return MatchesPatternPredicate.create(List.of(this, CQL.val(pattern)));
	}

	default Predicate matchesPattern(Value<String> pattern, Value<String> options) {
		return MatchesPatternPredicate.create(List.of(this, pattern, options));
	}

	default Predicate matchesPattern(Value<String> pattern, boolean caseInsensitive, boolean multiLineSensitive) {
		// The two flags go as booleans to a separate factory instead of being passed as an options
		// value.
		return MatchesPatternPredicate.create(this, pattern, caseInsensitive, multiLineSensitive);
	}
}
