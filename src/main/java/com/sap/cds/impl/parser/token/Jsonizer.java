/*
 * Serializes arbitrary objects to JSON with Jackson mappers that carry custom serializers, and
 * wraps an ObjectNode as a small JSON builder. The static entry points bytes, json and write pick
 * a mapper (null fields kept or dropped, decimals as numbers or as strings). Each of them installs
 * a fresh identity set in the thread-local before writing and removes it afterwards.
 * CdsDataSerializer uses that set to skip any map that is already being written higher up the same
 * path, so cyclic map data is cut off instead of recursing. Builder instances mutate their node
 * and render it with the mapper chosen when they were constructed.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.RawValue;
import com.google.common.collect.Sets;
import com.sap.cds.CdsData;
import com.sap.cds.CdsJsonConverter.DecimalSerialization;
import com.sap.cds.CdsList;
import com.sap.cds.JSONizable;
import com.sap.cds.impl.Lazy;
import com.sap.cds.impl.parser.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

/**
 * A Jsonizer builds the object-node-tree <code>[raw]</code> and is itself
 * {@link JSONizable}.
 */
public class Jsonizer implements JSONizable {
    
	/**
	 * Maintains a set of already visited cyclic dependencies (only for data).
	 */
	private static final ThreadLocal<Set<Map<String,Object>>> visited = new ThreadLocal<>();

	/**
	 * Single instance handed out by empty(); every caller gets the same underlying node.
	 */
	private static Jsonizer EMPTY = new Jsonizer(JsonNodeFactory.instance.objectNode());

	/**
	 * Shared mappers: the first writes null map entries and properties, the second omits them.
	 */
	private static ObjectMapper mapper = mapper(Include.ALWAYS);
	private static ObjectMapper mapperNonNull = mapper(Include.NON_NULL);

	/**
	 * CdsDataSerializer writes map entries itself and so bypasses the inclusion setting; it is
	 * told to write nulls only when the inclusion is ALWAYS. WRITE_BIGDECIMAL_AS_PLAIN avoids
	 * exponent notation, so a BigDecimal of 1E+3 is written as 1000. Field visibility ANY lets
	 * private fields of plain objects be serialized.
	 */
	private static ObjectMapper mapper(Include include) {
		return new ObjectMapper().setSerializationInclusion(include)
				.registerModule(new SimpleModule()
						.addSerializer(new JSONizableSerializer())
						.addSerializer(new InstantSerializer())
						.addSerializer(new LocalDateSerializer())
                        .addSerializer(new ZonedDateTimeSerializer())
						.addSerializer(new LocalTimeSerializer())
						.addSerializer(new CdsDataSerializer(include == Include.ALWAYS))
						.addSerializer(new InputStreamSerializer())
						.addSerializer(new ReaderSerializer()))
				.configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true)
				.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
	}

	private final ObjectNode object;
	private final ObjectMapper customMapper;

	// Constructors -----------------------------------------------------------

	private Jsonizer(ObjectNode o) {
		// Builds a new mapper for each instance, with null fields included.
		this(o, mapper(Include.ALWAYS));
	}

	private Jsonizer(ObjectNode o, ObjectMapper mapper) {
		this.object = o;
		this.customMapper = mapper;
	}

	// Static Factory Methods ------------------------------------------------

	public static Jsonizer object() {
		return new Jsonizer(mapper.createObjectNode());
	}

	public static Jsonizer object(DecimalSerialization decimalSerialization) {
		// The decimal option decides how BigDecimal values are rendered when this builder's toJson
		// runs.
		return new Jsonizer(mapper.createObjectNode(), mapperForFeatures(decimalSerialization));
	}

	public static Jsonizer object(JSONizable j) {
		// Re-parses j's JSON into a tree; the cast needs a JSON object, and an array or scalar
		// result causes a ClassCastException.
		return new Jsonizer((ObjectNode) JsonParser.parseJson(j.toJson()));
	}

	public static Jsonizer object(String key, Object value) {
		// The value is stored as a POJO node and is only serialized when toJson is called.
		return new Jsonizer(mapper.createObjectNode().putPOJO(key, value));
	}

	public static Jsonizer object(String key, JSONizable value) {
		// The value's JSON is computed now and embedded verbatim, without being parsed.
		return new Jsonizer(mapper.createObjectNode().putRawValue(key, new RawValue(value.toJson())));
	}

	public static Jsonizer empty() {
		return EMPTY;
	}

	public static byte[] bytes(Object o, boolean includeNulls) {
		try {
			// A fresh identity set is installed per top-level call. The finally block removes it
			// so that no cycle-tracking state carries over to the next serialization on the same
			// thread.
			visited.set(Sets.newIdentityHashSet());
			ObjectMapper m = includeNulls ? mapper : mapperNonNull;
			return m.writeValueAsBytes(o);
		} catch (JsonProcessingException e) {
			// Jackson's checked exception is wrapped in an unchecked one carrying the object's
			// toString.
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		} finally {
			visited.remove();
		}
	}

	public static String json(Object o) {
		return json(o, mapper);
	}

	public static String json(Object o, DecimalSerialization decimalSerialization) {
		return json(o, mapperForFeatures(decimalSerialization));
	}

	public static String json(Object o, ObjectMapper mapper) {
		try {
			visited.set(Sets.newIdentityHashSet());
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		} finally {
			visited.remove();
		}
	}

	/**
	 * NUMBER reuses the shared mapper. STRING works on a copy, so the shared mapper stays
	 * unchanged; the copy renders BigDecimal through toPlainString, so 1E+3 becomes the JSON
	 * string "1000". Each STRING call builds a new copy. Any other constant throws.
	 */
	private static ObjectMapper mapperForFeatures(DecimalSerialization decimalSerialization) {
		ObjectMapper m;
		switch (decimalSerialization) {
		case NUMBER:
			m = mapper;
			break;
		case STRING:
			m = mapper.copy()
					.registerModule(new SimpleModule().addSerializer(new BigDecimalSerializer(BigDecimal::toPlainString)));
			break;
		default:
			throw new IllegalArgumentException("Unsupported decimal serialization: " + decimalSerialization);
		}
		return m;
	}

	public static void write(Writer writer, Object o) throws IOException {
		// Defaults to writing decimals as JSON numbers.
		write(writer, o, DecimalSerialization.NUMBER);
	}

	public static void write(Writer writer, Object o, DecimalSerialization decimalSerialization) throws IOException {
		try {
			visited.set(Sets.newIdentityHashSet());
			mapperForFeatures(decimalSerialization).writeValue(writer, o);
		} catch (JsonProcessingException e) {
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		} finally {
			visited.remove();
		}
	}

	// JSON Builder -----------------------------------------------------------

	public Jsonizer put(String fieldName, Object value) {
		// Returns this so that calls can be chained.
		object.putPOJO(fieldName, value);
		return this;
	}

	/**
	 * Returns the new child node rather than this, so the caller fills the child directly; an
	 * existing field with the same name is replaced.
	 */
	public ObjectNode object(String fieldName) {
		return object.putObject(fieldName);
	}

	public ArrayNode array(String fieldName) {
		return object.putArray(fieldName);
	}

	@Override
	public String toJson() {
		// Goes through json(Object, ObjectMapper), so cycle tracking is set up for this call as
		// well.
		return json(object, customMapper);
	}

	public String toJson(Object object) {
		return json(object, customMapper);
	}

	/**
	 * Embeds the object's own toJson output verbatim; a null result is written as JSON null.
	 */
	private static class JSONizableSerializer extends StdSerializer<JSONizable> {
		private static final long serialVersionUID = 1L;

		public JSONizableSerializer() {
			this(null);
		}

		public JSONizableSerializer(Class<JSONizable> t) {
			super(t);
		}

		@Override
		public Class<JSONizable> handledType() {
			return JSONizable.class;
		}

		@Override
		public void serialize(JSONizable jsonizable, JsonGenerator gen, SerializerProvider provider) throws IOException {
			String json = jsonizable.toJson();
			if (json != null) {
				gen.writeRawValue(json);
			} else {
				gen.writeNull();
			}
		}
	}
	
	private static class ReaderSerializer extends StdSerializer<Reader> {
		private static final long serialVersionUID = 1L;

		protected ReaderSerializer() {
			this(Reader.class);
		}

		protected ReaderSerializer(Class<Reader> t) {
			super(t);
		}

		@Override
		public Class<Reader> handledType() {
			return Reader.class;
		}

		@Override
		public void serialize(Reader reader, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
				throws IOException {
			// The stream is never read; only a placeholder string is written.
			jsonGenerator.writeString("<DataStream>");
		}
	}

	private static class InputStreamSerializer extends StdSerializer<InputStream> {
		private static final long serialVersionUID = 1L;

		protected InputStreamSerializer() {
			this(InputStream.class);
		}

		protected InputStreamSerializer(Class<InputStream> t) {
			super(t);
		}

		@Override
		public Class<InputStream> handledType() {
			return InputStream.class;
		}

		@Override
		public void serialize(InputStream inputStream, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException {
			// The stream is never read; only a placeholder string is written.
			jsonGenerator.writeString("<DataStream>");
		}
	}

	// Jackson custom serializers ------------------------------------------
	private static class InstantSerializer extends StdSerializer<Instant> {
		private static final long serialVersionUID = 1L;

		public InstantSerializer() {
			this(null);
		}

		public InstantSerializer(Class<Instant> t) {
			super(t);
		}

		@Override
		public Class<Instant> handledType() {
			return Instant.class;
		}

		@Override
		public void serialize(Instant instant, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// ISO_INSTANT renders the instant in UTC with a trailing Z.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(instant));
        }
	}

	private static class LocalDateSerializer extends StdSerializer<LocalDate> {
		private static final long serialVersionUID = 1L;

		public LocalDateSerializer() {
			this(null);
		}

		public LocalDateSerializer(Class<LocalDate> t) {
			super(t);
		}

		@Override
		public Class<LocalDate> handledType() {
			return LocalDate.class;
		}

		@Override
		public void serialize(LocalDate localDate, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// A LocalDate has no offset, so ISO_DATE yields a plain year-month-day string.
			gen.writeString(DateTimeFormatter.ISO_DATE.format(localDate));
        }
    }

    private static class LocalTimeSerializer extends StdSerializer<LocalTime> {
        private static final long serialVersionUID = 1L;

        public LocalTimeSerializer() {
            this(null);
        }

        public LocalTimeSerializer(Class<LocalTime> t) {
            super(t);
        }

        @Override
        public Class<LocalTime> handledType() {
            return LocalTime.class;
        }

        @Override
        public void serialize(LocalTime localTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // ISO_TIME adds fractional seconds only when they are non-zero.
            gen.writeString(DateTimeFormatter.ISO_TIME.format(localTime));
        }
    }
    
    private static class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {
        private static final long serialVersionUID = 1L;

        public ZonedDateTimeSerializer() {
            this(null);
        }

        public ZonedDateTimeSerializer(Class<ZonedDateTime> t) {
            super(t);
        }

        @Override
        public Class<ZonedDateTime> handledType() {
            return ZonedDateTime.class;
        }

        @Override
        public void serialize(ZonedDateTime zonedDateTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // ISO_INSTANT converts the value to UTC, so the original zone is not kept in the
            // output.
            gen.writeString(DateTimeFormatter.ISO_INSTANT.format(zonedDateTime));
        }
    }

	/**
	 * Writes whatever the function returns through writeObject; with toPlainString that is a JSON
	 * string.
	 */
	private static class BigDecimalSerializer extends StdSerializer<BigDecimal> {
		private final Function<BigDecimal, Object> serializer;

		public BigDecimalSerializer(Function<BigDecimal, Object> serializer) {
			super(BigDecimal.class);
			this.serializer = serializer;
		}

		@Override
		public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider provider) throws IOException {
			gen.writeObject(serializer.apply(value));
		}
	}

	/**
	 * Registered for Map, so it writes every map (CdsData included) entry by entry instead of
	 * using Jackson's default map handling.
	 */
	private static class CdsDataSerializer extends StdSerializer<Map<String, Object>> {
		private static final long serialVersionUID = 1L;
		private final boolean writeNulls;

		public CdsDataSerializer(boolean writeNulls) {
			this(null, writeNulls);
		}

		public CdsDataSerializer(Class<Map<String, Object>> t, boolean writeNulls) {
			super(t);
			this.writeNulls = writeNulls;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Class<Map<String, Object>> handledType() {
			return (Class<Map<String, Object>>) (Class<?>) Map.class;
		}

		@Override
		public void serialize(Map<String, Object> data, JsonGenerator gen, SerializerProvider provider) throws IOException {
			Set<Map<String, Object>> v = visited();
			try {
				// The map is added before its children are written, so a child that points back to
				// it is skipped. The finally block removes it again, so the same map appearing
				// later as a sibling is still written: only ancestors count as visited.
				v.add(data);
				gen.writeStartObject();

				for (Entry<String, Object> entry : data.entrySet()) {
					Object value = entry.getValue();
					if (value == null) {
						if (writeNulls) {
							gen.writeNullField(entry.getKey());
						}
					} else if ((!(value instanceof Lazy) || ((Lazy) value).isLoaded()) // do not hot-load if not loaded
							&& !v.contains(value)) // do not touch visited
					{
                        String key = entry.getKey();
                        if (value instanceof CdsList) {
                            CdsList list = (CdsList) value;
                            if (list.isDelta()) {
                                // A delta list gets a suffixed key, for example "items" becomes
                                // "items@delta".
                                key = key + "@delta";
                            }
                        }
						gen.writeFieldName(key);
						// writeObject dispatches back through the mapper, so nested maps come back
						// into this serializer.
						gen.writeObject(value);
					} // skip cyclic dependencies
				}

				// Data marked for removal gets an extra empty object field "@removed" after its
				// entries.
				if (data instanceof CdsData) {
					CdsData cdsData = (CdsData) data;
					if (cdsData.isForRemoval()) {
						gen.writeFieldName("@removed");
						gen.writeStartObject();
						gen.writeEndObject();
					}
				}

				gen.writeEndObject();
			} finally {
				v.remove(data);
			}
		}
		
		private Set<Map<String, Object>> visited() {
			// Falls back to creating and installing a set when none is present on this thread.
			Set<Map<String, Object>> v = visited.get();
			if(v == null) {
				v = Sets.newIdentityHashSet();
				visited.set(v);
			}
			
			return v;
		}
	}
}
