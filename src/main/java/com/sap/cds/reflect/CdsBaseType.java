package com.sap.cds.reflect;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;

/**
 * The built-in simple types of CDS, with their names in the model and their Java types.
 */
public enum CdsBaseType {
	UUID("cds.UUID", String.class),
	BOOLEAN("cds.Boolean", Boolean.class),
	UINT8("cds.UInt8", Short.class),
	INT16("cds.Int16", Short.class),
	INT32("cds.Int32", Integer.class),
	INTEGER("cds.Integer", Integer.class),
	INT64("cds.Int64", Long.class),
	INTEGER64("cds.Integer64", Long.class),
	DECIMAL("cds.Decimal", BigDecimal.class),
	DECIMAL_FLOAT("cds.DecimalFloat", BigDecimal.class),
	DOUBLE("cds.Double", Double.class),
	DATE("cds.Date", LocalDate.class),
	TIME("cds.Time", LocalTime.class),
	DATETIME("cds.DateTime", Instant.class),
	TIMESTAMP("cds.Timestamp", Instant.class),
	STRING("cds.String", String.class),
	LARGE_STRING("cds.LargeString", String.class),
	BINARY("cds.Binary", byte[].class),
	LARGE_BINARY("cds.LargeBinary", byte[].class),
	VECTOR("cds.Vector", Object.class),
	MAP("cds.Map", Map.class),
	HANA_CHAR("cds.hana.CHAR", String.class),
	HANA_VARCHAR("cds.hana.VARCHAR", String.class),
	HANA_NCHAR("cds.hana.NCHAR", String.class),
	HANA_CLOB("cds.hana.CLOB", String.class),
	HANA_BINARY("cds.hana.BINARY", byte[].class),
	HANA_TINYINT("cds.hana.TINYINT", Short.class),
	HANA_SMALLINT("cds.hana.SMALLINT", Short.class),
	HANA_REAL("cds.hana.REAL", Float.class),
	HANA_SMALLDECIMAL("cds.hana.SMALLDECIMAL", BigDecimal.class),
	UNDEFINED("cds.undefined", Object.class);

	private final String cdsName;
	private final Class<?> javaType;

	CdsBaseType(String cdsName, Class<?> javaType) {
		this.cdsName = cdsName;
		this.javaType = javaType;
	}

	/**
	 * The type's name in the model, such as "cds.String".
	 */
	public String cdsName() {
		return cdsName;
	}

	public Class<?> javaType() {
		return javaType;
	}

	/**
	 * Returns the base type with the given name in the model, or null for a name that is no base
	 * type.
	 */
	public static CdsBaseType cdsType(String cdsName) {
		for (CdsBaseType type : values()) {
			if (type.cdsName.equals(cdsName)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * The Java type of a media type annotated element: a stream for binary types, a reader for
	 * character types, else the base type's Java type.
	 */
	public static Class<?> cdsJavaMediaType(CdsBaseType type) {
		if (type.javaType == byte[].class) {
			return InputStream.class;
		}
		if (type.javaType == String.class && type != UUID) {
			return Reader.class;
		}
		return type.javaType;
	}
}
