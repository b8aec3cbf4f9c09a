package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnSelect;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * An entity: a structured type with its own data set, optionally a view on a query, with
 * parameters and bound actions and functions.
 */
public interface CdsEntity extends CdsStructuredType {

	boolean isView();

	boolean isProjection();

	Optional<CqnSelect> query();

	Stream<CdsParameter> params();

	Stream<CdsAction> actions();

	default CdsAction getAction(String name) {
		return findAction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.ACTION, name, this));
	}

	Optional<CdsAction> findAction(String name);

	Stream<CdsFunction> functions();

	default CdsFunction getFunction(String name) {
		return findFunction(name).orElseThrow(() -> new CdsOperationNotFoundException(CdsKind.FUNCTION, name, this));
	}

	Optional<CdsFunction> findFunction(String name);

	@Override
	default CdsKind getKind() {
		return CdsKind.ENTITY;
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
