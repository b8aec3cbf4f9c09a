/*
 * Root of the model's types: reports kind TYPE and answers every shape question with false, so
 * each subtype overrides only the ones that hold for it.
 */
package com.sap.cds.reflect;

/**
 * A type of the model: simple, structured, arrayed, association or symbolic.
 */
public interface CdsType extends CdsDefinition {

	@Override
	default CdsKind getKind() {
		return CdsKind.TYPE;
	}

	default boolean isSimple() {
		return false;
	}

	default boolean isSimpleType(CdsBaseType type) {
		// isSimple is tested first, so the cast to CdsSimpleType runs only for simple types.
		return isSimple() && as(CdsSimpleType.class).getType() == type;
	}

	default boolean isStructured() {
		return false;
	}

	default boolean isArrayed() {
		return false;
	}

	default boolean isAssociation() {
		return false;
	}

	default boolean isSymbolicType() {
		return false;
	}

}
