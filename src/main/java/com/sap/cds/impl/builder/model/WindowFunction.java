/*
 * Represents a scalar function call evaluated over a window, pairing the inherited name, arguments
 * and type with a window specification made of partition expressions and a sort order. Retyping
 * and reordering do not mutate an existing call; they build a new one that reuses the same
 * argument list and partition list. When serialized, the base function JSON gets an over entry
 * holding the window specification, whose partitionBy and orderBy arrays appear only when
 * non-empty.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.JSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.WindowFunctionCall;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnWindowFunc;

import java.util.Arrays;
import java.util.List;

public class WindowFunction<T> extends ScalarFunctionCall<T> implements WindowFunctionCall<T> {

	/**
	 * Set in the constructor from the lists passed in; the lists are stored as given, without
	 * copies.
	 */
	private CqnWindowFunc.WindowSpecification windowSpecification;

	private WindowFunction(String functionName, List<CqnValue> args, String type, List<CqnValue> partitions, List<CqnSortSpecification> orderBy) {
		super(functionName, args, type);
		this.windowSpecification = new WindowSpecificationImpl(partitions, orderBy);
	}

	public static <T> WindowFunction<T> create(String functionName, List<CqnValue> args, List<CqnValue> partitions, List<CqnSortSpecification> orderBy) {
		// The factory always starts untyped, and a type is attached later through type(String).
		return new WindowFunction<>(functionName, args, null, partitions, orderBy);
	}

	@Override
	public CqnWindowFunc.WindowSpecification window() {
		return this.windowSpecification;
	}

	private static class WindowSpecificationImpl implements CqnWindowFunc.WindowSpecification, JSONizable {

		private final List<CqnValue> partitions;
		private final List<CqnSortSpecification> orderBy;

		WindowSpecificationImpl(List<CqnValue> partitions, List<CqnSortSpecification> orderBy) {
			this.partitions = partitions;
			this.orderBy = orderBy;
		}

		@Override
		public List<CqnValue> partitionBy() {
			return partitions;
		}

		@Override
		public List<CqnSortSpecification> orderBy() {
			return orderBy;
		}

		@Override
		public String toJson() {
			Jsonizer cqn = Jsonizer.object();
			// Empty lists are left out of the JSON, and neither list may be null because isEmpty
			// is called on it.
			if (!partitions.isEmpty()) {
				ArrayNode partitionByArray = cqn.array("partitionBy");
				partitions.forEach(partitionByArray::addPOJO);
			}
			if (!orderBy.isEmpty()) {
				ArrayNode orderByArray = cqn.array("orderBy");
				orderBy.forEach(orderByArray::addPOJO);
			}
			return cqn.toJson();
		}
	}

	@Override
	public <U> WindowFunction<U> type(String cdsType) {
		// Any type name, null included, is accepted and yields a new call that shares this call's
		// name, arguments and window lists.
		return new WindowFunction<U>(functionName, args, cdsType, windowSpecification.partitionBy(), windowSpecification.orderBy());
	}


	@Override
	public <U> WindowFunctionCall<U> orderBy(List<CqnSortSpecification> orderBy) {
		// Replaces only the order list and keeps the partitions and the type, returning a new call.
		return new WindowFunction<U>(functionName, args, type().orElse(null), windowSpecification.partitionBy(), orderBy);
	}

	public <U> WindowFunctionCall<U> orderBy(CqnSortSpecification...orderBy) {
		// List.of rejects null entries, so a null sort specification throws NullPointerException
		// here.
		return orderBy(List.of(orderBy));
	}

	public <U> WindowFunctionCall<U> orderBy(String... orderBy) {
		// Each name becomes an element reference sorted ascending, so orderBy("a", "b") orders by
		// a ascending, then b ascending.
		return orderBy(Arrays.stream(orderBy).map(n -> CQL.get(n).asc()).toList());
	}

	@Override
	protected Jsonizer json() {
		Jsonizer cqn = super.json();
		// The window specification is nested under the over key of the base function's JSON.
		cqn.put("over", this.windowSpecification);
		return cqn;
	}
}
