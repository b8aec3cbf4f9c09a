/*
 * Represents the CQN null literal as one shared instance, and folds comparisons against it to
 * constant boolean literals when the outcome is already known. A value that is null or the shared
 * instance gives TRUE. Another literal gives FALSE. Any other value falls back to the comparison
 * from the plain-token base class.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.NullValue;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnVisitor;

public class CqnNull extends CqnPlainImpl implements NullValue {

	public static final NullValue NULL = new CqnNull();

	private CqnNull() {
		super("null", null);
	}

	public static NullValue getInstance() {
		return NULL;
	}

	@Override
	public Predicate is(Object t) {
		// A plain object always yields a constant here: TRUE for null or NULL, FALSE for anything
		// else.
		return CqnBoolLiteral.valueOf(isNull(t));
	}

	@Override
	public Predicate is(Value<Object> t) {
		if (isNull(t)) {
			return CqnBoolLiteral.TRUE;
		}
		// A literal that passed the null check cannot equal null, so the answer is fixed;
		// references and other non-literals are left to the inherited comparison.
		if (t.isLiteral())
		{
			return CqnBoolLiteral.FALSE;
		}
		return super.is(t);
	}

	@Override
	public void accept(CqnVisitor v) {
		v.visit((CqnNullValue) this);
	}

	/**
	 * Returning the shared instance instead of a typed copy keeps NULL the only instance, so the
	 * identity test in isNull stays valid.
	 */
	@Override
	public CqnNull type(String cdsType) {
		return this;
	}

	public static boolean isNull(Object t) {
		return t == null || (t == NULL);
	}
}
