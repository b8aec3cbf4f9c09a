/*
 * Holds a row count and an optional offset, both as numeric literals. The static rows(..)
 * factories create an instance, and offset(..) sets the offset on that same instance and returns
 * it for chaining. A null or zero offset is stored as absent, and the JSON form contains "rows"
 * plus "offset" only when an offset is present and positive. build() returns the instance itself.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

import java.util.Optional;

/**
 * <p>
 * Implementation of {@link Limit} holding the number of rows and an optional offset
 * as numeric literals.
 * </p>
 */
public class LimitBuilder implements Limit {
	
	private final CqnNumericLiteral<Long> limit;
	private CqnNumericLiteral<Long> offset; // optional
	
	private LimitBuilder(CqnNumericLiteral<Long> rows) {
		this.limit = rows;
	}
	
	/**
	 * Builds and returns a new instance from the arguments. The receiver's own limit and offset
	 * are left as they were.
	 */
	@Override
	public Limit limit(long rows, long offset) {
		return rows(rows).offset(offset);
	}
	
	public static LimitBuilder rows(long rows) {
		return rows(new CqnNumLiteral(rows, true));
	}
	
	public static LimitBuilder rows(CqnNumericLiteral<Long> rows) {
		return new LimitBuilder(rows);
	}
	
	public LimitBuilder offset(long offset) {
		return offset(new CqnNumLiteral(offset, false));
	}
	
	/**
	 * @param offset null and 0 will be treated as no offset.
	 * @return this builder
	 */
	public LimitBuilder offset(CqnNumericLiteral<Long> offset) {
		// Example: offset(0) leaves offset() empty, while offset(20) stores the literal.
		this.offset = (offset == null || offset.value() == 0) ? null : offset;
		return this;
	}

	public CqnNumericLiteral<Long> limit() {
		return this.limit;
		
	}
	public Optional<CqnNumericLiteral<Long>> offset() {
		return Optional.ofNullable(this.offset);
	}
	
	public String toJson() {
		Jsonizer jsonizer = Jsonizer.object("rows", this.limit);
		// The positive check also leaves out a negative offset, which the setter does not filter.
		if(this.offset!=null && this.offset.value()>0) {
			jsonizer.put("offset", this.offset);
		}
		return jsonizer.toJson();
	}

    @Override
    public String toString() {
        return toJson();
    }
	
	public CqnLimit build() {
		return this;
	}
}
