package com.sap.cds.ql.cqn;

/**
 * A token of plain text, passed on as it is.
 */
public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
