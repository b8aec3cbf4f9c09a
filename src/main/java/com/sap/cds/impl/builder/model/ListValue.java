/*
 * Holds an ordered list of CQN values, used as an IN value set or a tuple. It serializes as a JSON
 * object with a single list entry.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ListValue implements CqnListValue, ValueDefaults<ListValue> {

	private final List<CqnValue> values;

	private ListValue(List<CqnValue> values) {
		this.values = values;
	}

	public static ListValue of(Collection<? extends CqnValue> values) {
		// The values are copied, so later changes to the caller's collection do not affect this
		// list.
		return new ListValue(new ArrayList<>(values));
	}

	public static ListValue of(Stream<? extends CqnValue> values) {
		// This uses up the given stream, so it cannot be read again afterwards.
		return new ListValue(values.collect(Collectors.toList()));
	}

	@Override
	public Stream<CqnValue> values() {
		return values.stream();
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public String toJson() {
		return Jsonizer.object("list", values).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

}
