/*
 * Declares one factory method for each kind of query node. Each takes CQN values, names or plain
 * Java objects and returns a builder-side node such as Value, Predicate, FunctionCall, ElementRef
 * or StructuredType. No state or call order is declared, so each method stands alone. Composite
 * nodes come from passing one factory's result into another. Modifier's default hooks rebuild
 * copied nodes through CQL methods with matching names and shapes, such as list, func, comparison,
 * in, between, sort, withAnd and withOr.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.BooleanValue;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.NullValue;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.When;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;

/**
 * The factories behind the CQL statics: values, predicates, functions and refs.
 */
public interface QueryBuilderSupport {

	<T> Parameter<T> param(String name);

	<T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args);

	BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args);

	CqnListValue list(List<? extends CqnValue> values);

	<T> Literal<T> constant(T value);

	<T> Literal<T> val(T value);

	/**
	 * Takes the vector as a plain Object, so the signature does not fix which representations are
	 * accepted.
	 */
	CqnVector vector(Object vector);

	Value<?> plain(String val);

	BooleanValue booleanValue(boolean bool);

	NullValue nullValue();

	Predicate not(CqnPredicate p);

	Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<? extends CqnPredicate> predicates);

	Value<String> toLower(Value<String> val);

	Value<String> toUpper(Value<String> val);

	Value<String> substring(CqnValue val, CqnValue start);

	Value<String> substring(CqnValue val, CqnValue start, CqnValue length);

	/**
	 * The int overloads take start and length as fixed Java numbers. The CqnValue overloads above
	 * accept any value node, so the positions can be computed within the query.
	 */
	Value<String> substring(CqnValue val, int start);

	Value<String> substring(CqnValue val, int start, int length);

	Value<Integer> length(CqnValue val);

	Value<Integer> indexOf(CqnValue val, CqnValue substring);

	Value<String> trim(CqnValue val);

	Value<String> concat(CqnValue original, CqnValue other);

	StructuredType<?> entity(String qualifiedName);

	<T extends StructuredType<T>> T entity(Class<T> type, CqnStructuredTypeRef ref);

	<T> ElementRef<T> get(String path);

	<T> ElementRef<T> get(List<? extends CqnReference.Segment> segments);

	StructuredType<?> to(String path);

	StructuredType<?> to(List<? extends CqnReference.Segment> segments);

	CqnReference.Segment refSegment(String id);

	CqnReference.Segment refSegment(String id, CqnPredicate filter);

	List<CqnReference.Segment> refSegments(List<String> segmentIds);

	Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right);

	Value<String> expression(CqnValue left, CqnStringExpression.Operator op, CqnValue right);

	Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs);

	/**
	 * The overloads take a collection of single values, one value-set node such as the list that
	 * Modifier.in passes, several refs matched against a sequence of maps, or a subquery.
	 */
	Predicate in(CqnValue lhs, Collection<? extends CqnValue> values);

	Predicate in(CqnValue lhs, CqnValue valueSet);

	Predicate in(List<String> refs, Iterable<? extends Map<String, ?>> valueMaps);

	Predicate in(CqnValue value, CqnSelect subquery);

	Predicate between(CqnValue val, CqnValue low, CqnValue high);

	Predicate search(String term);

	Predicate exists(CqnSelect subQuery);

	Predicate match(CqnStructuredTypeRef ref, CqnPredicate pred, CqnMatchPredicate.Quantifier quantifier);

	Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term, boolean caseInsensitive);

	Predicate matchesPattern(CqnValue value, CqnValue pattern);

	Predicate matchesPattern(CqnValue value, CqnValue pattern, CqnValue options);

	/**
	 * The booleans give the case and multiline flags directly. The overload above takes them as
	 * one options value instead.
	 */
	Predicate matchesPattern(CqnValue value, CqnValue pattern, boolean caseInsensitive, boolean multilineSensitive);

	Predicate eTag(CqnListValue values);

	/**
	 * Unlike the single-argument form, the ref is explicit and the values may be any Object;
	 * Modifier.eTag passes a CqnListValue here.
	 */
	Predicate eTag(CqnValue ref, Object values);

	When when(CqnPredicate when);

	<T extends Value<?> & CqnCaseExpression> T orElse(CqnValue val);

	<T extends Value<?> & CqnCaseExpression> T orElse(Object val);

	Value<Instant> now();

	Value<Instant> validFrom();

	Value<Instant> validTo();

	Value<String> userLocale();

	Value<String> userId();

	FunctionCall<Long> countDistinct(CqnValue value);

	Value<Double> cosineSimilarity(CqnValue vector1, CqnValue vector2);

	Value<Double> l2Distance(CqnValue vector1, CqnValue vector2);

	Value<CqnVector> l2Normalize(CqnValue vector);

	Value<CqnVector> vectorEmbedding(CqnValue text, CqnVector.TextType textType, String embeddingModel);

	/**
	 * The part to take is named by a java.time ChronoField such as YEAR, and the result is an
	 * Integer.
	 */
	Value<Integer> extract(CqnValue val, ChronoField field);

	Value<LocalDate> date(CqnValue val);

	Value<LocalTime> time(CqnValue val);

	Value<Integer> daysBetween(CqnValue date1, CqnValue date2);

	/**
	 * Here and for nano100Between the result is Long, while the other between functions return
	 * Integer. A count of seconds passes Integer.MAX_VALUE (2147483647) after about 68 years.
	 */
	Value<Long> secondsBetween(CqnValue date1, CqnValue date2);

	Value<Integer> monthsBetween(CqnValue date1, CqnValue date2);

	Value<Integer> yearsBetween(CqnValue date1, CqnValue date2);

	Value<Long> nano100Between(CqnValue date1, CqnValue date2);

	CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order);

	/**
	 * Folds a stream of predicates into one connective. Modifier.connective uses withAnd for AND
	 * and withOr for any other operator.
	 */
	Collector<CqnPredicate, ?, CqnPredicate> withOr();

	Collector<CqnPredicate, ?, CqnPredicate> withAnd();
}
