package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * The type of an association or composition element.
 */
public interface CdsAssociationType extends CdsType {

	CdsEntity getTarget();

	Optional<CdsStructuredType> getTargetAspect();

	Cardinality getCardinality();

	boolean isComposition();

	/**
	 * The references to the target's elements that a managed association's foreign keys point to.
	 */
	Stream<CqnElementRef> refs();

	Optional<CqnPredicate> onCondition();

	boolean isEnclosed();

	@Override
	default boolean isAssociation() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * The cardinality of an association: the maxima are "1", "*" or a number.
	 */
	interface Cardinality {

		String getSourceMax();

		String getTargetMax();

	}

}
