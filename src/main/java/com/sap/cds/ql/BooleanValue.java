package com.sap.cds.ql;

/**
 * A value of boolean type, such as a predicate or a boolean literal.
 */
public interface BooleanValue extends SelectableValue<Boolean> {
}
