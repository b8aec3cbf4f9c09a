package com.sap.cds.reflect;

/**
 * A type whose values are arrays of an items type.
 */
public interface CdsArrayedType extends CdsType {

	CdsType getItemsType();

	@Override
	default boolean isArrayed() {
		return true;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
