package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsType;

import java.util.Collections;

/**
 * Builds the symbolic types of the model, such as "$self", the type of a bound operation's binding
 * parameter.
 */
public class CdsSymbolicTypeBuilder extends CdsTypeBuilder<CdsType> {
	public static final CdsSymbolicTypeBuilder SELF = new CdsSymbolicTypeBuilder("$self");

	private final CdsType impl;

	private CdsSymbolicTypeBuilder(String name) {
		super(Collections.emptyList(), name, name);
		this.impl = new CdsSymbolicTypeImpl(name);
	}

	@Override
	public CdsType build() {
		return impl;
	}

	private static class CdsSymbolicTypeImpl extends CdsDefinitionImpl implements CdsType {

		CdsSymbolicTypeImpl(String name) {
			super(Collections.emptyList(), name, name, null);
		}

		@Override
		public boolean isSymbolicType() {
			return true;
		}
	}
}
