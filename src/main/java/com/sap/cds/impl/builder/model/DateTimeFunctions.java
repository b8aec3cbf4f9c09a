/*
 * Mixin for date and time values. Each default method passes this value to the matching CQL
 * factory, so the results are new query values, not computed dates. The overloads that take a
 * plain T wrap it with CQL.val and call the Value overload, e.g. daysBetween(someDate) compares
 * against a literal.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Value;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;

public interface DateTimeFunctions<T> extends Value<T> {

	default Value<Integer> extract(ChronoField field) {
		return CQL.extract(this, field);
	}

	default Value<Integer> year() {
		return CQL.year(this);
	}

	default Value<Integer> month() {
		return CQL.month(this);
	}

	default Value<Integer> day() {
		return CQL.day(this);
	}

	default Value<Integer> hour() {
		return CQL.hour(this);
	}

	default Value<Integer> minute() {
		return CQL.minute(this);
	}

	default Value<Integer> second() {
		return CQL.second(this);
	}

	default Value<LocalDate> date() {
		return CQL.date(this);
	}

	default Value<LocalTime> time() {
		return CQL.time(this);
	}

	default Value<Integer> daysBetween(Value<T> other) {
		return CQL.daysBetween(this, other);
	}

	/**
	 * The receiver always goes in as the first argument, so a.daysBetween(b) is CQL.daysBetween(a,
	 * b), and swapping receiver and argument changes the call.
	 */
	default Value<Integer> daysBetween(T other) {
		return daysBetween(CQL.val(other));
	}

	default Value<Long> secondsBetween(Value<T> other) {
		return CQL.secondsBetween(this, other);
	}

	default Value<Long> secondsBetween(T other) {
		return secondsBetween(CQL.val(other));
	}

	default Value<Integer> monthsBetween(Value<T> other) {
		return CQL.monthsBetween(this, other);
	}

	default Value<Integer> monthsBetween(T other) {
		return monthsBetween(CQL.val(other));
	}

	default Value<Integer> yearsBetween(Value<T> other) {
		return CQL.yearsBetween(this, other);
	}

	default Value<Integer> yearsBetween(T other) {
		return yearsBetween(CQL.val(other));
	}

	default Value<Long> nano100Between(Value<T> other) {
		return CQL.nano100Between(this, other);
	}

	default Value<Long> nano100Between(T other) {
		return nano100Between(CQL.val(other));
	}
}
