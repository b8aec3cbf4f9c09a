/*
 * Represents a call to a named boolean function as a predicate: the name is fixed at construction,
 * and the instance owns its argument list. Callers read the arguments through unmodifiable views
 * and can replace them via args(...), and toJson renders the call as a func/args object.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BooleanFunctionCall extends AbstractPredicate implements BooleanFunction {

	private final String functionName;
	private final List<CqnValue> args = new ArrayList<>();

	/**
	 * Create a new boolean function call.
	 *
	 * @param functionName the name of the function
	 */
	protected BooleanFunctionCall(String functionName, List<? extends CqnValue> args) {
		this.functionName = functionName;
		// The arguments are copied into the instance's own list, so later changes to the caller's
		// list do not affect this call.
		this.args.clear();
		this.args.addAll(args);
	}

	public static BooleanFunctionCall create(String functionName, List<? extends CqnValue> args) {
		return new BooleanFunctionCall(functionName, args);
	}

	public static BooleanFunctionCall create(String functionName, CqnValue... args) {
		return create(functionName, Arrays.asList(args));
	}

	public String getFunctionName() {
		return functionName;
	}

	public List<CqnValue> getArgs() {
		return Collections.unmodifiableList(args);
	}

	@Override
	public BooleanFunctionCall args(CqnValue... args) {
		return args(Arrays.asList(args));
	}

	/**
	 * Replaces the whole argument list in place instead of appending, and returns this same
	 * instance rather than a copy.
	 */
	private BooleanFunctionCall args(List<CqnValue> args) {
		this.args.clear();
		this.args.addAll(args);
		return this;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("func", functionName);
		// The args key is left out when there are no arguments, so a zero-argument call serializes
		// with func only.
		if (!args.isEmpty()) {
			ArrayNode arg = cqn.array("args");
			args.forEach(arg::addPOJO);
		}
		return cqn.toJson();
	}

	@Override
	public String func() {
		return functionName;
	}

	@Override
	public List<CqnValue> args() {
		return Collections.unmodifiableList(args);
	}
}
