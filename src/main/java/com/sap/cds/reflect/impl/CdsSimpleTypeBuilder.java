/*
 * Produces CdsSimpleType instances in two forms. typeDefinition creates a per-instance
 * CdsSimpleTypeDefinition, which keeps annotations and a default value. simpleType returns shared
 * instances from a static concurrent cache keyed by stream flag, base type and up to two integer
 * arguments, so equal arguments yield the same object. The shared instances carry no annotations
 * or default and pack the base type and stream flag into one int. The builder only wraps an
 * already built instance, and build() returns that instance.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

public class CdsSimpleTypeBuilder extends CdsTypeBuilder<CdsSimpleType> {
	/**
	 * Shared sentinel returned by undefinedType() and wrapped by each undefined() builder.
	 */
	private static final  CdsSimpleType UNDEFINED = new CdsSimpleTypeBuilder(Collections.emptyList(), "undefined", "undefined", CdsBaseType.UNDEFINED, Collections.emptyMap()).build();
	/**
	 * Cache of argument-bearing built-in types; computeIfAbsent ensures concurrent requests for
	 * one key end up with a single instance.
	 */
	private static final ConcurrentMap<ArgTypeKey,CdsSimpleType> argTypes = new ConcurrentHashMap<>();

	protected final CdsBaseType cdsType;
	/**
	 * Sorted copy of the properties, filled only by the protected constructor; builders made by
	 * simpleType or undefined() leave it empty.
	 */
	protected final Map<String, Object> properties = new TreeMap<>();

	private final CdsSimpleType impl;

	private CdsSimpleTypeBuilder(CdsSimpleType impl, List<CdsAnnotation<?>> annotations) {
		super(annotations, impl.getQualifiedName(), impl.getName());
		this.impl = impl;
		this.cdsType = impl.getType();
	}

	protected CdsSimpleTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsBaseType cdsType, Map<String, Object> properties) {
		this(new CdsSimpleTypeDefinition(annotations, qualifiedName, name, cdsType, properties), annotations);
		this.properties.putAll(properties);
	}

	public static CdsSimpleTypeBuilder typeDefinition(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsBaseType cdsType, Map<String, Object> properties) {
		return new CdsSimpleTypeBuilder(annotations, qualifiedName, name, cdsType, properties);
	}

	public static CdsSimpleTypeBuilder simpleType(CdsBaseType cdsType, Map<String, Object> properties) {
		return simpleType(cdsType, Collections.emptyList(), properties);
	}

	public static CdsSimpleTypeBuilder simpleType(CdsBaseType cdsType, List<CdsAnnotation<?>> annotations, Map<String, Object> properties) {
		// The stream flag comes from the media-type annotation. The builder keeps the annotations,
		// but the cached type does not.
		boolean isStream = CdsModelUtils.isCoreMediaTypeAnnotated(annotations.stream());

		CdsSimpleType impl = getTypeWithArgs(isStream, cdsType, properties);
		return new CdsSimpleTypeBuilder(impl, annotations);
	}

	public static CdsSimpleType simpleType(CdsBaseType type) {
		return getTypeWithArgs(false, type, Collections.emptyMap());
	}

	public static CdsSimpleTypeBuilder undefined() {
		return new CdsSimpleTypeBuilder(UNDEFINED, Collections.emptyList());
	}

	public static CdsSimpleType undefinedType() {
		return UNDEFINED;
	}

	/**
	 * Length, precision and srid all become the first argument and scale the second; any other
	 * key, such as "default", is ignored. Values must be Integer, or the cast throws
	 * ClassCastException. For example, {precision: 10, scale: 2} gives a TwoArgCdsType(10, 2), and
	 * {length: 5} gives a OneArgCdsType(5). {scale: 2} alone gives a NoArgCdsType because the
	 * first argument is null, although its cache key still differs from the one with no arguments.
	 */
	private static CdsSimpleType getTypeWithArgs(boolean isStream, CdsBaseType cdsType,
			Map<String, Object> properties) {

		Integer firstArg = null;
		Integer secondArg = null;
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			switch (entry.getKey()) {
			case "precision":
				firstArg = (Integer) entry.getValue();
				break;
			case "scale":
				secondArg = (Integer) entry.getValue();
				break;
			case "length":
				firstArg = (Integer) entry.getValue();
				break;
			case "srid":
				firstArg = (Integer) entry.getValue();
				break;
			}
		}

		// Effectively final copies so the lambda can capture them.
		final Integer firstArgValue = firstArg;
		final Integer secondArgValue = secondArg;
		final ArgTypeKey key = new ArgTypeKey(isStream, cdsType, firstArg, secondArg);
		return argTypes.computeIfAbsent(key, k -> {
			if (firstArgValue == null) {
				return new NoArgCdsType(isStream, cdsType);
			} else if (secondArgValue == null) {
				return new OneArgCdsType(isStream, cdsType, firstArgValue);
			} else {
				return new TwoArgCdsType(isStream, cdsType, firstArgValue, secondArgValue);
			}
		});
	}

	@Override
	public CdsSimpleType build() {
		return impl;
	}

	private static class NoArgCdsType implements CdsSimpleType {
		/**
		 * Bit 30 marks a stream type and sits above the bits used by the enum ordinal; baseType()
		 * masks it out again.
		 */
		private final static int IS_STREAM = 0x40000000;
		    
		private final int typeCode;
		
		public NoArgCdsType(boolean isStream, CdsBaseType baseType) {
			int t = baseType.ordinal();
			if (isStream) {
				t |= IS_STREAM;
			}
			this.typeCode = t;
		}
		
		public NoArgCdsType(CdsBaseType baseType) {
			this(false, baseType);
		}

		private CdsBaseType baseType() {
			final int ordinal = typeCode & ~IS_STREAM;
			return CdsBaseType.values()[ordinal];
		}

		private boolean isStream() {
			return (typeCode & IS_STREAM) != 0;
		}
		
		@Override
		public String getName() {
			// Drops the first four characters of the CDS name, the qualifier prefix that
			// getQualifier reports as "cds".
			return baseType().cdsName().substring(4);
		}

		@Override
		public String getQualifier() {
			return "cds";
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}

		@Override
		public Stream<CdsAnnotation<?>> annotations() {
			return Stream.empty();
		}

		@Override
		public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
			return Optional.empty();
		}

		@Override
		public CdsBaseType getType() {
			return baseType();
		}

		@Override
		public Class<?> getJavaType() {
			final CdsBaseType baseType = baseType();
			if (isStream()) {
				// Stream types map to the media Java type instead of the base type's own Java
				// type.
				return CdsBaseType.cdsJavaMediaType(baseType);
			}
			return baseType.javaType();
		}

		@Override
		public Optional<Object> defaultValue() {
			return Optional.empty();
		}

		@Override
		public <T> T get(String property) {
			// Types without arguments expose no properties.
			return null;
		}
	}

	private static class OneArgCdsType extends NoArgCdsType {
		private final int v1;

		public OneArgCdsType(boolean isStream, CdsBaseType baseType, int v1) {
			super(isStream, baseType);
			this.v1 = v1;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String property) {
			// Length, precision and srid share the single stored value, so any of the three names
			// returns it.
			switch (property) {
			case "length":
			case "precision":
			case "srid":
				return (T) (Integer) v1;
			default:
				return null;
			}
		}
	}

	private static class TwoArgCdsType extends NoArgCdsType {
		private final int v1;
		private final int v2;

		public TwoArgCdsType(boolean isStream, CdsBaseType baseType, int v1, int v2) {
			super(isStream, baseType);
			this.v1 = v1;
			this.v2 = v2;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String property) {
			switch (property) {
			case "length":
			case "precision":
			case "srid":
				return (T) (Integer) v1;
			case "scale":
				return (T) (Integer) v2;
			default:
				return null;
			}
		}
	}

	private record ArgTypeKey(boolean isStream, CdsBaseType type, Integer v1, Integer v2) {
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ArgTypeKey other = (ArgTypeKey) obj;
			// Equality covers all four components and compares the arguments null-safely, matching
			// the record's generated hashCode.
			return isStream == other.isStream && type == other.type && Objects.equals(v1, other.v1) && Objects.equals(v2, other.v2);
		}
	}

	/**
	 * Per-definition type that is not cached; unlike the shared classes, it keeps annotations and
	 * a default value.
	 */
	protected static class CdsSimpleTypeDefinition extends CdsDefinitionImpl implements CdsSimpleType {
		private final CdsBaseType cdsType;
		private final Integer v1;
		private final Integer v2;
		private final Object defaultValue;

		protected CdsSimpleTypeDefinition(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsBaseType cdsType, Map<String, Object> properties) {
			super(annotations, qualifiedName, name, null);
			this.cdsType = cdsType;

			Integer val1 = null;
			Integer val2 = null;
			Object defaultVal = null;
			// Uses the same key-to-argument mapping as getTypeWithArgs and additionally keeps
			// "default".
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				switch (entry.getKey()) {
				case "precision":
					val1 = (Integer) entry.getValue();
					break;
				case "scale":
					val2 = (Integer) entry.getValue();
					break;
				case "length":
					val1 = (Integer) entry.getValue();
					break;
				case "srid":
					val1 = (Integer) entry.getValue();
					break;
				case "default":
					defaultVal = entry.getValue();
					break;
				}
			}
			this.v1 = val1;
			this.v2 = val2;
			this.defaultValue = defaultVal;
		}

		@Override
		public CdsBaseType getType() {
			return cdsType;
		}

		@Override
		public Class<?> getJavaType() {
			// A definition without a base type resolves to Object.
			if (cdsType == null) {
				return Object.class;
			} else if (CdsModelUtils.isCoreMediaTypeAnnotated(this.annotations())) {
				return CdsBaseType.cdsJavaMediaType(cdsType);
			}
			return cdsType.javaType();
		}

		@Override
		public Optional<Object> defaultValue() {
			return Optional.ofNullable(defaultValue);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T get(String property) {
			switch (property) {
			case "length":
			case "precision":
			case "srid":
				// Returns null when the argument was absent, because the values are stored as
				// nullable Integers.
				return (T) v1;
			case "scale":
				return (T) v2;
			case "default":
				return (T) defaultValue;
			default:
				return null;
			}
		}

		@Override
		public String toString() {
			return getQualifiedName() + " : " + cdsType;
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}
	}
}
