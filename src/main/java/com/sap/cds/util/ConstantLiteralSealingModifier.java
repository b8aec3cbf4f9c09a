package com.sap.cds.util;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnValue;

/**
 * CQN modifier replacing all non-constant literal values with constant literals.
 */
public class ConstantLiteralSealingModifier extends AbstractCqnFilterModifier {

	@Override
	public CqnValue literal(CqnLiteral<?> value) {
		// Constant literals are returned as they are. Any other literal is rebuilt as a constant
		// from its value.
		return value.isConstant() ? value : CQL.constant(value.value());
	}
}
