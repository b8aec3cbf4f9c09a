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

	CdsAction getAction(String name);

	Optional<CdsAction> findAction(String name);

	Stream<CdsFunction> functions();

	CdsFunction getFunction(String name);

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
