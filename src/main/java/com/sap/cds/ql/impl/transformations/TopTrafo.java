/*
 * Stores the maximum row count of a limiting step and writes it under rows in the JSON form,
 * keeping the value as given without range checks.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.transformation.CqnTopTransformation;

public class TopTrafo implements CqnTopTransformation {

	private final long top;

	private TopTrafo(long top) {
		this.top = top;
	}

	public static CqnTopTransformation top(long top) {
		return new TopTrafo(top);
	}

	@Override
	public long top() {
		return top;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("rows", top);
		return cqn.toJson();
	}
}
