package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.RealVector;
import com.sap.cds.ql.cqn.CqnVector;

/**
 * A vector literal, written as its text with the literal type "vector".
 */
public class CqnVectorLiteral extends LiteralImpl<RealVector> implements CqnVector {

	private CqnVectorLiteral(RealVector vector) {
		super(vector, false);
	}

	public static CqnVectorLiteral vector(RealVector vector) {
		return new CqnVectorLiteral(vector);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", val.toString()).put("literal", "vector");
	}
}
