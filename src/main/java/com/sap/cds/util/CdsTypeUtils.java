package com.sap.cds.util;

import com.google.common.io.BaseEncoding;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for CDS type to Java type conversion.
 */
public class CdsTypeUtils {

	private static final Logger logger = LoggerFactory.getLogger(CdsTypeUtils.class);

	private static final ZoneId ZULU = ZoneId.of("Z");

	/**
	 * Lookup table for parse(). A type missing here has no String conversion.
	 */
	private static final Map<CdsBaseType, Function<String, ?>> parsers = new EnumMap<>(CdsBaseType.class);

	private static final long NANOS_PER_SECOND = Duration.ofSeconds(1).toNanos();
	private static final long SECONDS_PER_DAY = Duration.ofDays(1).getSeconds();

	private static final Function<String, String> IDENTITY = s -> s;
	/**
	 * Divisors indexed by precision - 1. Precision 3 uses 1000000, which keeps milliseconds, and
	 * precision 9 uses 1, which keeps all nanos. Precision 0 or 10 indexes outside the array.
	 */
	private static final int[] PWR_OF_TEN = new int[] { 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1 };

	/**
	 * Defines the promotion precedence for CDS types.
	 */
	private static final Map<CdsBaseType, Integer> NUMERIC_PRECEDENCE = Map.of(CdsBaseType.DOUBLE, 1, CdsBaseType.HANA_REAL, 2, CdsBaseType.DECIMAL, 3,
			CdsBaseType.INT64, 4, CdsBaseType.INT32, 5, CdsBaseType.INT16, 6, CdsBaseType.UINT8, 7);

	/**
	 * Maps special Types back to their virtual type representation.
	 */
	private static final Map<CdsBaseType, CdsBaseType> CANONICAL_TYPE_MAPPING = Map.of(CdsBaseType.DECIMAL_FLOAT, CdsBaseType.DECIMAL, CdsBaseType.HANA_SMALLDECIMAL, CdsBaseType.DECIMAL,
			CdsBaseType.INTEGER64, CdsBaseType.INT64, CdsBaseType.INTEGER, CdsBaseType.INT32, CdsBaseType.HANA_SMALLINT, CdsBaseType.INT16, CdsBaseType.HANA_TINYINT, CdsBaseType.UINT8);

	/**
	 * In division, an operand of any of these types makes the result DOUBLE. DECIMAL_FLOAT is
	 * listed here even though other operators treat it as DECIMAL.
	 */
	private static final Set<CdsBaseType> BINARY_FLOAT_TYPES = Set.of(CdsBaseType.DOUBLE, CdsBaseType.DECIMAL_FLOAT, CdsBaseType.HANA_REAL);

	//
	// Parsers for String -> Java conversion
	//
	static {
		//@formatter:off
		parsers.put(CdsBaseType.UUID				 , CdsTypeUtils::parseUuid);
		parsers.put(CdsBaseType.BOOLEAN			 , CdsTypeUtils::parseBoolean);
		parsers.put(CdsBaseType.UINT8				 , CdsTypeUtils::parseUInt8);
		parsers.put(CdsBaseType.INT16				 , CdsTypeUtils::parseInt16);
		parsers.put(CdsBaseType.INT32				 , CdsTypeUtils::parseInt32);
		// INTEGER and INTEGER64 share the parsers of INT32 and INT64.
		parsers.put(CdsBaseType.INTEGER		 	 , CdsTypeUtils::parseInt32);
		parsers.put(CdsBaseType.INT64				 , CdsTypeUtils::parseInt64);
		parsers.put(CdsBaseType.INTEGER64	 	 , CdsTypeUtils::parseInt64);
		parsers.put(CdsBaseType.DECIMAL			 , CdsTypeUtils::parseBigDecimal);
		parsers.put(CdsBaseType.DECIMAL_FLOAT		 , CdsTypeUtils::parseBigDecimal);
		parsers.put(CdsBaseType.DOUBLE			 , Double::parseDouble);
		parsers.put(CdsBaseType.DATE				 , CdsTypeUtils::parseDate);
		parsers.put(CdsBaseType.TIME				 , CdsTypeUtils::parseTime);
		parsers.put(CdsBaseType.DATETIME			 , CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.TIMESTAMP			 , CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.STRING				 , IDENTITY);
		parsers.put(CdsBaseType.LARGE_STRING  	 , IDENTITY);
		parsers.put(CdsBaseType.BINARY 			 , CdsTypeUtils::parseBinary);
		parsers.put(CdsBaseType.LARGE_BINARY	 , CdsTypeUtils::parseBinary);
		parsers.put(CdsBaseType.MAP, StructDataParser::toMap);

		// HANA-specific types
		parsers.put(CdsBaseType.HANA_CHAR					 , IDENTITY);
		parsers.put(CdsBaseType.HANA_VARCHAR				 , IDENTITY);
		parsers.put(CdsBaseType.HANA_NCHAR	 				 	 , IDENTITY);
		parsers.put(CdsBaseType.HANA_CLOB	 				 	 , IDENTITY);
		parsers.put(CdsBaseType.HANA_BINARY 			 		 , CdsTypeUtils::parseBinary);
		parsers.put(CdsBaseType.HANA_TINYINT 			 		 , CdsTypeUtils::parseUInt8);
		parsers.put(CdsBaseType.HANA_SMALLINT			 		 , CdsTypeUtils::parseInt16);
		// HANA_REAL yields a Float, while DOUBLE yields a Double.
		parsers.put(CdsBaseType.HANA_REAL						, Float::parseFloat);
		parsers.put(CdsBaseType.HANA_SMALLDECIMAL				, CdsTypeUtils::parseBigDecimal);
		//@formatter:on
	}

	/**
	 * Never throws on unknown text. Null is false, and only "true" in any case, "1" or "X"/"x"
	 * after trimming are true.
	 */
	public static Boolean parseBoolean(String input) {
		if (input == null) {
			return false;
		}
		input = input.trim();
		return Boolean.parseBoolean(input) || "1".equals(input) || "X".equalsIgnoreCase(input);
	}

	private CdsTypeUtils() {
		super();
	}

	/**
	 * Matches on the canonical name, so primitives such as int fall through and throw. Float and
	 * Double both map to DOUBLE, Integer to INTEGER and Long to INTEGER64.
	 */
	public static CdsBaseType cdsType(Class<?> javaType) {
		CdsBaseType type;
		switch (javaType.getCanonicalName()) {
		case "java.lang.Boolean":
			type = CdsBaseType.BOOLEAN;
			break;
		case "java.util.UUID":
			type = CdsBaseType.UUID;
			break;
		case "java.lang.Integer":
			type = CdsBaseType.INTEGER;
			break;
		case "java.lang.Long":
			type = CdsBaseType.INTEGER64;
			break;
		case "java.math.BigDecimal":
			type = CdsBaseType.DECIMAL;
			break;
		case "java.lang.Float":
		case "java.lang.Double":
			type = CdsBaseType.DOUBLE;
			break;
		case "java.time.LocalDate":
			type = CdsBaseType.DATE;
			break;
		case "java.time.LocalTime":
			type = CdsBaseType.TIME;
			break;
		case "java.time.Instant":
			type = CdsBaseType.TIMESTAMP;
			break;
		case "java.lang.String":
			type = CdsBaseType.STRING;
			break;
		case "byte[]":
			type = CdsBaseType.BINARY;
			break;
		case "java.lang.Short":
			type = CdsBaseType.INT16;
			break;
		case "java.lang.Object":
			type = CdsBaseType.UNDEFINED;
			break;
		default:
			throw new CdsException("Cannot find CDS base type for Java type '" + javaType + "'");
		}
		return type;
	}

	public static String cdsTypeShortName(String cdsType) {
		// Drops the first four characters, so "cds.Decimal" becomes "decimal". A name shorter than
		// four characters throws.
		return cdsType.substring(4, cdsType.length()).toLowerCase(Locale.US);
	}

	/**
	 * The cdsType argument only feeds the error message. Strings go through parseInstant.
	 */
	public static Instant instant(String cdsType, Object object) {
		if (object == null) {
			return null;
		}

		if (object instanceof Instant) {
			return (Instant) object;
		}

		if (object instanceof ZonedDateTime) {
			ZonedDateTime zdt = (ZonedDateTime) object;
			return zdt.toInstant();
		}

		if (object instanceof String) {
			return parseInstant((String) object);
		}

		if (object instanceof Date) {
			Date date = (Date) object;
			return date.toInstant();
		}

		String msg = MessageFormat.format("Unexpected Java class for element with type {0}: {1}", cdsType, object.getClass().getName());
		throw new IllegalArgumentException(msg);
	}

	public static LocalDate localDate(Object object) {
		if (object == null) {
			return null;
		}

		if (object instanceof LocalDate) {
			return (LocalDate) object;
		}

		if (object instanceof String) {
			return parseDate((String) object);
		}

		if (object instanceof Instant) {
			Instant instant = (Instant) object;
			return instant.atZone(ZULU).toLocalDate();
		}

		// java.sql.Date extends java.util.Date, so it must be tested first. It converts through
		// its own date fields rather than through UTC like the java.util.Date branch below.
		if (object instanceof java.sql.Date) {
			java.sql.Date date = (java.sql.Date) object;
			return date.toLocalDate();
		}

		if (object instanceof Date) {
			Date utilDate = (Date) object;
			return utilDate.toInstant().atZone(ZULU).toLocalDate();
		}

		throw new CdsDataException("Unexpected Java class for element with type cds.Date: " + object.getClass().getName());
	}

	public static LocalTime localTime(Object object) {
		if (object == null) {
			return null;
		}

		if (object instanceof LocalTime) {
			return (LocalTime) object;
		}

		if (object instanceof String) {
			return parseTime((String) object);
		}

		// java.sql.Time is a java.util.Date subclass, so this check must stay ahead of the Date
		// branch.
		if (object instanceof Time) {
			Time time = (Time) object;
			return time.toLocalTime();
		}

		if (object instanceof Date) {
			Date date = (Date) object;
			return date.toInstant().atZone(ZULU).toLocalTime();
		}

		throw new CdsDataException("Unexpected Java class for element with type cds.Time: " + object.getClass().getName());
	}

	public static Instant timestamp(Object object, int precision) {
		return timestamp(instant("cds.Timestamp", object), precision);
	}

	/**
	 * Truncates given {@link Instant} to the given precision.
	 * 
	 * @param i
	 *          the {@link Instant} to truncate
	 * @param precision
	 *          the target precision for the timestamp, must be greater than 0 and less than 10
	 * @return a new {@link Instant} truncated to the given precision (can be equal to the given instant)
	 */
	public static Instant timestamp(Instant i, int precision) {
		if (i == null) {
			return null;
		}

		// Rounds down, never up. With nanos 123456789 and precision 3, the divisor is 1000000 and
		// the kept nanos are 123000000.
		int decimals = PWR_OF_TEN[precision - 1];
		int nanos = i.getNano();
		nanos = (nanos / decimals) * decimals;

		return truncateToSeconds(i).plusNanos(nanos);
	}

	private static Instant truncateToSeconds(Instant i) {
		// Reducing the epoch second modulo a day keeps the multiplication within long range. The
		// net shift is minus getNano(), also before the epoch: second -1 with 500000000 nanos
		// gives nanosOfDay -500000000, floorDiv gives -1, and the shift is -500000000.
		long nanosOfDay = i.getEpochSecond() % SECONDS_PER_DAY * NANOS_PER_SECOND + i.getNano();
		long truncated = Math.floorDiv(nanosOfDay, NANOS_PER_SECOND) * NANOS_PER_SECOND;
		return i.plusNanos(truncated - nanosOfDay);
	}

	public static Instant dateTime(Object object) {
		return dateTime(instant("cds.DateTime", object));
	}

	/**
	 * Converts an object to a BigDecimal.
	 *
	 * Only numeric objects are supported.
	 */
	public static BigDecimal bigDecimal(Object object) {
		// Goes through toString, so a null object throws. Double 0.1 becomes 0.1 and not its
		// binary expansion.
		return new BigDecimal(object.toString());
	}

	/**
	 * Truncates the provided instant to seconds.
	 */
	public static Instant dateTime(Instant i) {
		if (i == null) {
			return null;
		} else {
			return i.truncatedTo(ChronoUnit.SECONDS);
		}
	}

	/**
	 * Parses a string as UInt8 (Java Number Short). The input string is interpreted as a
	 * signed decimal unsigned integer. All of the characters in the input string must be
	 * decimal digits. The range of valid values is 0 to 255.
	 *
	 * @throws NumberFormatException
	 *           if the string does not contain a parsable <code>Int</code> within its
	 *           range.
	 */
	public static Short parseUInt8(String input) {
		if (input == null) {
			throw new CdsDataException("Cannot parse UInt8 as the input is null.");
		}
		// Short.valueOf already rejects values beyond the short range. The explicit check narrows
		// the range to 0..255, so -1 and 256 both fail.
		Short val = Short.valueOf(input.trim());
		if (val < 0 || val > 255) {
			throw new NumberFormatException("UInt8 out of range: " + input);
		}
		return val;
	}

	/**
	 * Parses a string as Int16 (java Short). The input string is interpreted as a signed
	 * decimal short integer. The range of valid values is {@code Short.MIN_VALUE} to
	 * {@code Short.MAX_VALUE}.
	 */
	public static Short parseInt16(String input) {
		if (input == null) {
			throw new CdsDataException("Cannot parse Int16 as the input is null.");
		}
		return Short.valueOf(input.trim());
	}

	public static Integer parseInt32(String input) {
		if (input == null) {
			throw new CdsDataException("Cannot parse Int32 as the input is null.");
		}
		return Integer.valueOf(input.trim());
	}

	public static Long parseInt64(String input) {
		if (input == null) {
			throw new CdsDataException("Cannot parse Int64 as the input is null.");
		}
		return Long.valueOf(input.trim());
	}

	public static BigDecimal parseBigDecimal(String input) {
		if (input == null) {
			throw new CdsDataException("Cannot parse BigDecimal as the input is null.");
		}
		return new BigDecimal(input.trim());
	}

	/**
	 * Input string is expected to be in ISO 8601 format, or ISO/IEC 9075 format
	 * ("date time", interpreted as UTC).
	 *
	 * @param txt
	 *          ISO 8601 string
	 * @return the Instant object representing the parsed input.
	 */
	public static Instant parseInstant(String txt) {
		// Null input throws here. The fallback expects the date and the time separated by
		// whitespace and reads them as UTC.
		txt = txt.trim();
		try {
			return ZonedDateTime.parse(txt).toInstant();
		} catch (DateTimeParseException ex) {
			logger.debug("found non-iso-8601 timestamp: {}", txt);
			try {
				String[] splits = txt.split("\\s+");
				LocalDate date = LocalDate.parse(splits[0]);
				LocalTime time = LocalTime.parse(splits[1]);
				return LocalDateTime.of(date, time).atZone(ZULU).toInstant();
			} catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
				throw new CdsDataException("Cannot parse instant. Text '" + txt + "' is neither ISO 8601 nor ISO/IEC 9075", e);
			}
		}
	}

	/**
	 * UTC date and time of the instant, separated by an empty space.
	 * 
	 * @param instant
	 *          the instant to be formatted
	 * @return the timezone agnostic representation of the given instant
	 */
	public static String sqlTimestamp(Instant instant) {
		ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZULU);
		// LocalTime.toString drops zero seconds and zero fractions, so the length varies. Midnight
		// renders as "00:00".
		return zdt.toLocalDate().toString() + " " + zdt.toLocalTime();
	}

	/**
	 * @see CdsTypeUtils#sqlTimestamp(Instant)
	 * @see CdsTypeUtils#timestamp(Instant, int)
	 */
	public static String sqlTimestamp(Instant instant, int precision) {
		if (instant == null) {
			return null;
		}

		return sqlTimestamp(timestamp(instant, precision));
	}

	public static LocalDate parseDate(String txt) {
		// Checked before trimming, so only the exact text maps to null. A padded "0000-00-00 "
		// reaches LocalDate.parse and fails.
		if ("0000-00-00".equals(txt)) {
			return null;
		}
		try {
			return LocalDate.parse(txt.trim());
		} catch (DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Date", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	public static LocalTime parseTime(String txt) {
		try {
			return LocalTime.parse(txt.trim());
		} catch (DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Time", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	/**
	 * Check if uuid must be parsed strictly, i.e. if element is not annotated with
	 * <code>@odata.Type: Edm.String</code>.
	 *
	 * @param e
	 *          Element to check
	 * @param t
	 *          Type to check, can be an alias, typedef, or element type
	 * @return <code>true</code> if the element type is uuid and uuid must be parsed
	 *         strictly
	 */
	public static boolean isStrictUUID(CdsElement e, CdsType t) {
		// The annotation defaults to null, so any value other than "Edm.String" keeps the element
		// strict.
		return t.isSimpleType(CdsBaseType.UUID) && !"Edm.String".equals(e.getAnnotationValue("@odata.Type", null));
	}

	/**
	 * Only trims and lower-cases the text; the UUID format is not validated. Null returns null.
	 */
	public static String parseUuid(Object obj) {
		if (obj == null) {
			return null;
		}
		String txt = obj.toString();
		return parseUuid(txt);
	}

	private static String parseUuid(String txt) {
		return txt.trim().toLowerCase(Locale.US);
	}

	public static Object parse(CdsBaseType type, String txt) {
		// Null text returns null for every type, before any lookup.
		if (txt == null) {
			return null;
		}

		if (type == null) {
			return StructDataParser.parse(txt);
		}

		try {
			// Only IllegalArgumentException is wrapped, which includes NumberFormatException and
			// Base64 decoding errors. Exceptions of other kinds propagate unchanged.
			return parsers.get(type).apply(txt);
		} catch (IllegalArgumentException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type {1}", txt, type.cdsName());
			throw new CdsDataException(msg, ex);
		}
	}

	private static byte[] parseBinary(String s) {
		// Hex is tried first on the upper-cased text, so text that is valid as both hex and
		// Base64, such as "ABCD", decodes as hex.
		String upper = s.toUpperCase(Locale.US);
		if (BaseEncoding.base16().canDecode(upper)) {
			return BaseEncoding.base16().decode(upper);
		}
		return parseBase64(s);
	}

	private static byte[] parseBase64(String encoded) {
		return BaseEncoding.base64().decode(encoded);
	}

	public static String encodeHex(byte[] b) {
		// Produces upper-case hex, which parseBinary reads back as hex.
		return BaseEncoding.base16().encode(b);
	}

	public static boolean hasJsonType(CdsElement element) {
		return element.getType().isSimpleType(CdsBaseType.MAP);
	}

	private static boolean isApproximateNumeric(CdsBaseType type) {
		return BINARY_FLOAT_TYPES.contains(type);
	}

	private static CdsBaseType toCanonicalType(CdsBaseType type) {
		return CANONICAL_TYPE_MAPPING.getOrDefault(type, type);
	}

	/**
	 * Determines the numeric promotion for a given operation.
	 * <p>
	 * This method evaluates the appropriate "wider type" for numeric computations,
	 * considering both the combination of the two operand types and the specific
	 * operator being applied.
	 * </p>
	 *
	 * @param op
	 *          the operator defining the arithmetic operation.
	 * @param numOp1
	 *          the {@link CdsBaseType} of the first numeric operand.
	 * @param numOp2
	 *          the {@link CdsBaseType} of the second numeric operand.
	 * @return the resulting {@link CdsBaseType} as defined by the combination of the
	 *         operands and the operator.
	 * @throws IncompatibleClassChangeError
	 *           if <em>{@code op}</em> not part of {@link CqnArithmeticExpression.Operator}
	 */
	public static CdsBaseType promoteNumericType(CqnArithmeticExpression.Operator op, CdsBaseType numOp1, CdsBaseType numOp2) {
		final CdsBaseType type;
		switch (op) {
		case DIV:
			// Division ignores precedence: two integer operands give DECIMAL, and any binary float
			// operand gives DOUBLE.
			type = divisionPromotion(numOp1, numOp2);
			break;
		case ADD:
		case MUL:
		case SUB:
			type = numericPromotion(numOp1, numOp2);
			break;
		default:
			// Operators other than ADD, SUB, MUL and DIV are rejected.
			throw new IncompatibleClassChangeError();
		}
		return type;
	}

	private static int precedence(CdsBaseType type) {
		// A lower number means a wider type. Types outside the table get MAX_VALUE, so any listed
		// type wins over them.
		return NUMERIC_PRECEDENCE.getOrDefault(type, Integer.MAX_VALUE);
	}

	private static CdsBaseType divisionPromotion(CdsBaseType numOp1, CdsBaseType numOp2) {
		if (isApproximateNumeric(numOp1) || isApproximateNumeric(numOp2)) {
			return CdsBaseType.DOUBLE;
		}
		return CdsBaseType.DECIMAL;
	}

	private static CdsBaseType numericPromotion(CdsBaseType numOp1, CdsBaseType numOp2) {
		CdsBaseType canonicalA = toCanonicalType(numOp1);
		CdsBaseType canonicalB = toCanonicalType(numOp2);

		int precedenceA = precedence(canonicalA);
		int precedenceB = precedence(canonicalB);

		// Aliases are canonicalized first, so INT16 + INTEGER64 yields INT64, since precedence 4
		// beats 6. On a tie, including two unlisted types, the first operand's type is kept.
		return precedenceA <= precedenceB ? canonicalA : canonicalB;
	}
}
