/*
 * Immutable row limit holding a maximum row count and a number of rows to skip, rendered as CQN
 * numeric literals and as JSON with "rows" and an optional "offset".
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

import java.util.Optional;

public class LimitImpl implements Limit {

	private final long top;
	private final long skip;

	private LimitImpl(long maxItems, long skipItems) {
		this.top = maxItems;
		this.skip = skipItems;
	}

	public long top() {
		return top;
	}

	public long skip() {
		return skip;
	}

	/**
	 * Returns a new instance; this one stays unchanged because both fields are final.
	 */
	public Limit limit(long maxItems, long skipItems) {
		return new LimitImpl(maxItems, skipItems);
	}

	public static LimitImpl create(long maxItems, long skipItems) {
		return new LimitImpl(maxItems, skipItems);
	}

	public static LimitImpl create(CqnLimit other) {
		return create(other.top(), other.skip());
	}

	public CqnNumericLiteral<Long> limit() {
		return new CqnNumLiteral<>(top, true);
	}

	public Optional<CqnNumericLiteral<Long>> offset() {
		// A zero or negative skip yields no offset, so create(10, 0) serializes with "rows" only,
		// while create(10, 5) also adds "offset".
		return (skip <= 0) ? Optional.empty() : Optional.of(new CqnNumLiteral<>(skip, false));
	}

	public String toJson() {
		Jsonizer jsonizer = Jsonizer.object("rows", limit());
		offset().ifPresent(o -> jsonizer.put("offset", o));
		return jsonizer.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
