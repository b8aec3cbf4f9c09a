package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ExpressionImpl {

	private ExpressionImpl() {
		// prevent instantiation
	}

	/**
	 * Creates a predicate to match the specified element refs to parameters of
	 * the same name, e.g.
	 *
	 * {@code byParams(Arrays.asList("a", "b"))} results in a predicate
	 * {@code a = :a AND b = :b}.
	 */
	public static Predicate byParams(Collection<String> elementRefs) {
		// Each name maps to a parameter of the same name. Collectors.toMap throws
		// IllegalStateException if a name appears twice.
		return matching(elementRefs.stream().collect(Collectors.toMap(p -> p, CQL::param)));
	}

	/**
	 * Creates a predicate with equality conditions on the map entries. Entries
	 * with list values are skipped.
	 */
	public static Predicate matching(Map<String, ?> values) {
		List<Predicate> preds = new ArrayList<>(values.size());
		values.forEach((k, v) -> {
			// Only List values are skipped. For {a: 1, b: [1, 2]} the result is a = 1.
			if (isSingle(v)) {
				preds.add(ElementRefImpl.parse(k).eq(v));
			}
		});
		return preds.stream().collect(Conjunction._and());
	}

	/**
	 * Binds multiple sets of values to a predicate. The conditions resulting from
	 * each set of values will be combined via disjunction.
	 *
	 * @return A predicate with all occurrences of {@link CqnParameter} replaced
	 *         by the corresponding values.
	 */
	public static CqnPredicate bindValues(CqnPredicate predicate, Iterable<Map<String, Object>> valueSets) {
		return bindValues(Optional.ofNullable(predicate), valueSets);
	}

	public static CqnPredicate bindValues(Optional<CqnPredicate> predicate, Iterable<Map<String, Object>> valueSets) {
		// An absent predicate gives null, not a predicate.
		if (predicate.isEmpty()) {
			return null;
		}
		CqnPredicate pred = predicate.get();
		// An EQ with a ref, or a list of refs, on the left is folded into one IN. Binding ID = :ID
		// with value sets {ID: 1} and {ID: 2} gives ID in (1, 2). Any other predicate is bound
		// once per value set, and the copies are ORed.
		if (pred instanceof CqnComparisonPredicate cmp && (cmp.left().isRef() || isListOfRefs(cmp.left()))
				&& (cmp.operator() == CqnComparisonPredicate.Operator.EQ)) {
			List<CqnValue> listOfValues = StreamSupport.stream(valueSets.spliterator(), false)
					.map(v -> bindValues(v, cmp.right())).collect(Collectors.toList());
			return CQL.in(cmp.left(), listOfValues);
		} else {
			return StreamSupport.stream(valueSets.spliterator(), false).map(v -> bindValues(v, pred))
					.collect(Disjunction.or());
		}
	}

	private static boolean isListOfRefs(CqnValue left) {
		return left instanceof CqnListValue list && list.values().allMatch(CqnValue::isRef);
	}

	private static CqnPredicate bindValues(Map<String, Object> values, CqnPredicate predicate) {
		return ExpressionVisitor.copy(predicate, new Modifier() {
			@Override
			public CqnValue parameter(CqnParameter param) {
				// A parameter whose name is not in the map is bound to CQL.val(null).
				return CQL.val(values.get(param.name()));
			}
		});
	}

	private static CqnValue bindValues(Map<String, Object> values, CqnValue val) {
		return ExpressionVisitor.copy(val, new Modifier() {
			@Override
			public CqnValue parameter(CqnParameter param) {
				return CQL.val(values.get(param.name()));
			}
		});
	}

	private static boolean isSingle(Object v) {
		// Only List counts as multi-valued; other collections are treated as a single value.
		return !(v instanceof List);
	}

	public static SearchTermPredicate search(String searchTerm) {
		return new SearchTermPredicate(searchTerm);
	}

	public static Predicate byId(Object value) {
		return ((Value<Object>) ElementRefImpl.key()).eq(value);
	}

}
