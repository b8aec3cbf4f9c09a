/*
 * A numeric literal. Both constructors hand the value, the constant flag and, in the second, a
 * type straight to the general literal.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

public class CqnNumLiteral<T extends Number> extends LiteralImpl<T> implements CqnNumericLiteral<T> {

	public CqnNumLiteral(T value, boolean isConstant) {
		super(value, isConstant);
	}

	public CqnNumLiteral(T value, boolean isConstant, String type) {
		super(value, isConstant, type);
	}
}
