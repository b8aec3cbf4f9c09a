/*
 * Holds the pieces of one parameter and builds it: the type builder is built first, then the
 * default-value function is applied to that built type, so the default can be read according to
 * the parameter's type. toBeIgnored lets a reader drop the parameter before building it, as
 * CdsEntityReader does.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsParameter;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Builds a parameter or the return parameter of an operation. The default value is computed from
 * the built type.
 */
public class CdsParameterBuilder {
	private final List<CdsAnnotation<?>> annotations;
	private final String name;
	private final CdsTypeBuilder<?> type;
	/**
	 * Maps the built type to the default value; CdsEntityReader passes one that parses the
	 * "default" node for that type. A null result gives an empty default.
	 */
	private final Function<CdsType, Object> defaultValue;
	private final String doc;
	private final boolean notNull;

	public CdsParameterBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<?> type,
			Function<CdsType, Object> defaultValue, String doc, boolean notNull) {
		// Kept as given, not copied, so later changes to the caller's list also reach this builder
		// and the built parameter.
		this.annotations = annotations;
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.doc = doc;
		this.notNull = notNull;
	}

	public String getName() {
		return name;
	}

	public boolean toBeIgnored(String path) {
		return CdsDefinitionBuilder.toBeIgnored(annotations, path);
	}

	public CdsParameter build() {
		// Nothing is cached here, so each build() builds the type again and applies the default
		// function anew.
		CdsType builtType = type.build();
		return new CdsParameterImpl(annotations, name, builtType, defaultValue.apply(builtType), doc, notNull);
	}

	private static class CdsParameterImpl extends CdsAnnotatableImpl implements CdsParameter {
		private final String name;
		private final CdsType type;
		private final Object defaultValue;
		private final boolean notNull;

		CdsParameterImpl(Collection<CdsAnnotation<?>> annotations, String name, CdsType type, Object defaultValue,
				String doc, boolean notNull) {
			super(annotations, doc);
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.notNull = notNull;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public CdsType getType() {
			return type;
		}

		@Override
		public Optional<Object> getDefaultValue() {
			// A null default gives an empty Optional.
			return Optional.ofNullable(defaultValue);
		}

		@Override
		public boolean isNotNull() {
			return notNull;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
