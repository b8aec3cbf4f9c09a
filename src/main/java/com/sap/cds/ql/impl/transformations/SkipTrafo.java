/*
 * Stores how many rows an offset step skips and writes that count under offset in the JSON form,
 * with no range check on the value.
 */
package com.sap.cds.ql.impl.transformations;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.transformation.CqnSkipTransformation;

public class SkipTrafo implements CqnSkipTransformation {

	private final long skip;

	private SkipTrafo(long skip) {
		this.skip = skip;
	}

	public static CqnSkipTransformation skip(long skip) {
		return new SkipTrafo(skip);
	}

	@Override
	public long skip() {
		return skip;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("step", kind().name().toLowerCase());
		cqn.put("offset", skip);
		return cqn.toJson();
	}
}
