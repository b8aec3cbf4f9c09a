/*
 * Represents a function call by its name and a list of argument values, written to CQN JSON under
 * func and args. The constructor copies the arguments into a new list. args() hands out a
 * read-only view of that list, and args(CqnValue...) replaces its contents in place. type returns
 * a new call with its own copy of the arguments, and over turns the call into a window function.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.WindowFunctionCall;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A call of a scalar or aggregate function, written as {"func":name,"args":[...]}.
 */
public class ScalarFunctionCall<T> extends AbstractValue<T> implements FunctionCall<T> {

	protected final String functionName;
	protected final List<CqnValue> args;

	protected ScalarFunctionCall(String functionName, Iterable<? extends CqnValue> args, String type) {
		super(type);
		this.functionName = functionName;
		// Because of this copy, later changes to the caller's iterable do not reach this call, and
		// args(...) never writes into it.
		this.args = Lists.newArrayList(args);
	}

	public static <T> ScalarFunctionCall<T> create(String functionName, CqnValue... args) {
		return create(functionName, Arrays.asList(args));
	}

	public static <T> ScalarFunctionCall<T> create(String functionName, Iterable<? extends CqnValue> args) {
		return new ScalarFunctionCall<>(functionName, args, null);
	}

	@Override
	public String func() {
		return functionName;
	}

	@Override
	public List<CqnValue> args() {
		// The view is live, so a later args(...) call shows through it.
		return Collections.unmodifiableList(args);
	}

	/**
	 * Replaces the arguments of this call in place.
	 */
	@Override
	public FunctionCall<T> args(CqnValue... args) {
		this.args.clear();
		this.args.addAll(Arrays.asList(args));
		return this;
	}

	@Override
	public <U> ScalarFunctionCall<U> type(String cdsType) {
		// The constructor copies args, so the typed call and this one no longer share their
		// arguments.
		return new ScalarFunctionCall<>(functionName, args, cdsType);
	}

	@Override
	public WindowFunctionCall<T> over(List<? extends CqnValue> partitions) {
		// The partitions are copied, the window's order list starts empty, and this call's cast
		// type, if any, is carried over.
		return WindowFunction.<T>create(functionName, args, new ArrayList<>(partitions), List.of()).type(type().orElse(null));
	}

	@Override
	protected Jsonizer json() {
		Jsonizer cqn = Jsonizer.object("func", functionName);
		// With no arguments, only "func" is written.
		if (!args.isEmpty()) {
			ArrayNode arg = cqn.array("args");
			// Each argument is added as a POJO node, and the JSON writer serializes it.
			args.forEach(arg::addPOJO);
		}
		return cqn;
	}
}
