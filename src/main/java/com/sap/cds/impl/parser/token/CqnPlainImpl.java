package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelectListValue;

/**
 * A plain text token, such as an operator or a keyword. Its JSON is the text as a string.
 */
public class CqnPlainImpl extends AbstractValue<Object> implements CqnPlain {

	public static final CqnPlainImpl LPAREN = plain("(");
	public static final CqnPlainImpl RPAREN = plain(")");
	public static final CqnPlainImpl AND = plain("AND");
	public static final CqnPlainImpl OR = plain("OR");
	public static final CqnPlainImpl IN = plain("IN");
	public static final CqnPlainImpl BETWEEN = plain("BETWEEN");
	public static final CqnPlainImpl MINUS = plain("-");

	private final String plain;

	protected CqnPlainImpl(String plain, String type) {
		super(type);
		this.plain = plain;
	}

	public static CqnPlainImpl plain(String plain) {
		return new CqnPlainImpl(plain, null);
	}

	@Override
	public String plain() {
		return plain;
	}

	/**
	 * @return this token as a select list item without alias
	 */
	public CqnSelectListValue withoutAlias() {
		return as(null);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(plain);
	}

	@Override
	protected Jsonizer json() {
		// not used: toJson writes the text itself
		throw new IllegalStateException();
	}
}
