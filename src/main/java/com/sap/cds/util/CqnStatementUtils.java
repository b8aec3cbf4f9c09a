package com.sap.cds.util;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CqnTableFunction;
import com.sap.cds.ResultBuilder;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.AssociationAnalyzer;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefBuilder;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.Subquery;
import com.sap.cds.impl.builder.model.SubqueryImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.FilterableStatement;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.SelectableValue;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnArithmeticNegation;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnCaseExpression.Case;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStringExpression;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnWindowFunc;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.CqnBuilderImpl;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.Xpr;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsArrayedTypeBuilder;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CqnStatementUtils {

	private static final Logger logger = LoggerFactory.getLogger(CqnStatementUtils.class);
	private static final Logger mtLogger = LoggerFactory.getLogger("com.sap.cds.multitenancy");

	private static final String EXPAND_USING_PARENT_KEYS = "parent-keys";

	/**
	 * Prefix of an alias used for hiding the elements which have been added by
	 * {@link #selectHidden(Collection, CqnSelect)} or
	 * {@link #selectedKeys(CqnSelect, CdsStructuredType, boolean)}.
	 */
	public static final String HIDDEN_PREFIX = "@cds4j:";
	public final static String $JSON = "$json";
	private static final CqnElementRef $TENANT = CQL.get("$tenant");
	private static final String CROSS_TENANT = "cross-tenant";

	private CqnStatementUtils() {
		// only static methods
	}

	/**
	 * Determines whether the supplied {@link CqnSelect} contains one or more
	 * {@link CqnSelectListItem}s of type {@link Expand}
	 *
	 * @param select {@link CqnSelect} to be analyzed
	 *
	 * @return {@code true}, if the {@link CqnSelect} contains one or more expand
	 *         items
	 */
	public static boolean containsExpand(CqnSelect select) {
		return select.items().stream().anyMatch(i -> i instanceof Expand);
	}

	/**
	 * Determines all selected references of the supplied {@link CqnSelect}
	 * 
	 * @param select {@link CqnSelect} to be analyzed
	 *
	 * @return stream of all selected refs (without expands)
	 */
	public static Stream<CqnSelectListValue> selectedRefs(CqnSelect select) {
		return select.items().stream()
				.filter(CqnSelectListItem::isRef)
				.map(CqnSelectListItem::asValue);
	}

	/**
	 * Checks if the supplied {@link CqnSelect} does not have any aggregation.
	 *
	 * @param select Must not be {@code null}
	 *
	 * @return {@code true} if {@link CqnSelect} contain no aggregate function
	 */
	public static boolean isNoAggregation(CqnSelect select) {
		// Requires no GROUP BY, and either no columns or at least one plain ref, nested select
		// list or star on the list.
		return select.groupBy().isEmpty() &&
				(select.items().isEmpty()
						|| select.items().stream().anyMatch(i -> i.isRef() || i.isSelectList() || i.isStar()));
	}

	/**
	 * CSN aggregation functions.
	 */
	private static final Set<String> AGGREGATE_FUNCTIONS = Set.of(
			"SUM", "MIN", "MAX", "AVERAGE", "AVG",
			"COUNT",
			"COUNTDISTINCT");

	/**
	 * Checks whether the supplied function name is an aggregation function.
	 * 
	 * @param name Function name (is case insensitive)
	 * @return {@code true} if it is an aggregation function
	 */
	public static boolean isAggregateFunction(String name) {
		// Upper-casing under Locale.US keeps the match independent of the default locale; under a
		// Turkish locale "min" would become "MİN" and not match.
		return AGGREGATE_FUNCTIONS.contains(name.toUpperCase(Locale.US));
	}

	/**
	 * Removes all expands from supplied {@link CqnSelect}
	 *
	 * @param select {@link CqnSelect} from which the items should be removed
	 *
	 * @return list of all {@link CqnExpand} objects
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<CqnExpand> removeExpands(CqnSelect select) {
		List<CqnSelectListItem> items = select.items();
		// The raw cast is needed because expand items are typed as plain select list items.
		List<CqnExpand> expands = (List<CqnExpand>) (List) items.stream().filter(CqnSelectListItem::isExpand).toList();
		// Columns are only reset when there is an expand to remove.
		if (!expands.isEmpty()) {
			((Select) select).columns(items.stream().filter(sli -> !sli.isExpand()).toList());
		}
		return expands;
	}

	/**
	 * Returns a mapping from key element names to alias names of key elements on
	 * the select list of the supplied {@code CqnSelect}.
	 * <p>
	 * In business logic it is sometimes necessary to add the key element of the
	 * model to an select list of a {@code CqnSelect}. If {@code addMissingKeys} is set to
	 * {@code true}, this method checks which key elements are missing on the select
	 * list of the supplied query. An inline column is added for each missing
	 * element. The aliases for the key elements are extracted and returned. If
	 * there are already columns of key elements on the select list of the supplied
	 * query, then the aliases of this elements will be taken from the query.
	 * <p>
	 * For example, in case of the entity "Books" and the select query
	 * {@code SELECT from bookshop.Books[stock=3]{stock}} the keys of the entity
	 * "Books" are not present on the select list. With the method all keys will be
	 * added as additional elements on the select list
	 * {@code SELECT from bookshop.Books[stock=3]{stock,@cds4j:ID,@cds4j.title}}
	 * <p>
	 * If the supplied {@code CqnSelect} already has columns for the key elements on
	 * the select list, than the map with the corresponding key mappings will be
	 * returned (ex.
	 * {@code SELECT from bookshop.Books[stock=3]{stock,ID,title as myTitle}} will
	 * return the map {@code["ID":"ID","title","myTitle"]}).
	 *
	 * @param targetType the structured CDS type containing the key elements
	 *
	 * @param select     The select query, needs to be analyzed and potentially
	 *                   fixed
	 * 
	 * @return mapping from key element names to mapped aliases. If the key
	 *         elements were added, than they will be prefixed by
	 *         {@link #HIDDEN_PREFIX}.
	 */
	public static Map<String, String> selectedKeys(CqnSelect select, CdsStructuredType targetType, boolean addMissingKeys) {
		return selected(CdsModelUtils.concreteKeyNames(targetType), select, addMissingKeys);
	}

	/**
	 * Returns a mapping from the supplied elements to alias names of elements on
	 * the select list of the supplied {@code CqnSelect}.
	 * <p>
	 * In business logic it is sometimes necessary to add an element to a select
	 * list of a {@code CqnSelect}. If {@code addMissing} is set to {@code true}, this
	 * method checks which element is missing on the select list of the supplied
	 * query. An inline column is added for each missing element. The alias of each
	 * element is taken from the supplied select query.
	 * <p>
	 * For example, in case of the entity "Books" and the select query
	 * {@code SELECT from bookshop.Books[stock=3]{stock}} of the supplied element 'title'
	 * is not present on the select list. With the method the element will
	 * be added as an additional element on the select list
	 * {@code SELECT from bookshop.Books[stock=3]{stock,title}}
	 * <p>
	 * If the supplied {@code CqnSelect} already has a column for the key elements on
	 * the select list, than the map with the corresponding mapping will be
	 * returned (ex.
	 * {@code SELECT from bookshop.Books[stock=3]{stock,title as myTitle}} will
	 * return the map {@code["title"->"myTitle"]}).
	 *
	 * @param elements   the elements which should be part of the supplied select query
	 *
	 * @param select     The select query, needs to be analyzed and potentially
	 *                   fixed
	 * 
	 * @return mapping from element names to mapped aliases. If the elements
	 *         were added, than they will be prefixed by {@link #HIDDEN_PREFIX}.
	 */
	public static Map<String, String> selected(Collection<String> elements, CqnSelect select,
			boolean addMissing) {
		List<String> missing = new ArrayList<>(elements);
		Map<String, String> aliasMapping = new HashMap<>(elements.size());
		select.items().stream()
				.flatMap(CqnSelectListItem::ofRef)
				.forEach(ref -> {
					// Only single-segment refs match. Each name is matched once, by the first
					// column selecting it, and that column's display name becomes the alias.
					if (ref.size() == 1 && missing.remove(ref.firstSegment())) {
						aliasMapping.put(ref.firstSegment(), ref.displayName());
					}
				});
		if (!missing.isEmpty()) {
			// Without addMissing, a missing element is an error and nothing is added to the
			// select.
			if (!addMissing)
				throw new CdsDataStoreException("Element(s) " + missing + " missing on the select list");
			selectHidden(missing, select);
			missing.stream().forEach(k -> aliasMapping.put(k, hiddenName(k)));
		}
		return aliasMapping;
	}

	/**
	 * Adds {@code elements} to the supplied {@code select}.
	 *
	 * @param select statement to be modified
	 * @param elements the element names which shall be added
	 */
	public static void selectHidden(Collection<String> elements, CqnSelect select) {
		SelectBuilder<?> query = (SelectBuilder<?>) select;
		elements.forEach(k -> {
			// The alias is added as a column and also excluded, so the value is read but dropped
			// from the final result.
			String alias = hiddenName(k);
			query.addItem(CQL.get(k).as(alias));
			query.addExclude(alias);
		});
	}

	/**
	 * Creates a hidden name suitable as alias to be excluded from the final result.
	 * @param k element name
	 * @return hidden name
	 */
	public static String hiddenName(String k) {
		// Dots are replaced, e.g. author.ID becomes @cds4j:author_ID.
		return HIDDEN_PREFIX + k.replace(".", "_");
	}

	/**
	 * Extracts the filter predicate for selecting the following target row,
	 * moves the key values in the SET data from {@code update} to the WHERE
	 * clause and returns the resulting WHERE clause.
	 * <p>
	 * Given the following query
	 * <pre>{@code UPDATE Books SET{ID=3, title='Faust II'}}</pre>
	 * the filter is constructed like
	 * <pre>{@code Books.ID=3}</pre>
	 *
	 * @param rowType	{@link CdsStructuredType} the target entity / structure
	 * @param update	{@link com.sap.cds.ql.Update} query
	 * @param useParameters If {@code true}, parameters are used for the values
	 *                      in the filter
	 *
	 * @return the WHERE clause for selecting the entity instance through
	 *      navigation paths and through the FROM reference of the supplied
	 *      update sub query.
	 */
	public static CqnPredicate extractTargetFilter(CdsStructuredType rowType,
			CqnUpdate update, boolean useParameters) {
		List<CqnPredicate> predicates = new ArrayList<>();
		update.where().ifPresent(predicates::add);

		// Move key fields to where clause and remove them from SET clause
		Set<String> keys = CdsModelUtils.concreteKeyNames(rowType);
		update.elements(rowType)
			.filter(keys::contains)
			.map(key -> CQL.get(key).eq(useParameters ? CQL.param(key) : update.data().get(key)))
			.forEach(predicates::add);
		// Keys are removed from every entry, so they are filtered on rather than written.
		update.entries().forEach(data -> keys.forEach(data::remove));

		return predicates.stream()
				.collect(Conjunction.and());
	}

	/**
	 * Replaces structured equality comparisons and structured ordering comparisons with a simpler form
	 * that is composed of conjunctions (AND) or disjunctions (OR).
	 *
	 * @param model  {@link CdsModel} which is used for resolving the statement
	 * @param rowType {@link CdsStructuredType} which is used to resolve simple element names
	 * @param statement statement to be modified
	 *
	 * @return {@code statement} with appropriately resolved structured comparisons
	 *
	 * @param <S> Type of the returned CQN subclass
	 */
	public static <S extends CqnStatement> S resolveStructureComparison(CdsModel model, CdsStructuredType rowType, S statement) {
		return CqnBuilderImpl.copy(statement, new StructureComparisonModifier(model, rowType), false);
	}

	/**
	 * Rewrites comparisons of structured or managed to-one elements into per-leaf comparisons,
	 * including those inside the infix filters of structured refs.
	 */
	private static class StructureComparisonModifier implements Modifier {

		private final CdsModel model;
		private final CdsStructuredType rowType;

		StructureComparisonModifier(CdsModel model, CdsStructuredType rowType) {
			this.model = model;
			this.rowType = rowType;
		}

		@Override
		public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
			List<Segment> segments = new ArrayList<>(ref.size());
			CdsStructuredType target = model.getEntity(ref.firstSegment());
			for (int i = 0; i < ref.segments().size(); i++) {
				Segment segment = ref.segments().get(i);
				// The first segment names the entity. Each later segment moves to its association
				// target, so every infix filter is rewritten against the type its own segment
				// points to.
				if (i > 0) { // first segment covered separately
					target = target.getTargetOf(segment.id());
				}
				if (segment.filter().isPresent()) {
					segments.add(CQL.refSegment(segment.id(), CQL.copy(segment.filter().get(),
							new StructureComparisonModifier(model, target))));
				} else {
					segments.add(segment);
				}
			}
			return CQL.to(segments).asRef();
		}

		@Override
		public Predicate comparison(Value<?> lhs, Operator op, Value<?> rhs) {
			// The right side is only examined when the left side is not a ref. The structured ref
			// is always passed first. Swapping sides is harmless because only symmetric operators
			// are accepted.
			if (lhs.isRef()) {
				CqnElementRef ref = lhs.asRef();
				if (isStructured(rowType, ref)) {
					return unfoldComparison(ref, op, rhs);
				}
			} else if (rhs.isRef()) {
				CqnElementRef ref = rhs.asRef();
				if (isStructured(rowType, ref)) {
					return unfoldComparison(ref, op, lhs);
				}
			}
			return CQL.comparison(lhs, op, rhs);
		}

		private Predicate unfoldComparison(CqnElementRef ref, Operator op, Value<?> other) {
			// derive connector depending on operator
			Collector<CqnPredicate, ?, CqnPredicate> connector;
			// EQ and IS must hold for every leaf, so the leaf comparisons are ANDed. NE and IS NOT
			// hold if any leaf differs, so they are ORed. Ordering operators have no meaning for
			// structures and throw.
			switch (op) {
			case EQ:
			case IS:
				connector = Conjunction.and();
				break;
			case NE:
			case IS_NOT:
				connector = Disjunction.or();
				break;
			default:
				throw badOperator(op);
			}
			// get values to compare with
			Map<String, Object> val;
			// NULL is represented by an empty map. No leaf then finds a value, and a missing value
			// is compared with NULL.
			if (other.isNullValue()) {
				val = Collections.emptyMap();
			} else if (other.isLiteral() && other.asLiteral().isStructured()) {
				val = other.asLiteral().asStructured().value();
			} else {
				throw new CqnSyntaxException("A structured element can only be compared with a structured value or with NULL");
			}
			// leaf = structured type with only non-structured elements ...
			CdsElement struct = elementOf(rowType, ref);
			// Each suffix is a path from the structured element down to a non-structured leaf.
			// Associations are not followed.
			Stream<List<String>> suffixes = ElementSelector.structureOf(struct, true, ElementSelector.NO_ASSOCIATIONS);
			boolean useFk = CdsModelUtils.managedToOne(struct.getType()); // -> instead use concatenated FK
			Stream<Predicate> preds = suffixes.map(suffix -> deepComparison(ref.segments(), suffix, op, val, useFk));
			return (Predicate) preds.collect(connector);
		}
	}

	private static CqnSyntaxException badOperator(Operator op) {
		String message = MessageFormat.format("Unsupported operator {0} for comparing structures", op);
		return new CqnSyntaxException(message);
	}

	private static Predicate deepComparison(List<? extends Segment> prefix, List<String> suffix, Operator op,
			Map<String, Object> data, boolean useFk) {
		// skip first name because same as prefix.last().id()
		suffix = suffix.subList(1, suffix.size());
		List<Segment> segments = new ArrayList<>(prefix.size() + suffix.size());
		segments.addAll(prefix);
		suffix.forEach(id -> segments.add(CQL.refSegment(id)));
		// For a managed to-one, all segment ids are joined with "_" into one flat element name,
		// e.g. author and ID give author_ID.
		ElementRef<?> ref = useFk
				? CQL.get(segments.stream().map(Segment::id).collect(Collectors.joining("_")))
				: CQL.get(segments);
		Object v = DataUtils.getPath(data, suffix.toArray(new String[suffix.size()]));
		CqnValue val = v == null ? CqnNull.NULL : CQL.val(v);
		return CQL.comparison(ref, op, val);
	}

	private static CdsElement elementOf(CdsStructuredType rowType, CqnElementRef cqnRef) {
		return CdsModelUtils.element(rowType, cqnRef);
	}

	private static boolean isStructured(CdsStructuredType rowType, CqnElementRef ref) {
		CdsElement element = CdsModelUtils.element(rowType, ref);
		CdsType type = element.getType();
		return type.isStructured() || CdsModelUtils.managedToOne(type);
	}

	/**
	 * Resolves instances of the {@code $key} pseudo elements.
	 *
	 * @param rowType	structural type of the {@link CqnStatement#ref() target ref}
	 * @param statement	statement to be modified
	 *
	 * @return the modified statement
	 *
	 * @param <S> Type of the returned CQN subclass
	 */
	public static <S extends CqnStatement, T extends S> T resolveKeyPlaceholder(CdsStructuredType rowType, S statement) {
		return CqnBuilderImpl.copy(statement, new ReplaceKeyPlaceholderModifier(rowType), false);
	}

	/**
	 * Resolves instances of the {@code $key} pseudo elements.
	 *
	 * @param rowType	structural type of the {@link CqnStatement#ref() target ref}
	 * @param statement	statement to be modified
	 */
	public static void resolveKeyPlaceholder(CdsStructuredType rowType, FilterableStatement<?, ?> statement) {
		statement.where()
			.map(w -> CQL.copy(w, new ReplaceKeyPlaceholderModifier(rowType)))
			.ifPresent(statement::where);
	}

	/**
	 * Modifier which resolves the $key values.
	 *
	 */
	private final static class ReplaceKeyPlaceholderModifier implements Modifier {

		private final CdsStructuredType rowType;
		private final Set<String> ignoredKeys = new HashSet<>(0);

		private ReplaceKeyPlaceholderModifier(CdsStructuredType rowType) {
			this.rowType = rowType;
			// The tenant discriminator may be a key, but it is not what $key stands for.
			CdsModelUtils.tenantDiscriminator(rowType).ifPresent(e -> ignoredKeys.add(e.path()));
		}

		@Override
		public CqnValue ref(CqnElementRef ref) {
			if (isKeyPlaceholder(ref)) {
				return rowType.keyElements()	// select all keys from type
					.filter(e -> !ignoredKeys.contains(e.getName()))	// except tenant discriminator or similar
					.reduce((a,b) -> { throw new CqnValidationException("The entity " + rowType + " must have a single key to be filtered with 'byId'");})	// should only be 1 left
					.map(k -> CQL.get(k.getName()))	// and return the resulting ref, for example `bookshop.Books:ID` formerly known as `$key`
					.get();
			}

			return ref;
		}

		private boolean isKeyPlaceholder(CqnElementRef ref) {
			return "$key".equals(ref.firstSegment());
		}
	}

	/**
	 * Extracts the key values set on a statement and propagates them to the where clause of the {@code update}
	 *
	 * <pre>
	 * UPDATE EntityB SET b2_id : bookID WHERE bookshop.EntityB[b1_id=4]
	 * </pre>
	 * would be equivalent to
	 * <pre>
	 * UPDATE EntityB SET b2_id : bookID WHERE bookshop.EntityB[b1_id=4].b1_id=bookID
	 * </pre>
	 * and this to
	 * <pre>
	 *   UPDATE EntityB SET b2_id : bookID WHERE b1_id=bookID AND bookshop.EntityB[b1_id=4].b1_id=bookID
	 * </pre>
	 * 
	 * @param rowType	structural type of the {@link CqnStatement#ref() target ref}
	 * @param update	statement to be modified
	 * @param useParameters If {@code true}, parameters are used for the values
	 *                      in the filter
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void moveKeyValuesToWhere(CdsStructuredType rowType, CqnUpdate update, boolean useParameters) {
		CqnPredicate filter = extractTargetFilter(rowType, update, useParameters);
		((Update) update).where(filter);
	}

	/**
	 * Creates a {@link CqnSelect select} query which counts the rows affected by the supplied update query.
	 * <p>
	 * Given the following update query:
	 * <pre>
	 * UPDATE Bookshop.EntityB b[b1_id=bookID] SET b2_id : '4' WHERE b1_id>bookID
	 * </pre>
	 * The following select is produced:
	 * <pre>
	 * SELECT count(*) as count FROM Bookshop.EntityB b[b1_id=bookID] WHERE b1_id>bookID
	 * </pre>
	 *
	 * @param update	{@link com.sap.cds.ql.Update} query
	 *
	 * @return the corresponding select query
	 */
	public static CqnSelect countAllQuery(CqnUpdate update) {
		Select<?> select = countAll(update);
		// Only the where is added. The ref keeps its infix filters, so the count covers the same
		// rows the update targets.
		update.where().ifPresent(select::where);
		return select;
	}

	/**
	 * Creates a {@link CqnSelect select} query which counts all rows which will be
	 * selected by the supplied {@link CqnReference target reference}.
	 * 
	 * @param statement 	CQN statement which specifies the rows
	 *
	 * @return the corresponding select query
	 */
	public static Select<?> countAll(CqnStatement statement) {
		CqnStructuredTypeRef ref = statement.ref();
		Select<?> select = Select.from(ref);
		select.columns(Count.ALL);
		return select;
	}

	public static interface NegationResolver extends Modifier {

		@Override
		public default Predicate negation(Predicate p) {
			// no need to encapsulate the negated predicate in brackets
			return p.not();
		}
	}

	private static class Simplifier implements NegationResolver, LogicalOperationsSimplifier {
		// just a container
	}

	/**
	 * Special {@link Modifier} which uses the Cds model to optimize expressions which work on non-nullable values.
	 *
	 * The following transformations are applied:
	 *  - IS is replaced by directly by the equality or inequality operators
	 *  - IS NULL comparisons which only non-nullable values are replaced by FALSE (condition is never fulfilled)
	 *  - IS NOT NULL comparisons which only non-nullable values are replaced by TRUE
	 */
	private static class NonNullableSimplifier extends Simplifier {

		private final CdsStructuredType rowType;

		NonNullableSimplifier(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		@Override
		public Predicate comparison(Value<?> lhs, Operator op, Value<?> rhs) {
			// The left side takes the right side's type first, and then the right side takes the
			// type of the possibly updated left side. An untyped ref on either side ends up typed
			// when the other side is typed. A ref's own model element type still takes precedence
			// over the other operand's type.
			lhs = setType(lhs, rhs.type());
			rhs = setType(rhs, lhs.type());
			Predicate predicate;
			switch (op) {
				case IS:
					predicate = optimizeIs(lhs, op, rhs);
					break;
				case IS_NOT:
					predicate = optimizeIsNot(lhs, op, rhs);
					break;
				default:
					predicate = CQL.comparison(lhs, op, rhs);
			}
			return predicate;

		}

		private Value<?> setType(Value<?> val, Optional<String> valueType) {
			if (val instanceof ElementRef) {
				// for the db the type of the expression must be clear
				// the CQN processor does not propagate the types of comparisons
				// therefore add this information already here
				@SuppressWarnings("unchecked")
				ElementRef<Object> ref = (ElementRef<Object>) val;
				if (ref.type().isEmpty()) {
					val = setRefType(valueType, ref);
				}
			}
			return val;
		}

		private Value<?> setRefType(Optional<String> valueType, ElementRef<?> ref) {
			Optional<CdsType> refType = CdsModelUtils.findElement(rowType, ref).map(CdsElementDefinition::getType);
			// Only simple types other than MAP are taken from the model. Associations and other
			// elements fall back to the other operand's type, if it has one.
			if (refType.orElse(null) instanceof CdsSimpleType st) {
				CdsBaseType t = st.getType();
				if (t != null && t != CdsBaseType.MAP) {
					return ref.type(t);
				}
			}
			// fallback for associations
			if (valueType.isPresent())
				return ref.type(valueType.get());
			return ref;
		}

		private Predicate optimizeIs(Value<?> lhs, Operator op, Value<?> rhs) {
			boolean lhsNeverNull = neverNull(lhs);
			boolean rhsNeverNull = neverNull(rhs);
			if (lhsNeverNull && rhsNeverNull) {
				// both expressions are non-null therefore me can simplify IS to simple =
				return CQL.comparison(lhs, Operator.EQ, rhs);
			} else if (lhsNeverNull && rhs.isNullValue()) {
				return CqnBoolLiteral.FALSE;
			} else if (rhsNeverNull && lhs.isNullValue()) {
				return CqnBoolLiteral.FALSE;
			} else {
				// general form - cannot be optimized
				return CQL.comparison(lhs, op, rhs);
			}
		}

		private Predicate optimizeIsNot(Value<?> lhs, Operator op, Value<?> rhs) {
			boolean lhsNeverNull = neverNull(lhs);
			boolean rhsNeverNull = neverNull(rhs);
			if (lhsNeverNull && rhsNeverNull) {
				// both expressions are non-null therefore me can simplify IS NOT to simple <>
				return CQL.comparison(lhs, Operator.NE, rhs);
			} else if (lhsNeverNull && rhs.isNullValue() || rhsNeverNull && lhs.isNullValue()) {
				// one of the operand is literal NULL and the other value is never null
				return CqnBoolLiteral.TRUE;
			} else {
				// general form - cannot be optimized
				return CQL.comparison(lhs, op, rhs);
			}
		}

		private boolean neverNull(CqnValue val) {
			// Literals count as never null.
			if (val.isLiteral()) {
				return true;
			}
			if (!val.isRef()) {
				return false;
			}
			CqnElementRef ref = val.asRef();
			// Multi-segment refs, such as paths to foreign keys, are treated as nullable.
			if (ref.size() > 1) {
				// for now fk values are ignored
				return false;
			}
			Optional<CdsElement> element = CdsModelUtils.findElement(rowType, ref);
			// Key and NOT NULL elements are never null. Elements not found in the row type are
			// treated as nullable.
			return element.map(e -> e.isNotNull() || e.isKey()).orElse(false);
		}
	}

	/**
	 * Helper interface to provide a counter for the number of affected rows of a query
	 */
	public interface Count {

		/**
		 * Counts all rows under the alias count.
		 */
		CqnSelectListItem ALL = CQL.count().as("count");

		long getCount();

	}

	/**
	 * Simplifies the supplied predicate.
	 *
	 * Currently, only empty and logical expressions are removed.
	 *
	 * @param pred	{@link CqnPredicate predicate} to be simplified
	 *
	 * @return the simplified predicate
	 */
	public static Predicate simplifyPredicate(CqnPredicate pred) {
		return ExpressionVisitor.copy(pred, new Simplifier() {});
	}

	/**
	 * Simplifies the supplied predicate by using the rowType to resolve the nullable attribute of elements.
	 *
	 * Currently, only empty and logical expressions are removed.
	 *
	 * @param rowType	{@link CdsStructuredType} which is used to resolve simple element names
	 * @param pred		{@link CqnPredicate predicate} to be simplified
	 *
	 * @return the simplified predicate
	 */
	public static Predicate simplifyPredicate(CdsStructuredType rowType, CqnPredicate pred) {
		// A null row type falls back to the simplifier without nullability knowledge.
		Simplifier simplifier = (rowType != null) ? new NonNullableSimplifier(rowType) : new Simplifier();
		return ExpressionVisitor.copy(pred, simplifier);
	}

	public static interface LogicalOperationsSimplifier extends Modifier {

		@Override
		public default Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
			if (op == CqnConnectivePredicate.Operator.AND) {
				// there is special logic to reduce conditions
				return predicates.stream().collect(Conjunction._and());
			} else {
				// there is special logic to reduce conditions
				return predicates.stream().collect(Disjunction._or());
			}
		}

		@Override
		public default CqnValue caseExpression(List<Case> cases, CqnValue defaultValue, String type) {
			List<Case> simplifiedCases = new ArrayList<>(cases.size());
			for (Case c : cases) {
				// Conditions are compared by identity with the shared constants, so only those
				// exact TRUE/FALSE instances are folded. The first TRUE case becomes the default
				// and any later cases are dropped.
				if (c.condition() == CQL.TRUE) {
					// always the same -> use this and ignore all other alternatives
					defaultValue = c.value();
					break;
				}
				if (c.condition() != CQL.FALSE) {
					// only if not always false it has to be used in the CASE clause
					simplifiedCases.add(c);
				}
			}
			// When no case is left, no CASE expression is built and the possibly replaced default
			// is returned alone.
			if (simplifiedCases.isEmpty()) {
				return defaultValue;
			}
			return Modifier.super.caseExpression(simplifiedCases, defaultValue, type);
		}
	}

	public static CqnSelect resolveStar(CqnSelect select, CdsStructuredType rowType) {
		return new ElementSelector(rowType, ElementSelector.NO_ASSOCIATIONS).resolveStar(select);
	}

	/**
	 * Resolves star into explicit column list
	 *
	 * @param items		Select list which may contain one or more star items
	 * @param excluding	names of elements to be excluded
	 * @param rowType	associated structured type
	 * @param includeAssocs	if {@code true}, managed to-one associations are included
	 *
	 * @return explicit select list without star items
	 */
	@Deprecated
	public static List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items, Collection<String> excluding,
			CdsStructuredType rowType, boolean includeAssocs) {
		ElementSelector.Filter filter = includeAssocs ? ElementSelector.TO_ONE_MANAGED : ElementSelector.NO_ASSOCIATIONS;
		return new ElementSelector(rowType, filter).resolveStar(items, excluding);
	}

	static CqnSelectListValue elementRef(List<String> ids){
		// The alias joins the ids with dots, e.g. address.city, matching the nested result path.
		String alias = ids.stream().collect(Collectors.joining("."));
		List<Segment> segments = ids.stream().map(RefSegmentImpl::refSegment).toList();
		return SelectListValueBuilder.select(ElementRefImpl.elementRef(segments, alias, null));
	}

	/**
	 * Returns select list values for the elements of the supplied {@link CdsStructuredType type}
	 * which are accepted by the supplied filter. Managed to-one associations are only considered
	 * if {@code includeAssocKeys} is {@code true}.
	 *
	 * @param type 	Type to be analyzed
	 * @param includeAssocKeys	if {@code true}, managed to-one associations are included
	 * @param filter	additional filter for elements
	 *
	 * @return a list of select items referencing the selected elements
	 */
	public static List<CqnSelectListValue> selectElements(CdsStructuredType type, boolean includeAssocKeys, java.util.function.Predicate<CdsElement> filter) {
		ElementSelector.Filter include = includeAssocKeys ? ElementSelector.TO_ONE_MANAGED : ElementSelector.NO_ASSOCIATIONS;
		// An element must pass both the association filter and the caller's filter.
		return new ElementSelector(type, e -> include.test(e) && filter.test(e))
				.elements(false)
				.map(l -> elementRef(l))
				.toList();
	}

	/**
	 * Indicates whether the supplied select items correspond to 'SELECT *'
	 *
	 * @param columns	select columns
	 *
	 * @return {@code true}	if there are no select items or if the select consists
	 * 						exactly of one star item
	 */
	public static boolean isSelectStar(List<CqnSelectListItem> columns) {
		// Unlike containsSelectStar, a star mixed with other items does not count here.
		if (columns == null || columns.isEmpty()) {
			return true;
		}
		return columns.size() == 1 && columns.get(0).isStar();
	}

	/**
	 * Returns the {@link CdsStructuredType} of the target entity the delivers the result.
	 *
	 * @param model model to use for resolving the target
	 * @param select ref based select
	 *
	 * @return	resolved entity / type
	 */
	public static CdsStructuredType targetType(CdsModel model, CqnSelect select) {
		return rowType(model, select.from());
	}

	/**
	 * Returns the row type of the entity or query which is referenced by the supplied source.
	 *
	 * @param model model to use for resolving the target
	 * @param source  ref based structured type ref or sub query
	 *
	 * @return	resolved entity / type
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSource source) {
		if (source == null) {
			// exception for insert values without source
			return emptyRow();
		}
		if (source.isSelect()) {
			return rowType(model, source.asSelect());
		}
		if (source.isTableFunction()) {
			CqnTableFunction tableFunction = source.asTableFunction();
			// A table function's row type is derived from its source's row type.
			CdsStructuredType baseRowType = rowType(model, tableFunction.source());
			return tableFunction.rowType(baseRowType);
		}
		CqnStructuredTypeRef ref = source.asRef();
		return CdsModelUtils.entity(model, ref);
	}

	/**
	 * Returns the target entity or structured type of the supplied {@link CqnSelect}.
	 *
	 * If the FROM clause of the select starts with the path segment {@code $outer}, then
	 * the later segments are resolved with the outerType, thus the supplied type needs to be
	 * non-null in this case.
	 *
	 * @param model     model to use for resolving the target
	 * @param select    {@link CqnSelect} which is analyzed
	 * @param outerType row {@link CdsStructuredType} from an outer query, not {@code null} if
	 *                  {@code select} is a correlated sub query
	 *
	 * @return	resolved entity / type of the FROM clause in the {@code select}
	 */
	public static CdsStructuredType target(CdsModel model, CqnSelect select, CdsStructuredType outerType) {
		// REVISIT: also check operator (union etc.) and the left legs?
		if (select.from().isRef()) {
			String root = select.from().asRef().firstSegment();
			// Under $outer, the path after $outer is resolved from the outer row type. Without an
			// outer type, $outer is resolved like any other entity name.
			if (outerType != null && "$outer".equals(root)) {
				List<Segment> segments = select.from().asRef().segments();
				return CdsModelUtils.entity(outerType, segments.subList(1, segments.size()));
			}

			return CdsModelUtils.entity(model, select.from().asRef());
		}
		return rowType(model, select.from());
	}

	/**
	 * Returns the target entity or structured type the delivers the select result.
	 *
	 * @param model model to use for resolving the target
	 * @param query select to be analyzed
	 *
	 * @return	resolved entity / type which describes the result set returned by the supplied select query
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSelect query) {
		CdsStructuredType targetType;
		CqnSource source = query.from();

		if (source.isRef()) {
			// For select * without exclusions, the entity type itself is returned without copying;
			// transformations still apply.
			if (isSelectStar(query.items()) && query.excluding().isEmpty()) {
				// avoid copying of target type
				targetType = CdsModelUtils.entity(model, source.asRef());
				return applyTransformations(targetType, query);
			}
			targetType = CdsModelUtils.entity(model, source.asRef());
		} else if (source.isSelect()) {
			targetType = rowType(model, source.asSelect());
		} else if (source.isTableFunction()) {
			targetType = rowType(model, source.asTableFunction());
		} else {
			throw new UnsupportedOperationException("Joins are not supported");
		}
		// Transformations change the source type before the select list is projected onto it.
		targetType = applyTransformations(targetType, query);
		return rowType(targetType, query.items(), query.excluding()).build();
	}

	private static CdsStructuredType applyTransformations(CdsStructuredType type, CqnSelect query) {
		for (CqnTransformation t : query.transformations()) {
			type = t.rowType(type);
		}
		return type;
	}

	/**
	 * Returns a structured type which contains the supplied base type elements
	 * plus the additional list of entity elements appended
	 *
	 * @param baseRowType	structured type the elements should be added to or {@code null}
	 * @param additional	CDS element the should be added or overwrite an existing elements with the same name
	 *
	 * @return base row type with added elements or overridden elements if a similarly named elements exist
	 */
	public static CdsStructuredType addElementsTo(CdsStructuredType baseRowType, List<? extends CdsElementDefinition> additional) {
		CdsStructuredTypeBuilder<?> structBuilder = new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.ENTITY, null);
		if (baseRowType != null) {
			baseRowType.elements()
			.map(CdsElementBuilder::copy)
			.forEach(structBuilder::addElement);
			baseRowType.annotations().forEach(structBuilder::annotation);
		}
		additional.forEach(structBuilder::addElement);
		return structBuilder.build();
	}

	/**
	 * Returns a structured type which contains the supplied base type elements
	 * plus the additional entity elements appended
	 *
	 * @param baseRowType	structured type the elements should be added to or {@code null}
	 * @param additional	CDS element the should be added or overwrite an existing elements with the same name
	 *
	 * @return base row type with added elements or overridden elements if a similarly named elements exist
	 */
	public static CdsStructuredType addElementsTo(CdsStructuredType baseRowType, CdsElementDefinition... additional) {
		return addElementsTo(baseRowType, List.of(additional));
	}

	private static CdsStructuredType emptyRow() {
		return new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.ENTITY, null).build();
	}

	private static CdsStructuredTypeBuilder<?> rowType(CdsStructuredType targetType, List<CqnSelectListItem> items, Collection<String> excluding) {
		CdsStructuredTypeBuilder<?> structBuilder = new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.ENTITY, null);
		// An empty select list means all concrete non-association elements minus the excluded
		// ones. Otherwise only value items are checked against excluding, by display name.
		if (items.isEmpty()) {
			targetType.concreteNonAssociationElements()
				.filter(e -> !excluding.contains(e.getName())) // remove all excluded elements
				.forEach(e -> addElements(structBuilder, targetType, CQL.get(e.getName())));
		} else {
			items.stream()
				.filter(i -> !i.isValue() || !excluding.contains(i.asValue().displayName())) // remove all excluded elements
				.forEach(i -> addElements(structBuilder, targetType, i));
		}
		targetType.annotations().forEach(structBuilder::annotation);
		return structBuilder;
	}

	/**
	 * Returns an entity representation for the supplied select items.
	 *
	 * @param targetType	structured type to be used as basis
	 * @param items	select list
	 *
	 * @return	target type
	 */
	public static CdsStructuredType rowType(CdsStructuredType targetType, List<CqnSelectListItem> items) {
		return rowType(targetType, items, List.of()).build();
	}

	private static void addElements(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType type, CqnSelectListItem sli) {
		if (sli.isStar()) {
			type.concreteNonAssociationElements()
				.map(CdsElementBuilder::copy)
				.forEach(structBuilder::addElement);
			type.associations()
				.filter(a -> !CdsModelUtils.isReverseAssociation(a))
				.map(CdsElementBuilder::copy)
				.forEach(structBuilder::addElement);
		} else if (sli.isValue()) {
			CqnSelectListValue slv = sli.asValue();
			String displayName = slv.displayName();
			// Items without a display name add no element.
			if (displayName != null) {
				addElement(structBuilder, type, slv, displayName);
			}
		} else if (sli.isSelectList()) {
			addSelectListElements(structBuilder, type, sli.asSelectList());
		} else {
			throw new UnsupportedOperationException("Unsupported item type " + sli);
		}
	}

	private static void addElement(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType root, CqnSelectListValue slv, String displayName) {
		CqnValue val = slv.value();
		CdsElementBuilder<?> builder;
		if (val.isRef()) {
			CdsElement element = CdsModelUtils.element(root, val.asRef());
			builder = CdsElementBuilder.copy(element);
		} else {
			// A computed value gets its inferred simple type, or the undefined type when inference
			// fails.
			CdsSimpleType type = getCdsType(root, val)
					.map(CdsSimpleTypeBuilder::simpleType)
					.orElse(CdsSimpleTypeBuilder.undefinedType());
			builder = CdsElementBuilder.element(displayName).type(type);
		}
		addElement(structBuilder, builder, displayName);
	}

	private static void addElement(CdsStructuredTypeBuilder<?> outer, CdsElementBuilder<?> element, String displayName) {
		// Dotted names become nested structured elements. For example, author.name puts element
		// name inside a structured element author, which is created once and reused for later
		// author.* names.
		int i = displayName.indexOf('.');
		if (i == -1) {
			// leaf - set name and authoritatively add!
			element.name(displayName);
			outer.addElement(element);
		} else {
			// compute absent => persist element no matter what
			String prefix = displayName.substring(0, i);
			CdsElementBuilder<?> structuredElement = outer.putStructuredElementIfAbsent(prefix, CqnStatementUtils::structuredElement);
			String suffix = displayName.substring(i + 1);
			CdsStructuredTypeBuilder<?> inner = (CdsStructuredTypeBuilder<?>) structuredElement.getTypeBuilder();
			addElement(inner, element, suffix);
		}
	}

	private static CdsElementBuilder<?> structuredElement(String name) {
		return new CdsElementBuilder<>(Collections.emptyList(), name,
				new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.TYPE, null),
				false, false, false, false, null, null);
	}

	private static void addSelectListElements(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType root, CqnSelectList selectList) {
		List<? extends Segment> refSegments = selectList.ref().segments();
		// retrieve the type of selected association
		CdsStructuredType target = root;
		if (!refSegments.isEmpty()) {
			// Only the first segment is checked for *; the rest of the path is resolved from the
			// root type.
			if (refSegments.get(0).id().equals("*")) {
				// specifies all associations -> no common type!
				return;
			}

			target = CdsModelUtils.target(root, refSegments);
		}

		// compute elements for the supplied select list respecting its complete path
		if (selectList.isInline()) {
			for (CqnSelectListItem itm : selectList.items()) {
				addElements(structBuilder, target, itm);
			}
		} else if (selectList.isExpand()) {
			CdsStructuredTypeBuilder<?> typeBuilder = rowType(target, selectList.items(), Collections.emptyList());

			// to-one -> simple path navigation, to-many -> arrayed
			CdsType type = isToOnePath(root, refSegments) ? typeBuilder.build()
					: CdsArrayedTypeBuilder.arrayedType(typeBuilder);
			CdsElementBuilder<?> eb = CdsElementBuilder.element(selectList.asExpand().displayName()).type(type);
			structBuilder.addElement(eb);
		} else {
			throw new UnsupportedOperationException("Unsupported select list type: " + selectList);
		}
	}

	/**
	 * Returns {@code true} if the supplied select item list is a select-all list.
	 * <p>
	 * A select-all lists specifies no items or a star as the only items.
	 *
	 * @param items	select items
	 *
	 * @return {@code true} for select-all lists, {@code false} otherwise
	 */
	public static boolean containsSelectStar(List<CqnSelectListItem> items) {
		if (items == null || items.isEmpty())
			return true;
		// Any star item counts, even next to other items.
		return items.stream().anyMatch(CqnSelectListItem::isStar);
	}

	/**
	 * Unfolds all nested inline elements in the supplied select statement.
	 *
	 * @param select	statement to be modified
	 * @param root		base type
	 */
	public static void unfoldInline(Select<?> select, CdsStructuredType root) {
		AllElementsResolver resolver = new AllElementsResolver(root);
		// An inline * under a prefix expands to the concrete non-association elements of the type
		// reached by following that prefix.
		List<CqnSelectListItem> unfolded = select.items().stream().flatMap(c -> c.unfold(resolver::mapPrefixToAllElements))
				.collect(Collectors.toList());
		select.columns(unfolded);
	}

	/**
	 * Replaces path references with corresponding thin path (where possible).
	 *
	 * @param select	select query
	 * @param root		root entity
	 *
	 * @return same select query but with all paths (prefix ~ associations) replaced to corresponding
	 * 			foreign keys (if available)
	 */
	public static Select<?> resolveFkPaths(Select<?> select, CdsStructuredType root) {
		return CQL.copy(select, new Modifier() {

			// ensures that each alias is preserved
			Map<CqnElementRef, String> aliasMapping = new IdentityHashMap<>();

			@Override
			public CqnSelectListItem selectListValue(SelectableValue value, String alias) {
				// A hit is only possible for a ref instance created by fkRef. All other unaliased
				// refs keep a null alias.
				if (alias == null && value.isRef()) {
					// REVISIT: how to set alias using value modifier?
					alias = aliasMapping.get(value.asRef());
				}
				return Modifier.super.selectListValue(value, alias);
			}

			@Override
			public CqnElementRef ref(CqnElementRef ref) {
				// Context refs and $main-rooted refs are left alone. Single-segment refs have
				// nothing to shorten.
				if (ref.size() > 1 && !CdsModelUtils.isContextElementRef(ref) && !"$main".equals(ref.firstSegment())) {
					// path -> look for replaceable FK
					return resolveFkPaths(ref);
				}
				return ref;
			}

			private CqnElementRef resolveFkPaths(CqnElementRef ref) {
				// traverse path & check for to-one paths whose FK is an element (managed)
				CdsStructuredType entity = root;
				CdsElement lastAssoc = null;
				int fkStartIndex = 0; // all segments >= fkStartIndex are part of the FK

				// Walks the path while tracking the last to-one association and where the
				// foreign-key part of the name begins. For Books.author.ID, where ID is a managed
				// key of author, the result is Books.author_ID.
				for (int i=0; i<ref.segments().size(); i++) {
					Segment segment = ref.segments().get(i);
					if (segment.filter().isPresent()) {
						// first get partial path rewriting right, avoid difficult combinations
						return ref;
					}

					String seg = segment.id();
					// Compared against the entity reached so far, so a leading entity-name segment
					// is skipped without changing the type.
					if (seg.equals(entity.getQualifiedName())) {
						// entity name prefix -> next path segment
						continue;
					}

					CdsElement element = entity.getElement(seg);
					CdsType type = element.getType();
					if (type.isAssociation()) {
						if (!CdsModelUtils.isSingleValued(type)) {
							// to-many can never be a FK
							return ref;
						}
						// Only a non-key association moves the start of the foreign-key part. A
						// key association leaves the start where the previous non-key association
						// put it.
						if (!element.isKey()) {
							fkStartIndex = i; // first segment of FK
						}
						lastAssoc = element;
						entity = type.as(CdsAssociationType.class).getTarget();
					} else if (type.isSimple()) {
						if (lastAssoc == null) {
							// path does not contain any association
							return ref;
						}
						CdsAssociationType assocType = lastAssoc.getType();
						int fkStart = fkStartIndex;
						// The path is shortened only if the simple element matches one of the
						// association's foreign-key refs by path. Otherwise the navigation path is
						// kept.
						return assocType.refs() // check if simple element path is FK
								.filter(r -> seg.equals(r.path()))
								.findAny() // should have simple-element FK
								.map(e -> fkRef(ref, e, fkStart))
								.orElse(ref);
					} else {
						// element is neither an association nor simple
						return ref;
					}
				}

				// ref is path without FK
				return ref;
			}

			private CqnElementRef fkRef(CqnElementRef path, CqnElementRef fk, int fkStart) {
				StringBuilder sb = new StringBuilder();
				List<Segment> segments = path.segments();
				for (int i=0; i<segments.size()-1; i++) {
					sb.append(segments.get(i).id());
					// Segments before the foreign-key start keep "." and later ones get "_". For
					// [Books, author, ID] with the start at 1, this gives "Books." + "author_" +
					// "ID".
					sb.append(i < fkStart ? "." : "_"); // FK segments are "_" separated
				}
				sb.append(fk.displayName());
				CqnElementRef fkRef = CQL.get(sb.toString());
				// Keyed by the identity of the new ref, so only this exact instance gets the
				// original path's display name back as its alias in selectListValue.
				aliasMapping.put(fkRef, path.displayName());
				return fkRef;
			}
		});
	}

	/**
	 * Simplifies the supplied select statement by applying various transformations using the supplied row type.
	 *
	 * @param rowType {@link CdsStructuredType} which is used for looking up simple element references
	 * @param select  {@link CqnSelect} which is modified
	 */
	public static void simplify(CdsStructuredType rowType, Select<?> select) {
		Modifier modifier = new NonNullableSimplifier(rowType);
		select.columns(ExpressionVisitor.copy(select.items(), modifier));

		select.where().map(w -> CQL.copy(w, modifier)).ifPresent(select::where);

		if (!select.orderBy().isEmpty()) {
			// order is important, but order by elements for specified constants are
			// pointless and not allowed
			List<CqnSortSpecification> sortSpecs = new ArrayList<>(select.orderBy());
			sortSpecs.removeIf(sp -> sp.value().isLiteral());
			// The order by is only replaced when an entry was removed.
			if (sortSpecs.size() != select.orderBy().size()) {
				// replace with the reduced list
				select.orderBy(sortSpecs);
			}
		}
	}

	/**
	 * Resolves expand to-one paths on top level or on any expand.
	 *
	 * <ul>
	 * <li> if {@code e1} is a to-one association, following expands
	 *         <pre>{@code E[ID=123]{e1.e2{*},e3{*}}}</pre>
	 *      supply the same data as the expands
	 *         <pre>{@code E[ID=237]{e1.e2{*},e1.e3{*}}}</pre>
	 * <li> nested to-one path like
	 *         <pre>{@code E[ID=123]{e1.e2}}</pre>
	 *      resolves to
	 *         <pre>{@code E[ID=123]{e1{e2}}}</pre>
	 * <li> expand of to-one assocs is resolved like
	 *         <pre>{@code E[ID=123]{e1{e2{f{*},g{*}}},e2{g{*},h{*}}}}</pre>
	 *      into
	 *         <pre>{@code E[ID=123]{e1{e2{f,g{*}+h{*}}}}}</pre>
	 * <li> paths/expands beyond to-many associations are not touched!
	 * </ul>
	 *
	 * @param model         service model
	 * @param select        query to be analyzed
	 * @param target		row type of the entities returned by the select
	 * @param filter		filter for associations to be used
	 *
	 * @return select query where the to-one subpaths have been resolved as expands
	 */
	public static Select<?> resolveExpands(CdsModel model, Select<?> select, CdsStructuredType target, ElementSelector.Filter filter) {
		resolveExpandAllAssociations(select, target);
		return CQL.copy(select, new ExpandToOneResolver(model, target, null, filter));
	}


	/**
	 * Resolves expand * to expand all associations.
	 *
	 * @param select query to be modified
	 * @param type row-type wiht associations
	 */
	private static void resolveExpandAllAssociations(Select<?> select, CdsStructuredType type) {
		boolean resolved = false;
		List<CqnSelectListItem> items = new ArrayList<>(select.items());
		Iterator<CqnSelectListItem> iter = items.iterator();
		while(iter.hasNext()) {
			CqnSelectListItem sli = iter.next();
			if (sli.isExpand() && sli.asExpand().ref().firstSegment().equals("*")) {
				resolved = true;
				iter.remove();
				// Only the first expand * is replaced. It becomes one expand per association of
				// the type, appended at the end of the list.
				type.associations().forEach(a -> items.add(CQL.to(a.getName()).expand()));
				break;
			}
		}
		// if expand * is replaced set the new items
		if (resolved) {
			select.columns(items);
		}
	}

	private static class AllElementsResolver {

		private CdsStructuredType rowType;

		AllElementsResolver(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		private Stream<String> mapPrefixToAllElements(List<? extends Segment> prefix) {
			CdsStructuredType currentEntity = rowType;
			for(Segment seg : prefix) {
				currentEntity = currentEntity.getTargetOf(seg.id());
			}
			return currentEntity.concreteNonAssociationElements().map(CdsElementDefinition::getName);
		}
	}

	/**
	 * Analyzes the supplied path from the {@code rowType} and indicates
	 * if the path contains to-many associations or not.
	 *
	 * @param rowType	base type
	 * @param segments	segments which set the path
	 *
	 * @return	{@code true} if all associations (if exist) are to-one
	 */
	public static boolean isToOnePath(CdsStructuredType rowType, List<? extends Segment> segments) {
		CdsStructuredType rt = rowType;
		for (Segment seg : segments) {
			String assoc = seg.id();
			// A * path has no single target and never counts as to-one.
			if (assoc.equals("*")) {
				return false;
			}
			CdsType type = rt.getElement(assoc).getType();
			if (type.isAssociation() && !CdsModelUtils.isSingleValued(type)) {
				return false;
			}
			// Structured elements are descended into; a simple element ends the check with false.
			// An empty path counts as to-one.
			if (type.isStructured()) {
				rt = type.as(CdsStructuredType.class);
			} else if (type.isAssociation()) {
				rt = rt.getTargetOf(assoc);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Analyzes the supplied path starting with the {@code rowType} and indicates
	 * if the path contains to-many associations or not.
	 *
	 * @param rowType	base type
	 * @param segments	segments which set the path
	 *
	 * @return	{@code true} if all associations (if exist) are one-to-many
	 */
	public static boolean isOneToManyPath(CdsStructuredType rowType, List<? extends Segment> segments) {
		CdsStructuredType rt = rowType;
		boolean toMany = false;
		for (Segment seg : segments) {
			String assoc = seg.id();
			// A * or a many-to association ends the check with false. The path is one-to-many once
			// any to-many association occurs.
			if (assoc.equals("*") || CdsModelUtils.isManyTo(rt.getElement(assoc).getType())) {
				return false;
			}
			if (!toMany && !CdsModelUtils.isSingleValued(rt.getElement(assoc).getType())) {
				toMany = true;
			}
			rt = rt.getTargetOf(assoc);
		}
		return toMany;
	}

	/**
	 * Resolves to-one path in expand items as sub-expands.
	 *
	 */
	final static class ExpandToOneResolver implements Modifier {

		private final CdsModel model;
		private final CdsStructuredType rowType;
		final String prefix;
		final ElementSelector.Filter filter;

		ExpandToOneResolver(CdsModel model, CdsStructuredType rowType, String prefix, ElementSelector.Filter filter) {
			this.model = model;
			this.rowType = rowType;
			this.prefix = prefix;
			this.filter = filter;
		}

		@Override
		public CqnSelectListItem expand(CqnExpand expand) {
			CqnStructuredTypeRef ref = expand.ref();
			CdsElement element = CdsModelUtils.element(rowType, ref.segments());
            // The annotation value parent-keys keeps the expand unchanged.
            String expandMethod = element.getAnnotationValue("@cds.java.expand.using", "");
			if (expandMethod.equals(EXPAND_USING_PARENT_KEYS)) {
                if (logger.isDebugEnabled()) {
                	logger.debug("Expand to-one {} using parent-keys (annotation)", ref);
                }
                return expand;
            }

			List<? extends Segment> segments = ref.segments();
			if (!isToOnePath(rowType, segments)) {
				// paths containing to-many associations are not resolved
				return expand;
			}

			CdsElement assoc = CdsModelUtils.element(rowType, segments);
			CdsEntity target = assoc.getType().as(CdsAssociationType.class).getTarget();
			if (CdsModelUtils.isVirtualEntity(model, target)) {
				// virtual target - cannot optimize
				return expand;
			}

			// only expands which select element references can be flattened
			List<CqnSelectListItem> resolved = new ElementSelector(target, filter).resolveStar(expand.items());
			if (! selectsRefsOnly(target, resolved)) {
				// cannot optimize expands containing exotic stuff
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot optimize to-one {} expand because there are no element references on the expand item list", ref);
				}
				return expand;
			}

			return resolveToOneExpand(model, assoc, expand.ref(), resolved, expand.alias().orElse(null));
		}

		/**
		 * An expand * has no single target and blocks flattening.
		 */
		private static boolean isExpandAll(CqnExpand exp) {
			return exp.ref().firstSegment().equals("*");
		}

		private boolean selectsRefsOnly(CdsStructuredType target, List<CqnSelectListItem> items) {
			return items.stream().allMatch(i -> isConcreteRef(target, i));
		}

		private boolean isConcreteRef(CdsStructuredType target, CqnSelectListItem i) {
			if (i.isExpand()) {
				CqnExpand exp = i.asExpand();
				if (isExpandAll(exp)) {
					return false;
				}
				CdsStructuredType expTarget = CdsModelUtils.target(target, exp.ref().segments());
				List<CqnSelectListItem> items = new ElementSelector(expTarget, filter).resolveStar(exp.items());
				return selectsRefsOnly(expTarget, items);
			} else if (i.isValue()) {
				CqnValue value = i.asValue().value();
				if (value.isRef()) {
					CdsElement element = CdsModelUtils.element(target, value.asRef());
					// A virtual simple element counts as a plain ref only without a default value.
					// With a default, the expand is not flattened.
					if (element.isVirtual() && element.getType().isSimple()) {
						return element.defaultValue().isEmpty();
					}
					return true;
				}
				// A computed value qualifies only if it uses at least one element ref; a
				// constant-only value does not.
				return usesRef(value);
			}
			return false;
		}

		/**
		 * Indicates whether the supplied value is or contains a {@link CqnElementRef}.
		 *
		 * @param value	value to be analyzed
		 *
		 * @return {@code true} if a {@link CqnElementRef} is used, {@code false} otherwise
		 */
		private boolean usesRef(CqnValue value) {
			AtomicBoolean usesRef = new AtomicBoolean(false);
			value.accept(new CqnVisitor() {
				@Override
				public void visit(CqnElementRef elementRef) {
					usesRef.set(true);
				}
			});
			return usesRef.get();
		}

		private CqnSelectListItem resolveToOneExpand(CdsModel model, CdsElement assoc, CqnStructuredTypeRef ref, List<CqnSelectListItem> items, String expandAlias) {
			CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
			Set<String> keyNames = CdsModelUtils.concreteKeyNames(target);
			// select all columns from associations and label with assoc name
			String refPath = expandAlias != null ? expandAlias : ref.path();

			items = new ElementSelector(target, ElementSelector.TO_ONE_MANAGED) // apply filter
					.resolveStar(items);
			// remove virtual elements -> no need to read them
			items = removeVirtualElements(items, target);

			// validate if we have to add the key - initial concrete key is used as fallback
			// value
			AtomicBoolean containsKey = new AtomicBoolean(false);
			items = ExpressionVisitor.copy(items, new Modifier() {

				@Override
				public CqnSelectListValue selectListValue(SelectableValue value, String alias) {
					if (value.isExpression()) {
						value = ExpressionVisitor.copy(value, new NegationResolver() {
							@Override
							public CqnElementRef ref(CqnElementRef ref) {
								// The expand becomes an inline on the parent, so refs inside
								// expressions must be relative to the parent. With refPath author,
								// a ref name becomes author.name, further prefixed when this
								// resolver has a prefix.
								return CQL.get(prefix(refPath) + "." + ref.path());
							}
						});
					} else if (!containsKey.get() && value.isRef() && keyNames.contains(value.asRef().lastSegment())) {
						// REVISIT: because element names of select list are not qualified
						containsKey.set(true);
					}
					String expandName = expandAlias != null ? expandAlias : ref.lastSegment();
					// An explicit alias wins; otherwise the ref's last segment is used.
					String elementName = alias != null ? alias : value.asRef().lastSegment();
					// The column is aliased as expandName.elementName, e.g. author.name, or
					// author.t for "title as t". The dotted alias is split into nested elements
					// when the row type is built.
					return value.as(prefix(expandName) + "." + elementName);
				}

				final String prefix(String name) {
					return ExpandToOneResolver.this.prefix != null ? ExpandToOneResolver.this.prefix + "." + name : name;
				}

				@Override
				public CqnSelectListItem expand(CqnExpand expand) {
					CqnStructuredTypeRef expRef = expand.ref();
					// A nested expand is renamed to its parent-level path, e.g. author.books. Its
					// order by, limit and inline count are kept.
					String alias = prefix(refPath) + "." + expand.alias().orElse(expRef.lastSegment());
					expand = CQL.to(expand.ref().segments())
							.as(alias)
							.expand(expand.items())
							// keep limit and orderBy of the expand
							.orderBy(expand.orderBy())
							.limit(expand.top(), expand.skip())
							// keep the inline count request of the expand
							.inlineCount(expand.hasInlineCount());

					// A nested to-one expand is resolved again against the target, so chains of
					// to-one expands are flattened step by step.
					if (isToOnePath(target, expRef.segments())) {
						// resolve subsequent to-one expands
						return new ExpandToOneResolver(model, target, null, ExpandToOneResolver.this.filter)
								.expand(expand);
					}
					return expand;
				}
			});
			// If no key of the target is on the list, the first key name is inserted at the front
			// with the alias expandName.?. This way every inlined target row carries a key column.
			if (!containsKey.get() && !keyNames.isEmpty()) {
				String alias = expandAlias != null ? expandAlias : ref.lastSegment();
				// we simply use the first element ... we need just any marker
				items.add(0, CQL.get(keyNames.iterator().next()).as(alias + ".?"));
			}
			return CQL.to(ref.segments()).inline(items);
		}
	}

	/**
	 * Returns {@code true} if the supplied select item refers to an element which is the 'MediaType' element of the same entity.
	 *
	 * @param type base type for resolving the supplied item
	 * @param sli item to be checked
	 *
	 * @return {@code true} if the item represents a reference to an element which has 'MediaType' annotation
	 */
	public static boolean isMediaType(CdsStructuredType type, CqnSelectListItem sli) {
		if (! sli.isRef()) {
			return false;
		}
		CdsElement element = CdsModelUtils.element(type, sli.asRef());
		return element.findAnnotation("Core.MediaType").isPresent();
	}

	static <T extends CqnStatement> List<Map<String, Object>> getEntries(T s) {
		// Statements without entries, such as select and delete, get an empty list.
		if (s.isInsert()) {
			return s.asInsert().entries();
		}
		if (s.isUpdate()) {
			return s.asUpdate().entries();
		}
		if (s.isUpsert()) {
			return s.asUpsert().entries();
		}
		return Collections.emptyList();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends CqnStatement> void setEntries(T s, List<Map<String, Object>> entries) {
		// Only builder instances are updated; other statements keep their entries.
		if (s instanceof XsertBuilder builder) {
			builder.setEntries(entries);
		} else if (s instanceof UpdateBuilder builder) {
			builder.entries(entries);
		}
	}

	/**
	 * Creates predicate for correlation with outer query.
	 *
	 * @param target type of the sub query
	 *
	 * @return predicate from the supplied sub query type to the outer query table
	 */
	public static CqnPredicate linkKeysToOuterQuery(CdsStructuredType target) {
		// Keys are sorted so the predicate has a stable order. Each key K gives $outer.K = K, and
		// these are ANDed.
		Stream<String> sorted = CdsModelUtils.concreteKeyNames(target).stream().sorted();
		return outer2inner(sorted);
	}

	private static CqnPredicate outer2inner(Stream<String> sorted) {
		return sorted.map(n -> outerToInner(n))
				.collect(Conjunction.and());
	}

	private static CqnPredicate outerToInner(String name) {
		CqnElementRef outer = ElementRefImpl.elementRef("$outer", name);
		CqnElementRef inner = ElementRefImpl.elementRef(name);
		return ComparisonPredicate.eq(outer, inner);
	}

	private static List<CqnSelectListItem> removeVirtualElements(List<CqnSelectListItem> items, CdsStructuredType rowType) {
		List<CqnSelectListItem> slis = items.stream().filter(i -> !isVirtual(i, rowType)).collect(Collectors.toList());
		// The input list itself is returned when nothing was removed.
		return slis.size() < items.size() ? slis : items;
	}

	/**
	 * Removes all elements from the supplied select that are virtual
	 *
	 * @param select	statement to be modified
	 * @param rowType	row type defining the virtual elements
	 * @param removeFromColumns if {@code true} the statement will be modified
	 *                          and its {@code columns/items} will be filtered
	 */
	public static void removeVirtualElements(Select<?> select, CdsStructuredType rowType, boolean removeFromColumns) {
		if (removeFromColumns) {
			select.columns(select.items().stream().filter(i -> !isVirtual(i, rowType)).toList());
		}
		// Order by and group by are always filtered; the columns only when requested.
		select.orderBy(select.orderBy().stream().filter(o -> !isVirtual(o.value(), rowType)).collect(Collectors.toList()));
		select.groupBy(select.groupBy().stream().filter(i -> !isVirtual(i, rowType)).collect(Collectors.toList()));
	}

	/**
	 * Returns {@code true} if the select item is virtual and can be ignored for select from db.
	 *
	 * @param i	select item to be analyzed
	 * @param rowType	row type defining the virtual elements
	 *
	 * @return {@code true}	if the select item is virtual
	 */
	private static boolean isVirtual(CqnSelectListItem i, CdsStructuredType rowType) {
		// Only value items can be virtual; stars, expands and inlines are kept.
		return i.isValue() && isVirtual(i.asValue().value(), rowType);
	}

	/**
	 * Returns {@code true} if the value is based on virtual elements.
	 *
	 * @param value	value to be analyzed
	 * @param rowType	row type defining the virtual elements
	 *
	 * @return {@code true}	if the value is based on at least one virtual element
	 */
	private static boolean isVirtual(CqnValue value, CdsStructuredType rowType) {
		if (value.isRef()) {
			List<Segment> segments = value.asRef().segments();
			int startIndex = 0;
			// Only with more than one segment is a leading entity name or break-out prefix
			// skipped.
			if (segments.size() > 1) {
				// break-out prefix is ignored here
				String firstSegmentId = segments.get(0).id();
				if (firstSegmentId.equals(rowType.getQualifiedName()) || CdsConstants.BREAK_OUT_REF.contains(firstSegmentId)) {
					startIndex = 1;
				}
			}
			// Every prefix is checked, e.g. for a.b.c the paths a, a.b and a.b.c. A path through
			// any virtual element counts as virtual.
			for (int i = startIndex + 1; i <= segments.size(); i++) {
				if (CdsModelUtils.element(rowType, segments.subList(startIndex, i)).isVirtual()) {
					return true;
				}
			}
		}
		return false;
	}

	public static Stream<CqnExpand> toManyExpands(CdsStructuredType type, List<? extends CqnSelectListItem> items) {
		return items.stream()
				.filter(CqnSelectListItem::isExpand)
				.map(CqnSelectListItem::asExpand)
				.filter(e -> !isToOnePath(type, e.ref().segments()));
	}

	/**
	 * Returns the main reference of the supplied select statement. This reference is
	 * suitable for targeted insert, update or delete.
	 * 
	 * The where clause of the select is added to the infix filter of the target segment.
	 *
	 * @param select select statement
	 *
	 * @return reference for the supplied select statement, {@code null} for indirect selects
	 */
	public static CqnStructuredTypeRef targetRef(CqnSelect select) {
		if (select.from().isRef()) {
			return whereToInfixFilter(select.ref(), select.where()).asRef();
		}
		return null;
	}

	/**
	 * Returns the target reference of the supplied update statement as infix filter.
	 *
	 * @param update statement to convert to a target reference with infix filter
	 *
	 * @return type reference corresponding to the update statement
	 */
	public static StructuredType<?> targetRef(CqnUpdate update) {
		return whereToInfixFilter(update.ref(), update.where());
	}

	/**
	 * Converts the where predicate to infix filter(s)
	 * 
	 * @param ref   reference with optional infix filter
	 * @param where optional where predicate
	 * @return typeref with all source elements plus where as target infix
	 */
	private static StructuredType<?> whereToInfixFilter(CqnStructuredTypeRef ref, Optional<CqnPredicate> where) {
		StructuredType<?> reference = CQL.to(RefSegmentBuilder.copy(ref.segments()));
		where.ifPresent(w -> {
			// The where is ANDed into the target segment's filter, with TRUE standing in when
			// there is none. For example, Books[ID=1] with where stock>0 filters on ID=1 and
			// stock>0.
			Optional<CqnPredicate> targetFilter = ref.targetSegment().filter();
			reference.filter(CQL.and(targetFilter.orElse(CqnBoolLiteral.TRUE), w));
		});
		return reference;
	}

	/**
	 * Indicates whether the {@link CqnPredicate predicate} contains at least one element
	 * reference path with more than one {@link CqnReference.Segment segment}.
	 *
	 * @param pred	optional predicate to be analyzed
	 *
	 * @return {@code true}	if the predicate contains at least one nested element reference
	 * 							or {@code false} otherwise
	 */
	public static boolean containsPathExpression(Optional<CqnPredicate> pred) {
		AtomicBoolean path = new AtomicBoolean();
		pred.ifPresent( p -> p.accept( new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				if (ref.size() > 1) {
					path.set(true);
				}
			}
		}));
		return path.get();
	}

	private static boolean containsParameters(Optional<CqnPredicate> pred) {
		return containsParameters(pred.orElse(null));
	}

	private static boolean containsParameters(CqnPredicate pred) {
		if (pred == null) {
			return false;
		}
		AtomicBoolean param = new AtomicBoolean();
		pred.accept(new CqnVisitor() {
			@Override
			public void visit(CqnParameter p) {
				param.set(true);
			}
		});
		return param.get();
	}

	/**
	 * Returns {@code true} if one of the {@link CqnStructuredTypeRef} segments of the
	 * supplied {@link CqnReference} contain infix filters.
	 *
	 * @param ref	reference to be analyzed
	 *
	 * @return {@code true}	if one of the {@link CqnReference.Segment} instances contains
	 * 							an infix filter or {@code false} otherwise
	 */
	public static boolean hasInfixFilter(CqnReference ref) {
		for (Segment segment : ref.segments()) {
			if (segment.filter().isPresent()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {@code true} if the supplied {@link CqnSelect select statement}
	 * has a limit or one of the sub select statements has a limit.
	 *
	 * @param select	statement to be checked
	 *
	 * @return {@code true} if the select or a nested sub select has a limit specified
	 *
	 */
	public static boolean hasLimit(CqnSelect select) {
		// Only a select in FROM is followed; subqueries inside filters are not checked.
		if (select.hasLimit()) {
			return true;
		}
		if (select.from().isSelect()) {
			return hasLimit(select.from().asSelect());
		}
		return false;
	}

	/**
	 * Returns {@code true} if any segment of the supplied {@link CqnReference} contains an exists
	 * subquery based filter.
	 *
	 * @param ref	reference to be analyzed
	 *
	 * @return {@code true}	if one of the {@link CqnReference.Segment} instances contains
	 * 							an exist subquery based filter or {@code false} otherwise
	 */
	public static boolean hasWhereExistsFilter(CqnReference ref) {
		AtomicBoolean whereExists = new AtomicBoolean();
		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnExistsSubquery exists) {
				whereExists.set(true);
			}
		};
		for (Segment segment : ref.segments()) {
			segment.filter().ifPresent(f -> f.accept(visitor));
			// Stops at the first segment whose filter contains an exists subquery.
			if (whereExists.get()) {
				// stop evaluation of further filters and return true
				return true;
			}
		}
		return false;
	}

	private static final CqnValue ANONYM_MARKER = CQL.constant("?");

	public static <S extends CqnStatement> S anonymizeStatement(S statement) {
		S statementCopy = CQL.copy(statement, new Modifier() {

			@Override
			public CqnValue literal(CqnLiteral<?> literal) {
				// Boolean literals are kept, and every other literal becomes the constant ?.
				return literal.isBoolean() ? literal : ANONYM_MARKER;
			}

			@Override
			public <SQ extends CqnSubquery> SQ subquery(SQ subquery) {
				// we still have the mutable statements
				// because the SQ is already a copy just anonymize the statement
				CqnSelect anonymized = anonymizeStatement(subquery.query());
				return CqnStatementUtils.subquery(subquery, anonymized);
			}

			@Override
			public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
				List<Segment> segments = new ArrayList<>(ref.size());
				ref.segments().forEach(seg -> segments.add(RefSegmentImpl.refSegment(seg.id(),
						seg.filter().map(f -> {
							// Exists subqueries in infix filters are anonymized recursively; the
							// values of other filters are anonymized by this modifier.
							if (f instanceof CqnExistsSubquery) {
								CqnExistsSubquery existsSubquery = (CqnExistsSubquery) f;
								CqnSelect subquery = existsSubquery.query();
								return new ExistsSubquery(anonymizeStatement(subquery));
							}
							return CQL.copy(f, this);
						}).orElse(null))));
				StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments);
				// The ref alias is carried over to the rebuilt ref.
				ref.alias().ifPresent(typeRef::as);
				return typeRef;
			}
		});

		// Insert, upsert and update data is cleared from the copy, so no entry values remain.
		if (statementCopy instanceof CqnXsert) {
			((CqnXsert) statementCopy).entries().clear();
		} else if (statementCopy instanceof CqnUpdate) {
			((CqnUpdate) statementCopy).entries().clear();
		}
		return statementCopy;
	}

	/**
	 * Converts the single select statement {@link CqnSelect} AST to a batch select AST with the supplied parameter.
	 *
	 * @param valueSets values to be replaced instead of the parameters
	 * @return batch select statement
	 */
	public static CqnSelect batchSelect(CqnSelect select, List<Map<String, Object>> valueSets) {
		boolean paramsInWhere = containsParameters(select.where());
		CqnSelect batchSelect = CQL.copy(select, new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
				AtomicBoolean paramsReplaced = new AtomicBoolean();
				List<Segment> segments = new ArrayList<>(ref.size());
				ref.segments().forEach(seg -> {
					segments.add(RefSegmentImpl.refSegment(seg.id(),
							seg.filter().map(f -> {
								if (containsParameters(f)) {
									// replace parameters with all values of the value sets
									if (!paramsInWhere && !paramsReplaced.getAndSet(true)) {
										return ExpressionImpl.bindValues(f, valueSets);
									}
									throw new UnsupportedOperationException("Batch select is only supported with parameters in one path segment filter or the where clause");
								}
								return f;
							}).orElse(null)));
				});
				StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments);
				ref.alias().ifPresent(typeRef::as);
				return typeRef;
			}
		});
		// The where clause is bound to the same value sets.
		CqnPredicate p = ExpressionImpl.bindValues(select.where(), valueSets);
		((Select) batchSelect).where(p);
		return batchSelect;
	}

	/**
	 * Calculates the type of a value.
	 * 
	 * @param rowType reference type for the new value
	 * @param value the value to be analyzed
	 *
	 * @return inferred type of {@code value} or an empty optional
	 */
	public static Optional<CdsBaseType> getCdsType(CdsStructuredType rowType, CqnValue value) {
		// Predicates are boolean without any visit.
		if (value instanceof CqnPredicate) {
			return Optional.of(CdsBaseType.BOOLEAN);
		}
		// Without a row type, refs cannot be resolved, so no type is inferred.
		if (rowType == null) {
			return Optional.empty();
		}
		TypePropagationVisitor visitor = new TypePropagationVisitor(rowType);
		value.accept(visitor);
		CdsBaseType type = visitor.stack.pop();
		// Both UNDEFINED and a null top entry come out as an empty Optional.
		return CdsBaseType.UNDEFINED == type ? Optional.empty() : Optional.ofNullable(type);
	}

	/**
	 * Creates a shallow copy of the supplied statement.
	 *
	 * @param statement {@link CqnStatement} to be copied
	 *
	 * @return copy of the supplied statement
	 *
	 * @throws UnsupportedOperationException If the statement type is neither
	 *             select, update nor delete
	 *
	 * @param <S> Type of the returned CQN subclass
	 */
	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement> S copyShallow(S statement) {
		if (statement.isSelect()) {
			return (S) SelectBuilder.copyShallow(statement.asSelect());
		} else if (statement.isUpdate()) {
			return (S) UpdateBuilder.copyShallow(statement.asUpdate());
		} else if (statement.isDelete()) {
			return (S) DeleteBuilder.copyShallow(statement.asDelete());
		}
		throw new UnsupportedOperationException("Shallow copy of " + statement + " is not supported");
	}

	/**
	 * Infers types bottom-up. Each node pops the types of its operands and pushes its own, so the
	 * type of the visited root ends on top of the stack.
	 */
	private static class TypePropagationVisitor implements CqnVisitor {

		private final Stack<CdsBaseType> stack = new Stack<>();
		private final CdsStructuredType rowType;

		public TypePropagationVisitor(CdsStructuredType rowType) {
			this.rowType = rowType;
		}

		@Override
		public void visit(CqnLiteral<?> literal) {
			pushTypeOf(literal);
		}

		@Override
		public void visit(CqnNullValue nil) {
			pushTypeOf(nil);
		}

		@Override
		public void visit(CqnParameter param) {
			pushTypeOf(param);
		}

		@Override
		public void visit(CqnPlain plain) {
			pushTypeOf(plain);
		}

		@Override
		public void visit(CqnElementRef ref) {
			// Type precedence is the explicit type on the ref, then a session variable's type,
			// then the model element's type.
			CdsBaseType type = ref.type()
				.map(CdsBaseType::cdsType)
				.or(() -> sessionVar(ref))
				.orElseGet(() -> elementType(CdsModelUtils.element(rowType, ref)));
			push(type);
		}

		private static CdsBaseType elementType(CdsElement e) {
			CdsType t = e.getType();
			CdsBaseType result = CdsBaseType.UNDEFINED;
			// Only simple elements yield a base type. Structured and association elements give
			// UNDEFINED.
			if (t instanceof CdsSimpleType st) {
				if (st.getType() != null) {
					result = st.getType();
				}
			}
			return result;
		}

		private static Optional<CdsBaseType> sessionVar(CqnElementRef ref) {
			// A fresh SessionContext is created here only to look up the variable's type.
			Optional<SessionUtils.SessionContextVariable> sVar = SessionUtils.getSessionParameter(ref, SessionContext.create());
			return sVar.map(SessionUtils.SessionContextVariable::getType);
		}

		@Override
		public void visit(CqnScalarSubquery subquery) {
			// An explicit subquery type wins. Otherwise the type of its select value is inferred
			// against the subquery's target.
			if (subquery.cdsType() != null && subquery.cdsType() != CdsBaseType.UNDEFINED) {
				push(subquery.cdsType());
				return;
			}

			CqnSelectListValue value = subquery.value();
			CdsStructuredType target = ((Subquery) subquery).getQueryTarget();
			Optional<CdsBaseType> type = CqnStatementUtils.getCdsType(target, value.value());
			push(type.orElse(CdsBaseType.UNDEFINED));
		}

		@Override
		public void visit(CqnFunc func) {
			// args are on top
			List<CdsBaseType> args = stack.pop(func.args().size());
			Optional<CdsBaseType> funcType = func.type().map(CdsBaseType::cdsType);
			// An explicit function type wins over the name-based result type.
			CdsBaseType resultType = funcType.orElse(resultType(func, args)); // if explicitly set take first
			push(resultType);
		}

		@Override
		public void visit(CqnWindowFunc func) {
			CqnWindowFunc.WindowSpecification window = func.window();
			// Window order-by and partition-by values lie above the function arguments and are
			// discarded before the arguments are read.
			stack.pop(window.orderBy().size());
			stack.pop(window.partitionBy().size());
			visit((CqnFunc) func);
		}

		private static CdsBaseType resultType(CqnFunc func, List<CdsBaseType> args) {
			String lowerName = func.func().toLowerCase(Locale.US);
			// Without arguments there is no first-argument type, so min, max, sum, round, floor
			// and ceiling give UNDEFINED.
			CdsBaseType firstArgType = args.isEmpty() ? CdsBaseType.UNDEFINED : args.get(0);
            CdsBaseType type;
            switch (lowerName) {
				/**
				 * Numeric product functions
				 */
				case "min", "max", "sum", "round", "floor", "ceiling", "ceil" -> type = firstArgType;
				// Counts are 64-bit integers whatever their argument.
				case "count", "countdistinct" -> type = CdsBaseType.INT64;

				/**
				 * String functions
				 */
				case "length", "indexof" -> type = CdsBaseType.INT32;
				case "tolower", "toupper", "substring", "trim" -> type = CdsBaseType.STRING;
				case "avg", "average" -> type = avgType(firstArgType);

                /**
                 * Date/Time functions
                 */
                case "date" -> type = CdsBaseType.DATE;
                case "time" -> type = CdsBaseType.TIME;
                case "year", "month", "day", "hour", "minute", "second",
                     "years_between", "months_between", "days_between" -> type = CdsBaseType.INTEGER;
                case "seconds_between", "nano100_between" -> type = CdsBaseType.INTEGER64;
                default -> type = CdsBaseType.UNDEFINED;
            }
            return type;
        }

		private static CdsBaseType avgType(CdsBaseType in) {
			CdsBaseType type;
			switch (in) {
			case UINT8:
			case INT16:
			case INT32:
			case INT64:
			case INTEGER:
			case INTEGER64:
			case HANA_SMALLINT:
			case HANA_TINYINT:
			case HANA_SMALLDECIMAL:
			case DECIMAL:
				// any integer number will be promoted to decimal
				type = CdsBaseType.DECIMAL;
				break;
			case DOUBLE:
			case HANA_REAL:
				// any real or floating point is promoted to double
				type = CdsBaseType.DOUBLE;
				break;
			default:
				// For the moment type is not changed
				type = in;
			}
			return type;
		}

		@Override
		public void visit(CqnCaseExpression expr) {
			// Each WHEN contributes a condition and a value to the stack, and the default
			// contributes one more. Three cases therefore pop 7 entries. Only the expression's own
			// type is pushed, or UNDEFINED if it has none.
			stack.pop(2 * expr.cases().size() + 1);
			pushTypeOf(expr); // if explicitly set take first
		}

		@Override
		public void visit(CqnArithmeticExpression expr) {
			// The right operand was visited last, so it sits on top and is popped first.
			CdsBaseType right = stack.pop();
			CdsBaseType left = stack.pop();
			CdsBaseType type = expr.type().map(CdsBaseType::cdsType) // if explicitly set take first
					.orElseGet(() -> CdsTypeUtils.promoteNumericType(expr.operator(), left, right));
			push(type);
		}

		@Override
		public void visit(CqnStringExpression expr) {
			// Both string operands are dropped and the result is STRING.
			stack.pop(2);
			stack.push(CdsBaseType.STRING);
		}

		@Override
		public void visit(CqnArithmeticNegation neg) {
			// Negation keeps the operand's type unless an explicit type is set.
			CdsBaseType arg = stack.pop();
			push(neg.type().map(CdsBaseType::cdsType).orElse(arg)); // if explicitly set take first
		}

		@Override
		public void visit(CqnPredicate pred) {
			// all arguments of a predicate are consumed ...
			if (!(pred instanceof ExistsSubquery)) {
				stack.pop();
			}
			stack.push(CdsBaseType.BOOLEAN);
		}

		@Override
		public void visit(CqnExpression expr) {
			if (expr instanceof Xpr) {
				// An Xpr consumes one stack entry per token.
				stack.pop(((Xpr) expr).size());
				pushTypeOf(expr);
			} else {
				throw new IllegalStateException("Unexpected token type: " + expr.getClass().getCanonicalName());
			}
		}

		private void push(CdsBaseType type) {
			stack.push(type);
		}

		private void pushTypeOf(CqnValue val) {
			CdsBaseType type = val.type().map(CdsBaseType::cdsType).orElse(CdsBaseType.UNDEFINED);
			push(type);
		}

	}

	/**
	 * Indicates whether the {@link CqnSelect select statement} is filtered to
	 * return an empty result set.
	 *
	 * @param select	select statement to be analyzed
	 *
	 * @return {@code true} if the select statement returns an empty result set
	 */
	public static boolean filterIsFalse(CqnSelect select) {
		CqnSource source = select.from();
		// For a ref source, any infix filter or the where equal to FALSE counts. For a select
		// source, the inner select or the outer where counts. Other sources are not analyzed.
		if (source.isRef()) {
			return filterIsFalse((CqnFilterableStatement) select);
		} else if (source.isSelect()) {
			return filterIsFalse(source.asSelect()) || isFalse(select.where());
		}
		return false;
	}

	/**
	 * Indicates whether either the {@link CqnPredicate} or one of the
	 * infix filters of the {@link CqnStructuredTypeRef} consists of the
	 * predicate {@code 1=0}.
	 * <p>
	 * Note: Filters are analyzed as AND connected conjunctions:
	 * {@code (0=1) and 1=1} is handled as {@code false}, while {@code in (0=1 or 1=1)}
	 * is handled as {@code true}.
	 *
	 * @param statement	statement to be analyzed
	 *
	 * @return {@code true} if the filters do not return any result
	 */
	public static boolean filterIsFalse(CqnFilterableStatement statement) {
		return isFalse(statement.ref()) || isFalse(statement.where());
	}

	private static boolean isFalse(CqnStructuredTypeRef ref) {
		for (Segment segment : ref.segments()) {
			if (isFalse(segment.filter())) {
				// at least one is false
				return true;
			}
		}
		return false;
	}

	private static boolean isFalse(Optional<CqnPredicate> filter) {
		// Only a filter equal to the FALSE literal counts, and a missing filter counts as TRUE.
		// Nothing is evaluated.
		return filter.orElse(CqnBoolLiteral.TRUE).equals(CqnBoolLiteral.FALSE);
	}

	/**
	 * Rewrites comparison predicates to standard comparison predicates where
	 * list value comparisons are rewritten as conjunctions or disjunctions and
	 * IN predicates as disjunctions of equality comparisons.
	 *
	 * @param pred predicate to be analyzed
	 *
	 * @return equivalent predicate with unfolded comparison predicates
	 */
	public static CqnPredicate unfold(CqnPredicate pred) {
		Modifier unfolder = new Modifier() {
			@Override
			public CqnPredicate in(Value<?> value, CqnValue valueSet) {
				// x IN (a, b) becomes x = a OR x = b. Each comparison goes through cmp, so
				// list-valued elements unfold too.
				return valueSet.asList().values()
						.map(v -> cmp(value, Operator.EQ, v))
						.collect(CQL.withOr());
			}

			@Override
			public CqnPredicate comparison(Value<?> lhs, Operator op, Value<?> rhs) {
				return cmp(lhs, op, rhs);
			}

			private CqnPredicate cmp(CqnValue lhs, Operator op, CqnValue rhs) {
				if (lhs.isList() && rhs.isList()) {
					CqnListValue left = lhs.asList();
					CqnListValue right = rhs.asList();
					int n = left.size();
					// A position-wise comparison needs both lists to have the same length.
					if (n != right.size()) {
						throw new CqnSyntaxException("Only list values of same size can be compared");
					}
					List<CqnValue> ls = left.values().toList();
					List<CqnValue> rs = right.values().toList();
					switch (op) {
					case EQ:
					case IS: {
						// (a, b) = (x, y) becomes a = x AND b = y, starting from TRUE.
						Predicate p = CqnBoolLiteral.TRUE;
						for (int i = 0; i < n; i++) {
							p = p.and(CQL.comparison(ls.get(i), op, rs.get(i)));
						}
						return p;
					}
					case NE:
					case IS_NOT: {
						// The lists differ if any position differs, starting from FALSE.
						Predicate p = CqnBoolLiteral.FALSE;
						for (int i = 0; i < n; i++) {
							p = p.or(CQL.comparison(ls.get(i), op, rs.get(i)));
						}
						return p;
					}
					case GT:
					case GE:
					case LT:
					case LE: {
						// Lexicographic order on lists: (a, b) <= (x, y) becomes a < x OR (a = x
						// AND b <= y). With three elements a third term a = x AND b = y AND c <= z
						// is added. Term i always requires equality on every earlier position;
						// only the last position keeps a non-strict operator.
						Operator strict = op == Operator.GE ? Operator.GT : op == Operator.LE ? Operator.LT : op;
						Predicate p = CqnBoolLiteral.FALSE;
						for (int i = 0; i < n; i++) {
							Predicate pi = CQL.comparison(ls.get(i), i < n - 1 ? strict : op, rs.get(i));
							// The equalities are prepended from position i-1 down to 0, so each
							// term reads left to right, e.g. a = x AND b = y AND c < z.
							for (int j = i - 1; j >= 0; j--) {
								Predicate pj = CQL.comparison(ls.get(j), Operator.EQ, rs.get(j));
								pi = pj.and(pi);
							}
							p = p.or(pi);
						}
						return p;
					}
					default:
						break;
					}
				}
				// Non-list operands and any other operators stay plain comparisons.
				return CQL.comparison(lhs, op, rhs);
			}
		};

		return CQL.copy(pred, unfolder);
	}

	/**
	 * Adds a multitenancy filter using the supplied {@link CdsModel}.
	 *
	 * @param <T> specific {@link CqnFilterableStatement} type that must be retained
	 *
	 * @param statement the statement that should be extended with an additional filter
	 * @param model the model for analysis
	 *
	 * @return the extended/unchanged statement
	 */
	public static <T extends CqnFilterableStatement> T addTenantFilter(T statement, CdsModel model) {
		CdsEntity rootEntity = rootEntity(statement, model);
		// A null root entity, from a select without a source, leaves the statement unchanged.
		if (rootEntity == null) {
			return statement;
		}
		Optional<CqnElementRef> discriminator = CdsModelUtils.tenantDiscriminator(rootEntity);
		if (discriminator.isPresent()) {
			// Cross-tenant statements skip the filter entirely.
			if (isCrossTenant(statement, rootEntity)) {
				return statement;
			}

			CqnPredicate predicate = CQL.comparison(discriminator.get(), CqnComparisonPredicate.Operator.EQ, $TENANT);
			return CQL.copy(statement, new Modifier() {
				@Override
				public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
					List<Segment> segments = new ArrayList<>(ref.segments());
					Segment rootSegment = ref.rootSegment();
					// The tenant predicate is ANDed into the root segment's infix filter, next to
					// any existing filter there. This restricts the entity the path starts from.
					segments.set(0, CQL.refSegment(rootSegment.id(), CQL.and(rootSegment.filter().orElse(null), predicate)));
					return StructuredTypeRefBuilder.typeRef(segments).build();
				}
			});
		}
		return statement;
	}

	/**
	 * Checks whether the supplied statement should be cross-tenant statement.
	 * 
	 * @param statement to analyze
	 * @param entity type of the statement 
	 * @return {@code true} if cross-tenant statement
	 */
	public static boolean isCrossTenant(CqnStatement statement, CdsEntity entity) {
		Object ignoreFilter = statement.hints().get(CROSS_TENANT);
		// Only a Boolean TRUE hint named cross-tenant counts; a string "true" does not. Each such
		// statement is logged at info on the multitenancy logger.
		if (Boolean.TRUE.equals(ignoreFilter)) {
			mtLogger.info("Cross-tenant statement on entity '{}'", entity.getQualifiedName());
			return true;
		}
		return false;
	}

	/**
	 * Returns an empty {@link ResultBuilder} instance.
	 *
	 * @param statement select returns always empty result
	 *
	 * @return empty result builder
	 */
	public static ResultBuilder emptyResult(CqnSelect statement) {
		return ResultBuilder.selectedRows(Collections.emptyList());
	}


	/**
	 * Returns the {@link CdsEntity} the statement refers to.
	 *
	 * @param statement {@link CqnStatement statement} to be analyzed
	 * @param model		the model for analysis
	 *
	 * @return the referred entity
	 */
	public static CdsEntity rootEntity(CqnStatement statement, CdsModel model) {
		// Resolves only the first segment, so for Books.author the result is Books, not the path's
		// target.
		return resolveRef(statement, ref -> model.getEntity(ref.firstSegment()), null);
	}

	/**
	 * Returns the {@link CdsEntity} the statement refers to.
	 *
	 * @param statement {@link CqnStatement statement} to be analyzed
	 * @param model     the model for analysis
	 *
	 * @return the referred entity
	 */
	public static CdsEntity targetEntity(CqnStatement statement, CdsModel model) {
		return resolveRef(statement, ref -> CdsModelUtils.entity(model, ref), null);
	}

	/**
	 * Returns the target {@link CdsEntity} for the given source.
	 *
	 * @param model service model
	 * @param source {@link CqnSource}
	 *
	 * @return the target entity or {@code null} if the {@code source} is {@code null}
	 */
	public static CdsEntity targetEntity(CdsModel model, CqnSource source) {
		return resolveRef(ref -> CdsModelUtils.entity(model, ref), source, null);
	}

	/**
	 * Indicates whether the {@link CqnStatement statement} operates on a runtime view
	 * of a main entity.
	 *
	 * @param statement {@link CqnStatement statement} to be analyzed
	 * @param model		the model for analysis
	 *
	 * @return {@code true} if the entity references a runtime view
	 */
	public static boolean usesRuntimeViews(CqnStatement statement, CdsModel model) {
		return resolveRef(statement, ref -> CdsModelUtils.usesRuntimeViews(model, ref), Boolean.FALSE);
	}

	private static <T> T resolveRef(CqnStatement statement, Function<CqnStructuredTypeRef,T> refResolver, T defaultValue) {
		if (statement.isSelect()) {
			return resolveRef(refResolver, statement.asSelect().from(), defaultValue);
		}
		return refResolver.apply(statement.ref());
	}

	/**
	 * A null source yields the default. Selects and table functions are followed down to the ref
	 * they read from.
	 */
	private static <T> T resolveRef(Function<CqnStructuredTypeRef, T> refResolver, CqnSource source, T defaultValue) {
		if (source == null) {
			return defaultValue;
		}
		if (source.isSelect()) {
			return resolveRef(source.asSelect(), refResolver, defaultValue);
		}
		if (source.isTableFunction()) {
			return resolveRef(refResolver, source.asTableFunction().source(), defaultValue);
		}
		return refResolver.apply(source.asRef());
	}

	/**
	 * Adds a correlation condition to the supplied sub select from the
	 * outer query.
	 *
	 * The sub query is extended by {@code SelectBuilder#filter} with the
	 * on condition of the association from the outer query to the select.
	 *
	 * @param outerType {@link CdsStructuredType} of the entity set which
	 *                  is analyzed for supplying the foreign key values
	 * @param select	sub select to be modified
	 *
	 */
	public static void addCorrelationCondition(CdsStructuredType outerType, CqnSelect select) {
		// Only sub selects reading from a $outer path are correlated. A bare $outer has no
		// association to correlate on and is left unchanged.
		if (!select.from().isRef() || !select.from().asRef().firstSegment().equals("$outer")) {
			return;
		}

		CqnStructuredTypeRef outerRef = select.from().asRef();
        List<Segment> pathSegments = outerRef.segments().subList(1, outerRef.segments().size());

		if (pathSegments.isEmpty()) {
			return;
		}

		CdsElement association = CdsModelUtils.element(outerType, pathSegments);
		if (!association.getType().isAssociation()) {
			throw new UnsupportedOperationException("Only associations and compositions are supported in $outer paths");
		}

		CqnPredicate correlation = createCorrelationPredicate(association, pathSegments);
		((SelectBuilder<?>)select).filter(correlation);
	}

	/**
	 * Creates correlation predicate from the outer query path
	 */
	private static CqnPredicate createCorrelationPredicate(CdsElement association, List<? extends Segment> outerPath) {
		CqnPredicate onCondition = new AssociationAnalyzer().getOnCondition(association);
		return CQL.copy(onCondition, new Modifier() {
			@Override
			public CqnValue ref(CqnElementRef ref) {
				List<? extends Segment> segments = ref.segments();
			    // A ref starting with the association name points into the sub select's entity and
			    // loses that first segment, e.g. author.ID becomes ID. Every other ref points to
			    // the outer side. It gets $outer plus the outer path without its last segment (the
			    // association itself), so under $outer.a.b a ref x becomes $outer.a.x.
			    if (segments.isEmpty() || !ref.firstSegment().equals(association.getName())) {
			        List<Segment> newSegments = new ArrayList<>(outerPath.size() + segments.size());
			        newSegments.add(CQL.refSegment("$outer"));
			        newSegments.addAll(outerPath.subList(0, outerPath.size() - 1));
			        newSegments.addAll(segments);
			        return CQL.get(newSegments);
			    }
			    return CQL.get(segments.subList(1, segments.size()));
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <S extends CqnSubquery> S subquery(S prototype, CqnSelect select) {
		// A Subquery instance copies itself around the new select; any other kind is wrapped in a
		// new SubqueryImpl.
		if (prototype instanceof Subquery sq) {
			return (S) sq.copy(select);
		}
		return (S) new SubqueryImpl(select);
	}
}
