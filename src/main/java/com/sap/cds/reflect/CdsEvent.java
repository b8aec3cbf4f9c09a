package com.sap.cds.reflect;

/**
 * An event, whose payload is structured.
 */
public interface CdsEvent extends CdsStructuredType {

	@Override
	default CdsKind getKind() {
		return CdsKind.EVENT;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
