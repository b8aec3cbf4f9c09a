package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSource;

/**
 * A source of a select whose rows have a structured type.
 *
 * @param <T> the structured type of the rows
 */
public interface Source<T extends StructuredType<?>> extends CqnSource {

	T getType();
}
