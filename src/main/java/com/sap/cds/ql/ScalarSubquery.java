package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnScalarSubquery;

/**
 * A select of one value used as a value.
 *
 * @param <T> the Java type of the value
 */
public interface ScalarSubquery<T> extends CqnScalarSubquery, SelectableValue<T> {
}
