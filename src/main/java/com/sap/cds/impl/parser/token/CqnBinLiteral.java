/*
 * Byte-array literal that serializes its hex-encoded value under "val" with "literal" set to "x",
 * and is visited through the generic literal overload.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.util.CdsTypeUtils;

public class CqnBinLiteral extends LiteralImpl<byte[]> {

	public CqnBinLiteral(byte[] value, boolean isConstant) {
		super(value, isConstant);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		visitor.visit((CqnLiteral<?>) this);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val",CdsTypeUtils.encodeHex(val)).put("literal", "x");
	}
}
