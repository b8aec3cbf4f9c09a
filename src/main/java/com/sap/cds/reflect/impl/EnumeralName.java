package com.sap.cds.reflect.impl;

/**
 * A default value given as an enum symbol, {"#": name}, rather than as a literal.
 */
public record EnumeralName(String name) {
}
