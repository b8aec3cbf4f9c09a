/*
 * Builds CQN query statements and expressions. Each statement factory takes an entity name, a
 * CdsEntity model, a typed entity interface class, a structured type instance or a ready
 * reference, and hands it to the matching builder class, which returns a Select, Insert, Upsert,
 * Update or Delete builder. The name-based and model-based overloads first create a
 * StructuredType, let the caller's path function navigate from it, and only then wrap the result
 * in a type reference. The copy methods dispatch on the kind of statement or expression and reuse
 * the builders' own copy routines with a Modifier. support() returns a stateless factory for
 * values, functions and predicates.
 */
package com.sap.cds.ql.impl;

import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.BetweenPredicate;
import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefBuilder;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.EtagPredicate;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.MatchesPatternPredicate;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchTermPredicate;
import com.sap.cds.impl.builder.model.StringExpr;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefBuilder;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.CqnVectorLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.BooleanValue;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CqnBuilder;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.NullValue;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.When;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVector;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CaseBuilder;
import com.sap.cds.util.CqnStatementUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Overloads that take a CdsEntity forward its qualified name to the String overloads. Overloads
 * that take a Class wrap the class in a StructuredTypeProxy before using the same builders, so
 * every input family ends in the same builder classes.
 */
public class CqnBuilderImpl implements CqnBuilder {
	/**
	 * Created once per builder instance; parse() returns this same object on every call, so all
	 * callers of one CqnBuilderImpl share a single parser.
	 */
	private final CqnParserImpl parser = new CqnParserImpl();

	@Override
	public Select<StructuredType<?>> select(CqnSource source) {
		return SelectBuilder.from(source);
	}

	@Override
	public Insert insert(CqnStructuredTypeRef ref) {
		return XsertBuilder.insert(ref);
	}

	@Override
	public Upsert upsert(CqnStructuredTypeRef ref) {
		return XsertBuilder.upsert(ref);
	}

	@Override
	public Update<StructuredType<?>> update(CqnStructuredTypeRef ref) {
		return UpdateBuilder.entity(ref);
	}

	@Override
	public Delete<StructuredType<?>> delete(CqnStructuredTypeRef ref) {
		return DeleteBuilder.from(ref);
	}

	@Override
	public <E extends StructuredType<E>> Select<E> select(Source<E> source) {
		return SelectBuilder.from(source);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName) {
		return SelectBuilder.from(entityName);
	}

	@Override
	public Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path) {
		return SelectBuilder.from(entityName, path);
	}

	/**
	 * The path function is applied to the root type before typeRef is built, so the reference
	 * points at wherever the path navigated to, not at the root entity; an identity function
	 * yields a reference to the named entity itself.
	 */
	@Override
	public Insert insert(String entityName, UnaryOperator<StructuredType<?>> path) {
		var type = StructuredTypeImpl.structuredType(entityName);
		var ref = StructuredTypeRefImpl.typeRef(path.apply(type));
		return XsertBuilder.insert(ref);
	}

	@Override
	public Upsert upsert(String entityName, UnaryOperator<StructuredType<?>> path) {
		var type = StructuredTypeImpl.structuredType(entityName);
		var ref = StructuredTypeRefImpl.typeRef(path.apply(type));
		return XsertBuilder.upsert(ref);
	}

	@Override
	public Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path) {
		var type = StructuredTypeImpl.structuredType(entityName);
		var ref = StructuredTypeRefImpl.typeRef(path.apply(type));
		return UpdateBuilder.entity(ref);
	}

	/**
	 * The entity model is only used for its qualified name; the rest runs through update(String,
	 * path) exactly as for a name given directly.
	 */
	@Override
	public Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return update(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(String entityName, UnaryOperator<StructuredType<?>> path) {
		var type = StructuredTypeImpl.structuredType(entityName);
		var ref = StructuredTypeRefImpl.typeRef(path.apply(type));
		return DeleteBuilder.from(ref);
	}

	/**
	 * StructuredTypeProxy.create turns the interface class into a StructuredType instance of that
	 * type, which then goes through the Source-based overload.
	 */
	@Override
	public <E extends StructuredType<E>> Select<E> select(Class<E> entity) {
		return select(StructuredTypeProxy.create(entity));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Select<R> select(Class<E> entity, Function<E, R> path) {
		return select(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Insert insert(Class<E> entity, Function<E, R> path) {
		// Here the navigated proxy itself is passed to the builder; unlike the String overloads,
		// no separate StructuredTypeRef is built at this level.
		return XsertBuilder.insert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Upsert upsert(Class<E> entity, Function<E, R> path) {
		return XsertBuilder.upsert(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Update<R> update(Class<E> entity, Function<E, R> path) {
		return UpdateBuilder.entity(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public <E extends StructuredType<E>, R extends StructuredType<R>> Delete<R> delete(Class<E> entity, Function<E, R> path) {
		return DeleteBuilder.from(path.apply(StructuredTypeProxy.create(entity)));
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity) {
		return select(entity.getQualifiedName());
	}

	@Override
	public Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return select(entity.getQualifiedName(), path);
	}

	@Override
	public Insert insert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return insert(entity.getQualifiedName(), path);
	}

	@Override
	public Upsert upsert(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return upsert(entity.getQualifiedName(), path);
	}

	@Override
	public Delete<StructuredType<?>> delete(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
		return delete(entity.getQualifiedName(), path);
	}

	@Override
	public <E extends StructuredType<?>> Delete<E> delete(E entity) {
		return DeleteBuilder.from(entity);
	}

	@Override
	public <E extends StructuredType<?>> Insert insert(E entity) {
		return XsertBuilder.insert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Upsert upsert(E entity) {
		return XsertBuilder.upsert(entity);
	}

	@Override
	public <E extends StructuredType<?>> Update<E> update(E entity) {
		return UpdateBuilder.entity(entity);
	}

	/**
	 * Uses ExpressionVisitor.COPY as the modifier, so the copy is made without changes to its
	 * parts.
	 */
	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement) {
		return copy(statement, ExpressionVisitor.COPY);
	}

	@Override
	public <S extends CqnStatement, R extends S> R copy(S statement, Modifier modifier) {
		// Instance copies always request a deep copy of the statement data; only the static
		// overload lets a caller turn it off.
		return copy(statement, modifier, true);
	}

	/**
	 * Checks the statement kind in the order select, insert, upsert, update, delete, and the first
	 * match decides. Only insert, upsert and update receive deepDataCopy, since select and delete
	 * copies take no data flag. Any other kind throws UnsupportedOperationException. The cast to R
	 * is unchecked, so a caller asking for the wrong statement type gets a ClassCastException
	 * where the result is used, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement, R extends S> R copy(S statement, Modifier modifier, boolean deepDataCopy) {
		if (statement.isSelect()) {
			return (R) SelectBuilder.copy(statement.asSelect(), modifier);
		}
		if (statement.isInsert()) {
			return (R) XsertBuilder.copy(statement.asInsert(), modifier, deepDataCopy);
		}
		if (statement.isUpsert()) {
			return (R) XsertBuilder.copy(statement.asUpsert(), modifier, deepDataCopy);
		}
		if (statement.isUpdate()) {
			return (R) UpdateBuilder.copy(statement.asUpdate(), modifier, deepDataCopy);
		}
		if (statement.isDelete()) {
			return (R) DeleteBuilder.copy(statement.asDelete(), modifier);
		}
		throw new UnsupportedOperationException("Cannot copy statement " + statement);
	}

	@Override
	public <S extends CqnSubquery> S copy(S subquery, Modifier modifier) {
		// Copies the inner query with the modifier, then CqnStatementUtils.subquery builds a new
		// subquery from the original subquery and the copied statement.
		return CqnStatementUtils.subquery(subquery, copy(subquery.query(), modifier));
	}

	@Override
	public RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref) {
		return StructuredTypeRefBuilder.copy(ref);
	}

	@Override
	public RefBuilder<ElementRef<?>> copy(CqnElementRef ref) {
		// Raw cast bridges the generic type returned by ElementRefBuilder.copy to
		// RefBuilder<ElementRef<?>>.
		return (RefBuilder) ElementRefBuilder.copy(ref);
	}

	@Override
	public Expand<?> copy(CqnExpand expand) {
		// The reference is copied and built first, so the new expand gets its own segments and
		// alias. A missing alias becomes null for as(...), and items, order, top/skip and the
		// inline-count flag are then carried over in one fluent chain.
		var ref = CQL.copy(expand.ref()).build();
		var copy = CQL
				.to(ref.segments())
				.as(ref.alias().orElse(null))
				.expand(expand.items())
				.orderBy(expand.orderBy())
				.limit(expand.top(), expand.skip())
				.inlineCount(expand.hasInlineCount());
		// The lazy flag is not part of the fluent chain and is copied separately. Both the input
		// and the copy are cast to ExpandBuilder, so this method expects expands of that class.
		if (((ExpandBuilder) expand).lazy()) {
			((ExpandBuilder) copy).lazy(true);
		}
		return copy;
	}

	@Override
	public Predicate copy(CqnPredicate pred) {
		return ExpressionVisitor.copy(pred);
	}

	@Override
	public Predicate copy(CqnPredicate pred, Modifier modifier) {
		return ExpressionVisitor.copy(pred, modifier);
	}

	/**
	 * Returns the shared field, not a new parser.
	 */
	@Override
	public CqnParser parse() {
		return parser;
	}

	@Override
	public QueryBuilderSupport support() {
		// A new anonymous instance is made on each call, but it keeps no state of its own. Inner
		// calls such as val, get and refSegment go to this instance's own methods.
		return new QueryBuilderSupport() {

			@Override
			public <T> Parameter<T> param(String name) {
				return CqnParam.param(name);
			}

			@Override
			public <T> FunctionCall<T> func(String functionName, Iterable<? extends CqnValue> args) {
				return ScalarFunctionCall.create(functionName, args);
			}

			@Override
			public BooleanFunction booleanFunc(String functionName, List<? extends CqnValue> args) {
				return BooleanFunctionCall.create(functionName, args);
			}

			@Override
			public CqnListValue list(List<? extends CqnValue> values) {
				return ListValue.of(values);
			}

			@Override
			public <T> Literal<T> constant(T value) {
				return LiteralImpl.constant(value);
			}

			@Override
			public <T> Literal<T> val(T value) {
				return LiteralImpl.val(value);
			}

			@Override
			public CqnVector vector(Object vector) {
				return CqnVectorLiteral.vector(RealVector.vector(vector));
			}

			@Override
			public Value<?> plain(String val) {
				return CqnPlainImpl.plain(val);
			}

			@Override
			public Predicate not(CqnPredicate p) {
				return Negation.not(p);
			}

			@Override
			public Predicate connect(CqnConnectivePredicate.Operator operator, Iterable<? extends CqnPredicate> predicates) {
				return Connective.create(operator, predicates);
			}

			@Override
			public Value<String> toLower(Value<String> val) {
				// The function is named "tolower" and its result is explicitly typed STRING;
				// toUpper below does the same with "toupper".
				return ScalarFunctionCall.create("tolower", val).type(CdsBaseType.STRING);
			}

			@Override
			public Value<String> toUpper(Value<String> val) {
				return ScalarFunctionCall.create("toupper", val).type(CdsBaseType.STRING);
			}

			@Override
			public Value<String> substring(CqnValue val, CqnValue start) {
				// Only a literal start whose value is a Number is checked; references, parameters
				// and other expressions pass unchecked. The check uses intValue, so a Long -1 is
				// rejected, while a Double -0.5 truncates to 0 and is accepted. A start of 0 is
				// allowed.
				if (start instanceof CqnLiteral st && st.value() instanceof Number s && s.intValue() < 0)
					throw new IllegalArgumentException("The start position of a substring must not be negative");
				return ScalarFunctionCall.create("substring", val, start).type(CdsBaseType.STRING);
			}

			@Override
			public Value<String> substring(CqnValue val, CqnValue start, CqnValue length) {
				// The start is checked before the length, so when both are negative literals the
				// exception reports the start.
				if (start instanceof CqnLiteral st && st.value() instanceof Number s && s.intValue() < 0)
					throw new IllegalArgumentException("The start position of a substring must not be negative");
				// Same rule as for the start: a literal length of 0 passes, while a literal -3
				// throws.
				if (length instanceof CqnLiteral le && le.value() instanceof Number l && l.intValue() < 0)
					throw new IllegalArgumentException("The length of a substring must not be negative");
				return ScalarFunctionCall.create("substring", val, start, length).type(CdsBaseType.STRING);
			}

			@Override
			public Value<String> substring(CqnValue val, int start) {
				// The int is wrapped with val, so a negative number such as -2 becomes a Number
				// literal and is rejected by the check in the CqnValue overload.
				return substring(val, val(start));
			}

			@Override
			public Value<String> substring(CqnValue val, int start, int length) {
				return substring(val, val(start), val(length));
			}

			@Override
			public StructuredType<?> entity(String qualifiedName) {
				return StructuredTypeImpl.structuredType(qualifiedName);
			}

			@Override
			public <T extends StructuredType<T>> T entity(Class<T> type, CqnStructuredTypeRef ref) {
				// A non-null ref takes precedence. Without one, the entity name is read from the
				// class's @CdsName annotation, so the class must carry that annotation or
				// getAnnotation returns null and dereferencing it throws a NullPointerException.
				var entity = ref != null ? StructuredTypeImpl.structuredType(ref) : entity(type.getAnnotation(CdsName.class).value());
				return StructuredTypeProxy.create(entity, type);
			}

			@Override
			public <T> ElementRef<T> get(String path) {
				return ElementRefImpl.parse(path);
			}

			@Override
			public <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
				return ElementRefImpl.elementRef(segments);
			}

			@Override
			public StructuredType<?> to(String path) {
				// split takes a regular expression, hence the escaped dot. A path "a.b.c" becomes
				// the three segments a, b and c of one type reference.
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(path.split("\\.")));
			}

			@Override
			public StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
				return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(segments));
			}

			@Override
			public CqnReference.Segment refSegment(String id) {
				return RefSegmentImpl.refSegment(id);
			}

			@Override
			public CqnReference.Segment refSegment(String id, CqnPredicate filter) {
				return RefSegmentImpl.refSegment(id, filter);
			}

			@Override
			public List<CqnReference.Segment> refSegments(List<String> segmentIds) {
				// Each id becomes a segment without a filter, in the order of the input list.
				return segmentIds.stream()
						.map(this::refSegment)
						.collect(Collectors.toList());
			}

			public Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right) {
				return ArithmeticExpr.expression(left, op, right);
			}

			@Override
			public Value<String> expression(CqnValue left, CqnStringExpression.Operator op, CqnValue right) {
				return StringExpr.expression(left, op, right);
			}

			@Override
			public Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
				return ComparisonPredicate.pred(lhs, op, rhs);
			}

			@Override
			public Predicate in(CqnValue lhs, Collection<? extends CqnValue> values) {
				// The collection is streamed into the predicate, so the values keep their
				// iteration order.
				return InPredicate.in(lhs, values.stream());
			}

			@Override
			public Predicate in(CqnValue lhs, CqnValue valueSet) {
				return InPredicate.in(lhs, valueSet);
			}

			@Override
			public Predicate in(List<String> refs, Iterable<? extends Map<String, ?>> valueMaps) {
				// Guava's Lists.newArrayList drains the Iterable once into a list, which is what
				// this InPredicate.in overload takes.
				return InPredicate.in(refs, Lists.newArrayList(valueMaps));
			}

			@Override
			public Predicate in(CqnValue value, CqnSelect subquery) {
				return InSubquery.in(value, subquery);
			}

			@Override
			public Predicate between(CqnValue val, CqnValue low, CqnValue high) {
				return BetweenPredicate.between(val, low, high);
			}

			@Override
			public Predicate search(String term) {
				return new SearchTermPredicate(term);
			}

			@Override
			public Predicate exists(CqnSelect subQuery) {
				return new ExistsSubquery(subQuery);
			}

			@Override
			public Predicate match(CqnStructuredTypeRef ref, CqnPredicate pred, CqnMatchPredicate.Quantifier quantifier) {
				return MatchPredicate.match(ref, quantifier, pred);
			}

			@Override
			public Value<Instant> now() {
				// Built by parsing the path string "$now" through get, whereas the methods below
				// build their two-segment references directly, for example "$valid" plus "from".
				return get("$now");
			}

			@Override
			public Value<Instant> validFrom() {
				return ElementRefImpl.elementRef("$valid", "from");
			}

			@Override
			public Value<Instant> validTo() {
				return ElementRefImpl.elementRef("$valid", "to");
			}

			@Override
			public Value<String> userLocale() {
				return ElementRefImpl.elementRef("$user", "locale");
			}

			@Override
			public Value<String> userId() {
				return ElementRefImpl.elementRef("$user", "id");
			}

			@Override
			public FunctionCall<Long> countDistinct(CqnValue value) {
				return ScalarFunctionCall.create("countDistinct", value);
			}

			@Override
			public Value<Double> cosineSimilarity(CqnValue vector1, CqnValue vector2) {
				return ScalarFunctionCall.create("cosine_similarity", vector1, vector2);
			}

			@Override
			public Value<Double> l2Distance(CqnValue vector1, CqnValue vector2) {
				return ScalarFunctionCall.create("l2distance", vector1, vector2);
			}

			@Override
			public Value<CqnVector> l2Normalize(CqnValue vector) {
				return ScalarFunctionCall.create("l2normalize", vector).type(CdsBaseType.VECTOR);
			}

			@Override
			public Value<CqnVector> vectorEmbedding(CqnValue text, CqnVector.TextType textType, String embeddingModel) {
				// The text type's enum name and the model name become constant literal arguments
				// after the text. The result is typed VECTOR, like l2Normalize.
				return ScalarFunctionCall.create("vector_embedding", text, CQL.constant(textType.name()), CQL.constant(embeddingModel))
						.type(CdsBaseType.VECTOR);
			}

			@Override
			public Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
				return ContainmentTest.create(position, value, term, caseInsensitive);
			}

			@Override
			public CqnSortSpecification sort(CqnValue value, CqnSortSpecification.Order order) {
				return SortSpecificationImpl.sort(value, order);
			}

			@Override
			public Collector<CqnPredicate, ?, CqnPredicate> withOr() {
				// Collector that folds a stream of predicates into one disjunction; withAnd does
				// the same with a conjunction.
				return Disjunction.or();
			}

			@Override
			public Collector<CqnPredicate, ?, CqnPredicate> withAnd() {
				return Conjunction.and();
			}

			@Override
			public BooleanValue booleanValue(boolean bool) {
				return CqnBoolLiteral.valueOf(bool);
			}

			@Override
			public NullValue nullValue() {
				return CqnNull.getInstance();
			}

			@Override
			public Predicate matchesPattern(CqnValue value, CqnValue pattern) {
				// The two- and three-argument overloads pass their values as a list in the order
				// value, pattern, options; the boolean overload passes the flags to a separate
				// factory.
				return MatchesPatternPredicate.create(List.of(value, pattern));
			}

			@Override
			public Predicate matchesPattern(CqnValue value, CqnValue pattern, CqnValue options) {
				return MatchesPatternPredicate.create(List.of(value, pattern, options));
			}

			@Override
			public Predicate matchesPattern(CqnValue value, CqnValue pattern, boolean caseInsensitive, boolean multilineSensitive) {
				return MatchesPatternPredicate.create(value, pattern, caseInsensitive, multilineSensitive);
			}

			@Override
			public Predicate eTag(CqnListValue values) {
				return EtagPredicate.match(values);
			}

			@Override
			public Predicate eTag(CqnValue ref, Object values) {
				// values must be a CqnListValue at runtime, otherwise the cast throws a
				// ClassCastException.
				return EtagPredicate.match(ref, (CqnListValue) values);
			}

			@Override
			public When when(CqnPredicate when) {
				// Each call starts a fresh CaseBuilder with this first condition; further branches
				// are added on the returned When.
				return CaseBuilder.create().when(when);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T extends Value<?> & CqnCaseExpression> T orElse(CqnValue val) {
				// Starts a fresh CaseBuilder and sets only its else value, so the case expression
				// has no when branches from here.
				return (T) CaseBuilder.create().orElse(val);
			}

			@SuppressWarnings("unchecked")
			@Override
			public <T extends Value<?> & CqnCaseExpression> T orElse(Object val) {
				return (T) CaseBuilder.create().orElse(val);
			}

			@Override
			public Value<Integer> length(CqnValue val) {
				return ScalarFunctionCall.create("length", val);
			}

			@Override
			public Value<Integer> indexOf(CqnValue val, CqnValue substring) {
				return ScalarFunctionCall.create("indexof", val, substring);
			}

			@Override
			public Value<String> trim(CqnValue val) {
				return ScalarFunctionCall.create("trim", val);
			}

			@Override
			public Value<String> concat(CqnValue original, CqnValue other) {
				return StringExpr.concat(original, other);
			}

			public Value<Integer> extract(CqnValue val, ChronoField field) {
				// Only six fields map to function names. Any other field throws with its name, for
				// example DAY_OF_WEEK gives "Function DAY_OF_WEEK not supported". The result is
				// typed INTEGER.
				var funcName = switch (field) {
					case YEAR -> "year";
					case MONTH_OF_YEAR -> "month";
					case DAY_OF_MONTH -> "day";
					case HOUR_OF_DAY -> "hour";
					case MINUTE_OF_HOUR -> "minute";
					case SECOND_OF_MINUTE -> "second";
					default -> throw new IllegalArgumentException("Function %s not supported".formatted(field.name()));
				};
				return ScalarFunctionCall.create(funcName, val).type(CdsBaseType.INTEGER);
			}

			@Override
			public Value<LocalDate> date(CqnValue val) {
				// Unlike the *_between functions below, date and time set an explicit CDS base
				// type on the function result.
				return ScalarFunctionCall.create("date", val)
						.type(CdsBaseType.DATE);
			}

			@Override
			public Value<LocalTime> time(CqnValue val) {
				return ScalarFunctionCall.create("time", val)
						.type(CdsBaseType.TIME);
			}

			@Override
			public Value<Integer> daysBetween(CqnValue date1, CqnValue date2) {
				return ScalarFunctionCall.create("days_between", date1, date2);
			}

			@Override
			public Value<Long> secondsBetween(CqnValue date1, CqnValue date2) {
				return ScalarFunctionCall.create("seconds_between", date1, date2);
			}

			@Override
			public Value<Integer> monthsBetween(CqnValue date1, CqnValue date2) {
				return ScalarFunctionCall.create("months_between", date1, date2);
			}

			@Override
			public Value<Integer> yearsBetween(CqnValue date1, CqnValue date2) {
				return ScalarFunctionCall.create("years_between", date1, date2);
			}

			@Override
			public Value<Long> nano100Between(CqnValue date1, CqnValue date2) {
				return ScalarFunctionCall.create("nano100_between", date1, date2);
			}
		};
	}

	@Override
	public Predicate matching(Map<String, ?> keyValueMap) {
		return ExpressionImpl.matching(keyValueMap);
	}

}
