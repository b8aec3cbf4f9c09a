package com.sap.cds.ql.cqn;

/**
 * A numeric literal.
 *
 * @param <T> the Java type of the number
 */
public interface CqnNumericLiteral<T extends Number> extends CqnLiteral<T> {
}
