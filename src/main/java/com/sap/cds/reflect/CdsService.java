/*
 * Describes a service: streams of the events, entities, functions and actions it holds, reported
 * as kind SERVICE.
 */
package com.sap.cds.reflect;

import java.util.stream.Stream;

/**
 * A service: the definitions in its namespace.
 */
public interface CdsService extends CdsDefinition {

	Stream<CdsEvent> events();

	Stream<CdsEntity> entities();

	Stream<CdsFunction> functions();

	Stream<CdsAction> actions();

	@Override
	default CdsKind getKind() {
		return CdsKind.SERVICE;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		// Resolves to the visitor's CdsService overload.
		visitor.visit(this);
	}

}
