package com.sap.cds.ql.cqn;

/**
 * A reference to an entity or a structured type, as the source or target of a statement.
 */
public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
