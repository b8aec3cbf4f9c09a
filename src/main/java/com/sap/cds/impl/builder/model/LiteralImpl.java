/*
 * Creates query literals through the public val and constant factories, which all end in one
 * private val that first drops a redundant cast type and then picks a literal class by the value's
 * Java class. In type(), a stored cast type, held in the inherited cdsType field, wins over the
 * type derived from the value. type(String) builds a new literal and leaves this one as it is.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.token.CqnBinLiteral;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Value;
import com.sap.cds.util.CdsTypeUtils;

import java.util.Optional;

/**
 * A literal value. Numbers, booleans and byte arrays get their own literal classes. Without a
 * cast type, type() reports the CDS type of the Java value.
 */
public class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	protected final T val;
	private final boolean constant;

	public LiteralImpl(T val, boolean constant) {
		this(val, constant, null);
	}

	protected LiteralImpl(T val, boolean constant, String type) {
		super(type);
		this.val = val;
		this.constant = constant;
	}

	public static <T> Literal<T> val(T value) {
		return val(value, false, null);
	}

	public static <T> Literal<T> val(T value, String type) {
		return val(value, false, type);
	}

	public static <T> Literal<T> val(T value, boolean constant) {
		return val(value, constant, null);
	}

	public static <T> Literal<T> constant(T value) {
		return val(value, true, null);
	}

	/**
	 * A cast to the type that the value has anyway is left out.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> Literal<T> val(T value, boolean constant, String type) {
		// The cast is dropped if the value's Java class already maps to the given CDS type name; a
		// null value derives no type, so its given type is kept.
		if (type != null && type.equals(cdsType(value).orElse(null))) {
			type = null;
		}
		if (value instanceof Number number) {
			return new CqnNumLiteral(number, constant, type);
		}
		// A boolean literal is built from the value alone, so the constant flag and the cast type
		// are not passed on.
		if (value instanceof Boolean bool) {
			return (Literal<T>) CqnBoolLiteral.valueOf(bool);
		}
		if (value instanceof byte[] bytes) {
			return (Literal<T>) new CqnBinLiteral(bytes, constant);
		}
		// Any other value, null included, becomes a plain LiteralImpl with the type that remains.
		return new LiteralImpl<>(value, constant, type);
	}

	@Override
	public T value() {
		return val;
	}

	@Override
	public boolean isConstant() {
		return constant;
	}

	@Override
	public Optional<String> type() {
		// Without a stored type, the type is derived anew on each call from the value's class.
		return cdsType != null ? Optional.of(cdsType) : cdsType(val);
	}

	private static Optional<String> cdsType(Object value) {
		if (value == null) {
			return Optional.empty();
		}
		// CdsTypeUtils throws CdsException for a Java class it cannot map; that exception becomes
		// an empty Optional and is not passed on.
		try {
			return Optional.of(CdsTypeUtils.cdsType(value.getClass()).cdsName());
		} catch (CdsException e) {
			// a Java type without CDS type
			return Optional.empty();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <U> Value<U> type(String cdsType) {
		// This goes through the private val, so the result may be a number, boolean or binary
		// literal, and a cast to the value's own type is dropped.
		return (Value<U>) val(val, constant, cdsType);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", val);
	}
}
