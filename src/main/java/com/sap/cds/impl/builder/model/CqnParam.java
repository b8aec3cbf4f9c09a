/*
 * Creates named query parameters that carry an optional CDS type and serialise as a reference
 * marked as a parameter. Instances are immutable, so type() builds a fresh parameter rather than
 * changing this one.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnParameter;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class CqnParam<T> extends AbstractValue<T> implements Parameter<T> {

	private final String name;

	private CqnParam(String name) {
		this(name, null);
	}

	private CqnParam(String name, String type) {
		super(type);
		this.name = name;
	}

	public static <U> Parameter<U> param() {
		// Every unnamed parameter gets the name "?", so positional parameters cannot be told apart
		// by name.
		return param("?");
	}

	public static <U> Parameter<U> param(String name) {
		return new CqnParam<>(name);
	}

	public static Map<String, CqnParameter> params(Collection<String> paramNames) {
		// Maps each name to a new parameter of that name; Collectors.toMap throws
		// IllegalStateException if the collection holds a duplicate name.
		return paramNames.stream().collect(Collectors.toMap(Functions.identity(), CqnParam::param));
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public <U> Value<U> type(String cdsType) {
		return new CqnParam<>(name, cdsType);
	}

	@Override
	protected Jsonizer json() {
		// For a parameter named "id" this yields a ref list holding "id" plus a param flag set to
		// true.
		return Jsonizer.object("ref", Lists.newArrayList(name)).put("param", true);
	}
}
