/*
 * Builds the model object of an association or composition. Target, target aspect and on-condition
 * arrive as suppliers and are wrapped to be computed on first use and then cached. This lets an
 * association name an entity whose builder runs later. build() creates a single implementation
 * that reads every value through this builder. unmanaged() is a shortcut for a target and
 * condition already at hand.
 */
package com.sap.cds.reflect.impl;

import com.google.common.base.Suppliers;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Builds the type of an association or composition. Target, target aspect and on-condition are
 * resolved on first use, so an association may point to a definition that is built later.
 */
public class CdsAssociationTypeBuilder extends CdsTypeBuilder<CdsAssociationType> {
	private final Supplier<CdsEntity> target;
	private final Supplier<Optional<CdsStructuredType>> targetAspect;
	private final CdsAssociationType.Cardinality cardinality;
	private final boolean composition;
	private final Supplier<Optional<CqnPredicate>> onCondition;
	private final List<CqnElementRef> keys;
	private final boolean enclosed;
	private final String doc;
	private CdsAssociationType impl;

	CdsAssociationTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			Supplier<CdsEntity> target, Supplier<Optional<CdsStructuredType>> targetAspect,
			CdsAssociationType.Cardinality cardinality, boolean composition, Supplier<Optional<CqnPredicate>> onCondition,
			List<CqnElementRef> keys, boolean enclosed, String doc) {
		super(annotations, qualifiedName, name);
		// Guava's memoize runs the wrapped supplier on the first get() and returns the cached
		// result afterwards, so a target lookup is not repeated.
		this.target = Suppliers.memoize(target::get);
		this.targetAspect = Suppliers.memoize(targetAspect::get);
		this.cardinality = cardinality;
		this.composition = composition;
		this.onCondition = Suppliers.memoize(onCondition::get);
		this.keys = keys;
		this.enclosed = enclosed;
		this.doc = doc;
	}

	/**
	 * An association to a finished entity, with an on-condition or none, and without foreign keys.
	 */
	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations, CdsEntity target,
			CdsAssociationType.Cardinality cardinality, boolean composition, CqnPredicate onCondition,
			CdsStructuredType targetAspect, boolean enclosed, String doc) {
		// The built-in type name serves as the qualified name. substring(4) drops "cds.", so
		// "cds.Composition" gives the name "Composition".
		String type = composition ? "cds.Composition" : "cds.Association";
		return new CdsAssociationTypeBuilder(annotations, type, type.substring(4), () -> target,
				() -> Optional.ofNullable(targetAspect), cardinality, composition, () -> Optional.ofNullable(onCondition),
				Collections.emptyList(), enclosed, doc);
	}

	@Override
	public CdsAssociationType build() {
		// Created once and reused, so repeated build() calls return the same object.
		if (impl == null) {
			impl = new CdsAssociationTypeImpl(this);
		}
		return impl;
	}

	/**
	 * Keeps the builder instead of copying its fields, so target, aspect and condition resolve
	 * lazily through the builder's cached suppliers.
	 */
	private static class CdsAssociationTypeImpl extends CdsDefinitionImpl implements CdsAssociationType {
		private final CdsAssociationTypeBuilder builder;

		CdsAssociationTypeImpl(CdsAssociationTypeBuilder builder) {
			super(builder.annotations, builder.qualifiedName, builder.getName(), builder.doc);
			this.builder = builder;
		}

		@Override
		public CdsEntity getTarget() {
			// With no "target" in the CSN, the reader's supplier yields null here.
			return builder.target.get();
		}

		@Override
		public Optional<CdsStructuredType> getTargetAspect() {
			return builder.targetAspect.get();
		}

		@Override
		public Cardinality getCardinality() {
			return builder.cardinality;
		}

		@Override
		public boolean isComposition() {
			return builder.composition;
		}

		@Override
		public Stream<CqnElementRef> refs() {
			return builder.keys.stream();
		}

		@Override
		public Optional<CqnPredicate> onCondition() {
			// Parsed on the first call; empty when the CSN has no "on".
			return builder.onCondition.get();
		}

		@Override
		public boolean isEnclosed() {
			return builder.enclosed;
		}
	}

	/**
	 * Cardinality with maxima "1", "*" or a number, as text.
	 */
	public record CardinalityImpl(String sourceMax, String targetMin, String targetMax)
			implements CdsAssociationType.Cardinality {

		/**
		 * Values stay text. A composition read without cardinality gets "1", "0", "1".
		 */
		public static CdsAssociationType.Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
		public String getTargetMax() {
			return targetMax;
		}
	}
}
