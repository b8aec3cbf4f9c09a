package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.reflect.CdsBaseType;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Collection;

/**
 * A value of the fluent API: each method builds an expression or predicate with this value as
 * the left operand or the first argument.
 *
 * @param <T> the Java type of the value
 */
public interface Value<T> extends SelectableValue<T> {

	Predicate eq(T val);

	Predicate eq(Value<T> val);

	Predicate ne(T val);

	Predicate ne(Value<T> val);

	Predicate is(T val);

	Predicate is(Value<T> val);

	Predicate isNot(T val);

	Predicate isNot(Value<T> val);

	Predicate isNull();

	Predicate isNotNull();

	Predicate gt(T val);

	Predicate gt(Value<T> val);

	Predicate ge(T val);

	Predicate ge(Value<T> val);

	Predicate lt(T val);

	Predicate lt(Value<T> val);

	Predicate le(T val);

	Predicate le(Value<T> val);

	@SuppressWarnings("unchecked")
	Predicate in(T... vals);

	@SuppressWarnings("unchecked")
	Predicate in(Value<T>... vals);

	Predicate in(Collection<? extends T> vals);

	Predicate in(Iterable<Value<? extends T>> vals);

	Predicate in(CqnSelect subquery);

	Predicate between(T low, T high);

	Predicate between(Value<T> low, T high);

	Predicate between(T low, Value<T> high);

	Predicate between(Value<T> low, Value<T> high);

	/**
	 * @return a predicate of this value followed by the given tokens
	 */
	Predicate plain(Object... tokens);

	Predicate contains(String val);

	Predicate contains(Value<String> val);

	Predicate contains(Value<String> val, boolean caseInsensitive);

	Predicate startsWith(String val);

	Predicate startsWith(Value<String> val);

	Predicate endsWith(String val);

	Predicate endsWith(Value<String> val);

	Predicate matchesPattern(String pattern);

	Predicate matchesPattern(Value<String> pattern);

	Predicate matchesPattern(Value<String> pattern, Value<String> options);

	Predicate matchesPattern(Value<String> pattern, boolean caseInsensitive, boolean multiLineSensitive);

	/**
	 * @return a boolean function call with this value as first argument
	 */
	Predicate func(String name, Value<?>... args);

	Value<Number> plus(Number summand);

	Value<Number> plus(Value<? extends Number> summand);

	Value<Number> minus(Number subtrahend);

	Value<Number> minus(Value<? extends Number> subtrahend);

	Value<Number> times(Number factor);

	Value<Number> times(Value<? extends Number> factor);

	Value<Number> dividedBy(Number divisor);

	Value<Number> dividedBy(Value<? extends Number> divisor);

	Value<T> round();

	Value<T> floor();

	Value<T> ceiling();

	FunctionCall<T> min();

	FunctionCall<T> max();

	FunctionCall<Number> sum();

	FunctionCall<Number> average();

	FunctionCall<Long> countDistinct();

	Value<Integer> extract(ChronoField field);

	Value<Integer> year();

	Value<Integer> month();

	Value<Integer> day();

	Value<Integer> hour();

	Value<Integer> minute();

	Value<Integer> second();

	Value<LocalDate> date();

	Value<LocalTime> time();

	Value<Integer> daysBetween(Value<T> other);

	Value<Integer> daysBetween(T other);

	Value<Long> secondsBetween(Value<T> other);

	Value<Long> secondsBetween(T other);

	Value<Integer> monthsBetween(Value<T> other);

	Value<Integer> monthsBetween(T other);

	Value<Integer> yearsBetween(Value<T> other);

	Value<Integer> yearsBetween(T other);

	Value<Long> nano100Between(Value<T> other);

	Value<Long> nano100Between(T other);

	CqnSortSpecification asc();

	CqnSortSpecification ascNullsLast();

	CqnSortSpecification desc();

	CqnSortSpecification descNullsFirst();

	/**
	 * @return this value cast to the CDS type of the given Java type
	 */
	<U> Value<U> type(Class<U> javaType);

	<U> Value<U> type(CdsBaseType cdsType);

	/**
	 * @param cdsType the CDS type name, or null for none
	 * @return this value cast to the given CDS type
	 */
	<U> Value<U> type(String cdsType);
}
