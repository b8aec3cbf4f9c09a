/*
 * Collects the parts of one element, either from a reader's constructor call or from an existing
 * element through copy, and lets callers change the name, key and not-null flags, annotations,
 * type and expression before build() turns them into an element definition. The type is settled
 * only at build time, from the finished type if one was set and otherwise from the type builder.
 * The remaining flags, the default value and the doc are fixed at construction.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Collects what an element is made of. Its type is either a type builder, built with the element,
 * or a finished type; a finished type set by type(...) takes precedence.
 */
public class CdsElementBuilder<T extends CdsType> {
	private final List<CdsAnnotation<?>> annotations;
	private String name;
	private final CdsTypeBuilder<?> typeBuilder;
	private CdsType type;
	private boolean isKey;
	private final boolean isVirtual;
	private boolean isNotNull;
	private final boolean isLocalized;
	private final Object defaultValue;
	private final String doc;
	private CqnValue expression;

	public CdsElementBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<?> typeBuilder,
			boolean isKey, boolean isVirtual, boolean isNotNull, boolean isLocalized, Object defaultValue, String doc) {
		// The list is copied so that annotation(...) changes only this builder; element(...)
		// passes Collections.emptyList(), which rejects add, so without the copy the first added
		// annotation would throw.
		this.annotations = new ArrayList<>(annotations);
		this.name = name;
		this.typeBuilder = typeBuilder;
		this.isKey = isKey;
		this.isVirtual = isVirtual;
		this.isNotNull = isNotNull;
		this.isLocalized = isLocalized;
		this.defaultValue = defaultValue;
		this.doc = doc;
	}

	/**
	 * A new element without annotations and type.
	 */
	public static <T extends CdsType> CdsElementBuilder<T> element(String name) {
		return new CdsElementBuilder<>(Collections.emptyList(), name, null, false, false, false, false, null, null);
	}

	/**
	 * A builder that gives a copy of the element, with its type.
	 */
	public static CdsElementBuilder<?> copy(CdsElement element) {
		// The copy gets no type builder, because the element's finished type is set through
		// type(...) below and build() then returns it unchanged rather than building a new one.
		CdsElementBuilder<CdsType> copy = new CdsElementBuilder<>(element.annotations().toList(), element.getName(),
				null, element.isKey(), element.isVirtual(), element.isNotNull(), element.isLocalized(),
				element.defaultValue().orElse(null), element.getDoc().orElse(null));
		// The constructor takes no expression, so a calculated element's expression is carried
		// over by setting the field directly.
		copy.expression = element.getExpression().orElse(null);
		return copy.type(element.getType());
	}

	/**
	 * A type set here wins over the type builder in build(); setting null again lets the type
	 * builder decide.
	 */
	public CdsElementBuilder<T> type(CdsType type) {
		this.type = type;
		return this;
	}

	public CdsElementBuilder<T> name(String name) {
		this.name = name;
		return this;
	}

	public CdsElementBuilder<T> isKey(boolean isKey) {
		this.isKey = isKey;
		return this;
	}

	public CdsElementBuilder<T> isNotNull(boolean isNotNull) {
		this.isNotNull = isNotNull;
		return this;
	}

	/**
	 * Added to the builder's own copy; an annotation with a key already present is added again,
	 * not replaced.
	 */
	public CdsElementBuilder<T> annotation(CdsAnnotation<?> annotation) {
		annotations.add(annotation);
		return this;
	}

	/**
	 * Sets the expression of a calculated element.
	 */
	CdsElementBuilder<T> expression(CqnValue expression) {
		this.expression = expression;
		return this;
	}

	public String getName() {
		return name;
	}

	public CdsTypeBuilder<?> getTypeBuilder() {
		return typeBuilder;
	}

	public boolean toBeIgnored(String path) {
		return CdsDefinitionBuilder.toBeIgnored(annotations, path);
	}

	public CdsElementDefinition build() {
		// Example: element("x") has neither a type nor a type builder, so the element gets a null
		// type; an element made by copy(...) has a type and no type builder, so that type is used;
		// a reader's builder has only a type builder, which is built on each call.
		CdsType elementType = type == null && typeBuilder != null ? typeBuilder.build() : type;
		return new CdsElementDefinitionImpl(annotations, name, elementType, isKey, isVirtual, isNotNull, isLocalized,
				defaultValue, expression, doc);
	}

	/**
	 * The definition handed out by build(); every value is fixed when it is created.
	 */
	private static class CdsElementDefinitionImpl extends CdsAnnotatableImpl implements CdsElementDefinition {
		private final String name;
		private final CdsType type;
		private final boolean isKey;
		private final boolean isVirtual;
		private final boolean isNotNull;
		private final boolean isLocalized;
		private final Object defaultValue;
		private final CqnValue expression;

		CdsElementDefinitionImpl(Collection<CdsAnnotation<?>> annotations, String name, CdsType type, boolean isKey,
				boolean isVirtual, boolean isNotNull, boolean isLocalized, Object defaultValue, CqnValue expression,
				String doc) {
			super(annotations, doc);
			this.name = name;
			this.type = type;
			this.isKey = isKey;
			this.isVirtual = isVirtual;
			this.isNotNull = isNotNull;
			this.isLocalized = isLocalized;
			this.defaultValue = defaultValue;
			this.expression = expression;
		}

		@Override
		public String getName() {
			return name;
		}

		/**
		 * Unchecked cast to whatever type the caller expects; a wrong expectation fails only where
		 * the caller uses the result, with a ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public <U extends CdsType> U getType() {
			return (U) type;
		}

		@Override
		public boolean isKey() {
			return isKey;
		}

		@Override
		public boolean isVirtual() {
			return isVirtual;
		}

		/**
		 * No uniqueness is collected by the builder, so this is false for every element built
		 * here.
		 */
		@Override
		public boolean isUnique() {
			return false;
		}

		@Override
		public boolean isNotNull() {
			return isNotNull;
		}

		@Override
		public boolean isLocalized() {
			return isLocalized;
		}

		@Override
		public Optional<Object> defaultValue() {
			// A null default value, as from element(...), gives an empty Optional.
			return Optional.ofNullable(defaultValue);
		}

		@Override
		public Optional<CqnValue> getExpression() {
			// Empty for every element that is not calculated, since expression stays null unless
			// set.
			return Optional.ofNullable(expression);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
