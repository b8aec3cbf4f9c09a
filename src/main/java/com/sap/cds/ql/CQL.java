/*
 * Static factories for the query language: literals, parameters, refs, predicates, function calls,
 * date, string and vector functions, and copies. Nearly every factory delegates to one
 * QueryBuilderSupport, taken from a CqnBuilder when the class loads. The rounding and aggregate
 * helpers go through func with a fixed function name, and the date-part helpers go through
 * extract. The copy methods create a fresh CqnBuilder on each call. The class holds no mutable
 * state.
 */
package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.QueryBuilderSupport;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collector;

/**
 * Static factories of values, predicates, functions, refs and copies for building statements.
 */
public final class CQL {

	/**
	 * Created once at class initialization and shared by all factories and by the TRUE, FALSE and
	 * NULL constants. It must be declared before them, because static fields are initialized in
	 * textual order.
	 */
	private static final QueryBuilderSupport support = CqnBuilder.create().support();

	/**
	 * The boolean value from support is cast to Predicate. A value of another type would make
	 * class initialization fail with a ClassCastException.
	 */
	public static final Predicate TRUE = (Predicate) support.booleanValue(true);

	public static final Predicate FALSE = (Predicate) support.booleanValue(false);

	public static final NullValue NULL = support.nullValue();

	/**
	 * Kept as one constant, so star() returns the same instance every time. It is the only item
	 * here that is not built by support.
	 */
	private static final CqnStar STAR = new CqnStar() {
		@Override
		public String toJson() {
			// The quotes make this a JSON string literal, so the star serializes as a JSON string
			// holding an asterisk rather than as bare text.
			return "\"*\"";
		}

		@Override
		public String toString() {
			return toJson();
		}
	};

	private CQL() {
	}

	/**
	 * @return the select list item for all elements
	 */
	public static CqnStar star() {
		return STAR;
	}

	public static <T> Parameter<T> param(String name) {
		return support.param(name);
	}

	/**
	 * Unlike constant, the literal built here may be turned into a parameter when the statement is
	 * run.
	 */
	public static <T> Literal<T> val(T value) {
		return support.val(value);
	}

	/**
	 * @return a literal that is not turned into a parameter when the statement is run
	 */
	public static <T> Literal<T> constant(T value) {
		return support.constant(value);
	}

	/**
	 * @return the value as plain text, written into the statement as it is
	 */
	public static Value<?> plain(String value) {
		return support.plain(value);
	}

	public static CqnListValue list(List<? extends CqnValue> values) {
		return support.list(values);
	}

	public static CqnVector vector(Object vector) {
		return support.vector(vector);
	}

	public static <T> FunctionCall<T> func(String functionName, CqnValue... args) {
		// The varargs array is wrapped by Arrays.asList, a fixed-size view. So count() with no
		// arguments passes an empty list, and null elements reach support unchanged.
		return support.func(functionName, Arrays.asList(args));
	}

	public static <T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args) {
		return support.func(functionName, args);
	}

	public static BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args) {
		return support.booleanFunc(functionName, args);
	}

	public static <T> ElementRef<T> get(String path) {
		return support.get(path);
	}

	public static <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
		return support.get(segments);
	}

	public static StructuredType<?> entity(String qualifiedName) {
		return support.entity(qualifiedName);
	}

	/**
	 * @param ref the ref of the entity, or null to take its name from {@link CdsName} on the type
	 */
	public static <T extends StructuredType<T>> T entity(Class<T> type, CqnStructuredTypeRef ref) {
		// A null ref lets support take the entity name from the CdsName annotation.
		// StructuredTypeProxy.create(Class) relies on this when it calls entity(type, null).
		return support.entity(type, ref);
	}

	public static StructuredType<?> to(String path) {
		return support.to(path);
	}

	public static StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
		return support.to(segments);
	}

	public static CqnReference.Segment refSegment(String id) {
		return support.refSegment(id);
	}

	public static CqnReference.Segment refSegment(String id, CqnPredicate filter) {
		return support.refSegment(id, filter);
	}

	public static Predicate not(CqnPredicate predicate) {
		return support.not(predicate);
	}

	/**
	 * @param left the left side; null counts as TRUE
	 */
	public static Predicate and(CqnPredicate left, CqnPredicate right) {
		// Arrays.asList is used because, unlike List.of, it accepts null elements, which the null
		// left side needs. For example, and(null, p) hands the list [null, p] to support.connect.
		return support.connect(CqnConnectivePredicate.Operator.AND, Arrays.asList(left, right));
	}

	/**
	 * @param left the left side; null counts as FALSE
	 */
	public static Predicate or(CqnPredicate left, CqnPredicate right) {
		// Same list shape as in and: or(null, p) passes [null, p] with OR as the operator.
		return support.connect(CqnConnectivePredicate.Operator.OR, Arrays.asList(left, right));
	}

	/**
	 * @return a collector that joins predicates with AND
	 */
	public static Collector<CqnPredicate, ?, CqnPredicate> withAnd() {
		return support.withAnd();
	}

	/**
	 * @return a collector that joins predicates with OR
	 */
	public static Collector<CqnPredicate, ?, CqnPredicate> withOr() {
		return support.withOr();
	}

	public static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return support.comparison(lhs, op, rhs);
	}

	public static Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right) {
		return support.expression(left, op, right);
	}

	public static Value<String> expression(CqnValue left, CqnStringExpression.Operator op, CqnValue right) {
		return support.expression(left, op, right);
	}

	public static Predicate in(CqnValue value, Collection<? extends CqnValue> values) {
		return support.in(value, values);
	}

	public static Predicate in(CqnValue value, CqnValue valueSet) {
		return support.in(value, valueSet);
	}

	public static Predicate between(CqnValue value, CqnValue low, CqnValue high) {
		return support.between(value, low, high);
	}

	public static Predicate search(String term) {
		return support.search(term);
	}

	public static Predicate exists(CqnSelect subquery) {
		return support.exists(subquery);
	}

	public static Predicate match(CqnStructuredTypeRef ref, CqnPredicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return support.match(ref, predicate, quantifier);
	}

	public static Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term,
			boolean caseInsensitive) {
		return support.containment(position, value, term, caseInsensitive);
	}

	/**
	 * @return a predicate that the ETag element has one of the given values
	 */
	public static Predicate eTag(CqnListValue values) {
		return support.eTag(values);
	}

	public static Predicate eTag(CqnValue ref, Object values) {
		return support.eTag(ref, values);
	}

	/**
	 * Starts a CASE expression with its first condition.
	 */
	public static When when(CqnPredicate condition) {
		return support.when(condition);
	}

	public static Value<String> toLower(Value<String> value) {
		return support.toLower(value);
	}

	/**
	 * @throws IllegalArgumentException if the start is a negative number
	 */
	public static Value<String> substring(CqnValue value, int start) {
		return support.substring(value, start);
	}

	public static Value<String> substring(CqnValue value, int start, int length) {
		return support.substring(value, start, length);
	}

	public static Value<String> concat(CqnValue value, CqnValue other) {
		return support.concat(value, other);
	}

	public static <T> FunctionCall<T> round(CqnValue value) {
		// The rounding and aggregate helpers below build generic calls through func with one
		// argument. The fixed name, such as round, is passed on to support.func unchanged.
		return func("round", value);
	}

	public static <T> FunctionCall<T> floor(CqnValue value) {
		return func("floor", value);
	}

	public static <T> FunctionCall<T> ceiling(CqnValue value) {
		return func("ceiling", value);
	}

	public static <T> FunctionCall<T> min(CqnValue value) {
		return func("min", value);
	}

	public static <T> FunctionCall<T> max(CqnValue value) {
		return func("max", value);
	}

	/**
	 * sum and average are typed as Number, while min and max keep the caller's type parameter.
	 */
	public static FunctionCall<Number> sum(CqnValue value) {
		return func("sum", value);
	}

	public static FunctionCall<Number> average(CqnValue value) {
		return func("average", value);
	}

	/**
	 * @return the number of rows
	 */
	public static FunctionCall<Long> count() {
		return func("count");
	}

	public static FunctionCall<Long> countDistinct(CqnValue value) {
		// Unlike count and the other aggregates, this goes through its own support method rather
		// than a generic func call by name.
		return support.countDistinct(value);
	}

	/**
	 * @throws IllegalArgumentException for a field other than year, month, day, hour, minute and
	 *         second
	 */
	public static Value<Integer> extract(CqnValue value, ChronoField field) {
		return support.extract(value, field);
	}

	public static Value<Integer> year(CqnValue value) {
		// Each date-part helper fixes one ChronoField and delegates to extract. For example,
		// year(v) is extract(v, ChronoField.YEAR), and extract(v, ChronoField.MONTH_OF_YEAR) makes
		// the same call as month(v).
		return extract(value, ChronoField.YEAR);
	}

	public static Value<Integer> month(CqnValue value) {
		return extract(value, ChronoField.MONTH_OF_YEAR);
	}

	public static Value<Integer> day(CqnValue value) {
		return extract(value, ChronoField.DAY_OF_MONTH);
	}

	public static Value<Integer> hour(CqnValue value) {
		return extract(value, ChronoField.HOUR_OF_DAY);
	}

	public static Value<Integer> minute(CqnValue value) {
		return extract(value, ChronoField.MINUTE_OF_HOUR);
	}

	public static Value<Integer> second(CqnValue value) {
		return extract(value, ChronoField.SECOND_OF_MINUTE);
	}

	public static Value<LocalDate> date(CqnValue value) {
		return support.date(value);
	}

	public static Value<LocalTime> time(CqnValue value) {
		return support.time(value);
	}

	/**
	 * The between functions pass both dates in the order given. Days, months and years give
	 * Integer, while seconds and nano100Between give Long.
	 */
	public static Value<Integer> daysBetween(CqnValue date1, CqnValue date2) {
		return support.daysBetween(date1, date2);
	}

	public static Value<Long> secondsBetween(CqnValue date1, CqnValue date2) {
		return support.secondsBetween(date1, date2);
	}

	public static Value<Integer> monthsBetween(CqnValue date1, CqnValue date2) {
		return support.monthsBetween(date1, date2);
	}

	public static Value<Integer> yearsBetween(CqnValue date1, CqnValue date2) {
		return support.yearsBetween(date1, date2);
	}

	public static Value<Long> nano100Between(CqnValue date1, CqnValue date2) {
		return support.nano100Between(date1, date2);
	}

	/**
	 * Vector similarity, distance and normalization are all built by support. cosineSimilarity and
	 * l2Distance yield Double, and l2Normalize yields a vector value.
	 */
	public static Value<Double> cosineSimilarity(CqnValue vector1, CqnValue vector2) {
		return support.cosineSimilarity(vector1, vector2);
	}

	public static Value<Double> l2Distance(CqnValue vector1, CqnValue vector2) {
		return support.l2Distance(vector1, vector2);
	}

	public static Value<CqnVector> l2Normalize(CqnValue vector) {
		return support.l2Normalize(vector);
	}

	public static Value<CqnVector> vectorEmbedding(CqnValue text, CqnVector.TextType textType, String embeddingModel) {
		return support.vectorEmbedding(text, textType, embeddingModel);
	}

	public static CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
		return support.sort(value, order);
	}

	/**
	 * @return a deep copy of the statement
	 */
	public static <S extends CqnStatement, R extends S> R copy(S statement) {
		// A new CqnBuilder is created for each copy instead of reusing the shared support. R is
		// inferred at the call site, so the caller picks the result type within the bound of S.
		return CqnBuilder.create().copy(statement);
	}

	/**
	 * @return a deep copy of the statement, changed by the modifier
	 */
	public static <S extends CqnStatement, R extends S> R copy(S statement, Modifier modifier) {
		return CqnBuilder.create().copy(statement, modifier);
	}

	public static Predicate copy(CqnPredicate predicate) {
		return CqnBuilder.create().copy(predicate);
	}

	public static Predicate copy(CqnPredicate predicate, Modifier modifier) {
		return CqnBuilder.create().copy(predicate, modifier);
	}

	/**
	 * @return a builder of a copy of the ref
	 */
	public static RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref) {
		// Unlike the statement and predicate copies, this returns a builder, so the copied
		// segments and alias can still be changed before build.
		return CqnBuilder.create().copy(ref);
	}

	public static RefBuilder<ElementRef<?>> copy(CqnElementRef ref) {
		return CqnBuilder.create().copy(ref);
	}

	public static Expand<?> copy(CqnExpand expand) {
		// The copy is typed as Expand rather than CqnExpand.
		return CqnBuilder.create().copy(expand);
	}
}
