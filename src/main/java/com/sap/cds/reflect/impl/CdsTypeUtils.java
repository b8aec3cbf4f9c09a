/*
 * Maps Java value classes to CDS base types and turns timestamp-like values into Instants of fixed
 * precision. cdsType looks up a base type by class name. timestamp and dateTime both pass their
 * input through instant, which accepts Instant, ZonedDateTime, String or java.sql.Timestamp. They
 * then truncate the result to microseconds or seconds. Strings go to parseInstant, which tries
 * ISO-8601 with a zone first and then falls back to a date and time read as UTC.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsBaseType;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsTypeUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(CdsTypeUtils.class);
	
	private static final ZoneId ZULU = ZoneId.of("Z");
	
	private CdsTypeUtils() {}


	/**
	 * The match is on the exact class name, so subclasses and primitives such as int.class (name
	 * "int") reach the default branch and throw.
	 */
	public static CdsBaseType cdsType(Class<?> javaType) {
		switch (javaType.getName()) {
		case "java.math.BigDecimal":
			return CdsBaseType.DECIMAL;
		case "java.time.Instant": 
			return CdsBaseType.TIMESTAMP;
		case "java.time.LocalTime": 
			return CdsBaseType.TIME;
		case "java.time.LocalDate": 
			return CdsBaseType.DATE;
		case "java.lang.Double": 
			return CdsBaseType.DOUBLE;
		case "java.lang.Integer": 
			return CdsBaseType.INTEGER;
		case "java.lang.Long": 
			return CdsBaseType.INTEGER64;
		case "java.lang.Boolean": 
			return CdsBaseType.BOOLEAN;
		case "java.lang.String": 
			return CdsBaseType.STRING;
		case "java.util.UUID": 
			return CdsBaseType.UUID;
		default: 
			throw new CdsException("Cannot find CDS base type for Java type '"+javaType+"'");
		}
	}

	/**
	 * Null input returns null, and any other class throws IllegalArgumentException.
	 */
	private static Instant instant(Object object) {
		if (object == null) return null;
		
		if (object instanceof Instant)
			return (Instant)object;
		
		if (object instanceof ZonedDateTime) {
			return ((ZonedDateTime) object).toInstant();
		}
		
		if (object instanceof String)
			return parseInstant((String)object);
		
		if (object instanceof Timestamp)
			return ((Timestamp)object).toInstant();
		
		throw new IllegalArgumentException("Unexpected Java class for element with type cds.Timestamp: "+ object.getClass().getName());
	}

	public static Instant timestamp(Object object) {
		return timestamp(instant(object));
	}
	
	public static Instant timestamp(Instant instant) {
		if (instant == null) return null;
		
		// For example, a fraction of .123456789 s becomes .123456 s.
		return instant.truncatedTo(ChronoUnit.MICROS);
	}
	
	public static Instant dateTime(Object object) {
		return dateTime(instant(object));
	}

	public static Instant dateTime(Instant instant) {
		if (instant == null) return null;
		
		// The same fraction of .123456789 s is dropped entirely.
		return instant.truncatedTo(ChronoUnit.SECONDS);
	}
	
	public static Instant parseInstant(String txt) {
		try {
			// Text without an offset or zone fails here and goes to the fallback.
			return ZonedDateTime.parse(txt).toInstant();
		}
		catch (DateTimeParseException ex) {
			logger.debug("found non-iso-8601 timestamp: {}", txt);
			
			// fall back to "<date> <time>", interpreted as UTC
			String[] splits = txt.split("\\s+");
			// Whitespace between date and time may be any length; parts after the second are
			// ignored. Text without a time part is no timestamp either.
			if (splits.length < 2) {
				// The original ISO parse exception is rethrown.
				throw ex;
			}
			// These two parses may throw their own DateTimeParseException, which is not caught.
			LocalDate date = LocalDate.parse(splits[0]);
			LocalTime time = LocalTime.parse(splits[1]);
			// Uses ZULU rather than the system default zone, so the result does not depend on the
			// host.
			return LocalDateTime.of(date, time).atZone(ZULU).toInstant();
		}
	}
}
