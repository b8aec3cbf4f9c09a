package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Value;

/**
 * The string functions of the fluent value API. They are reached through the CQL functions
 * (toLower, toUpper, substring, length, indexOf, trim, concat), so no default is needed here.
 */
public interface StringFunctions<T> extends Value<T> {
}
