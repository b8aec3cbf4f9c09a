package com.sap.cds.reflect;

/**
 * A function, an operation that reads data.
 */
public interface CdsFunction extends CdsOperation {

	@Override
	default CdsKind getKind() {
		return CdsKind.FUNCTION;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
