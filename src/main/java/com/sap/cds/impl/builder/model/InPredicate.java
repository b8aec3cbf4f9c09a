/*
 * Models an IN predicate: one value or tuple on the left, a value set on the right. The factories
 * check the set and turn an empty set into a constant false. Rows of maps become value tuples that
 * line up with a tuple of element refs.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class InPredicate extends AbstractPredicate implements CqnInPredicate {

	private final CqnValue value;
	private final CqnValue valueSet;

	protected InPredicate(CqnValue value, CqnValue valueSet) {
		this.value = value;
		this.valueSet = valueSet;
	}

	public static Predicate in(CqnValue value, CqnValue valueSet) {
		if (valueSet.isList()) {
			CqnListValue list = valueSet.asList();
			// Only list value sets are checked. A non-list value set is accepted unchecked and
			// wrapped as it is.
			if (!list
					.values().allMatch(
							v -> v.isLiteral() || v.isParameter() || v.isRef() || v.isList() || v.isNullValue())) {
				throw new UnsupportedOperationException(
						"Values of IN predicate must be literals, parameters, list values or refs");
			}
			// An empty list can match nothing, so the result is the false literal rather than an
			// IN node.
			if (list.values().count() == 0L) {
				return CqnBoolLiteral.FALSE;
			}
		}
		return new InPredicate(value, valueSet);
	}

	public static Predicate in(CqnValue value, Stream<? extends CqnValue> values) {
		return in(value, ListValue.of(values));
	}

	public static Predicate in(List<String> refs, Collection<? extends Map<String, ?>> valueMaps) {
		return in(refs, valueMaps, refs);
	}

	public static Predicate in(List<String> refs, Collection<? extends Map<String, ?>> valueMaps,
			List<String> valueKeys) {
		// With no refs there is nothing to compare, so every row matches.
		if (refs.size() == 0) {
			return CQL.TRUE;
		}

		// One ref stays a bare ref. Several refs become a tuple, so that they compare element-wise
		// against value tuples.
		CqnValue refTuple = refs.size() == 1 ? CQL.get(refs.get(0))
				: CQL.list(refs.stream().map(CQL::get).toList());
		// valueKeys choose which map entries feed each tuple, in order. For example, refs [a, b]
		// and maps [{a:1, b:2}] give (a, b) IN ((1, 2)). No maps yield false.
		List<CqnValue> valueTuples = valueMaps.stream().map(m -> valueList(valueKeys, m)).filter(Objects::nonNull)
				.toList();
		if (valueTuples.isEmpty()) {
			return CQL.FALSE;
		}
		return in(refTuple, ListValue.of(valueTuples));
	}

	private static CqnValue valueList(List<String> keys, Map<String, ?> values) {
		if (keys.size() == 1) {
			// A single key yields a bare value, matching the bare ref built for one ref.
			return val(values.get(keys.get(0)));
		}

		List<CqnValue> valueList = new ArrayList<>(keys.size());
		for (String key : keys) {
			Object value = values.get(key);
			valueList.add(val(value));
		}

		return CQL.list(valueList);
	}

	/**
	 * Values that are already CQN values pass through unchanged. A missing or null map entry
	 * becomes the NULL value.
	 */
	private static CqnValue val(Object value) {
		if (value instanceof CqnValue) {
			return (CqnValue) value;
		}

		if (value == null) {
			return CQL.NULL;
		}

		return CQL.val(value);
	}

	public CqnValue value() {
		return value;
	}

	public CqnValue valueSet() {
		return valueSet;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return new CqnTokenListBuilder().add(value).add(CqnPlainImpl.IN).add(valueSet).stream();
	}

}
