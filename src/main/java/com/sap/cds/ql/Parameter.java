package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnParameter;

/**
 * A named parameter whose value is bound when the statement is run.
 *
 * @param <T> the Java type of the value
 */
public interface Parameter<T> extends Value<T>, CqnParameter {
}
