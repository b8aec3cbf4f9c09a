/*
 * Turns a map of CDS data into a java.lang.reflect.Proxy that implements a typed accessor
 * interface. createProxy wraps the map as CdsData and fetches a Method-to-Delegate table for the
 * interface, which createMapping builds once and CLASS_MAPPING caches. MapProxy dispatches each
 * call through that table, or invokes it reflectively on the CdsData when no delegate exists.
 * Getters read a key taken from @CdsPath, @CdsName or the method name, setters write it and return
 * the proxy, and nested map or list-of-map getters wrap their values in further proxies. The three
 * caches are static concurrent maps shared by all threads.
 */
package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;
import com.sap.cds.CdsData;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsPath;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.util.DataUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class ProxyCreator implements Struct.ProxyFactory {

	/**
	 * Generic return types per method, read by proxyList.
	 */
	private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();
	/**
	 * One-element interface arrays per interface, handed to newProxyInstance so each call does not
	 * allocate one.
	 */
	private static final ConcurrentMap<Class<?>, Class[]> CLASS_ARRAY_CACHE = new ConcurrentHashMap<>();
	private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING = new ConcurrentHashMap<>();

	private static final String FOR_REMOVAL = "forRemoval";
	private static final Method JSONIZABLE_TO_JSON;
	private static final Method EQUALS;
	private static final Method FOR_REMOVAL_METHOD;
	private static final Method FOR_REMOVAL_BOOLEAN_METHOD;
	static {
		// The looked-up methods are part of the platform and model API, so a failure here means
		// the classpath is inconsistent and class initialisation fails.
		try {
			JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
			FOR_REMOVAL_METHOD = CdsData.class.getDeclaredMethod(FOR_REMOVAL);
			FOR_REMOVAL_BOOLEAN_METHOD = CdsData.class.getDeclaredMethod(FOR_REMOVAL, boolean.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new AssertionError("Failed to register proxy method", e);
		}
	}

	/**
	 * Tries a plain get first and computes only on a miss. If another thread stores a value first,
	 * putIfAbsent returns that value and the one just computed is dropped, so the provider can run
	 * more than once for a key but every caller gets the same value.
	 */
	private static <K, V> V createIfAbsentPreferGet(Map<K, V> map, K key, Function<? super K, ? extends V> provider) {
		V res = map.get(key);
		if (res == null) {
			V r = provider.apply(key);
			res = map.putIfAbsent(key, r);
			if (res == null) {
				res = r;
			}
		}
		return res;
	}

	private static Type getGenericReturnType(final Method method) {
		return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, m -> m.getGenericReturnType());
	}

	@Override
	public <T> T proxy(Map<String, Object> data, Class<T> proxyInterface) {
		return createProxy(data, proxyInterface);
	}

	@SuppressWarnings("unchecked")
	static <T> T createProxy(final Map<String, Object> data, final Class<T> proxyInterface) {
		// Data that already implements the interface is returned unchanged and no proxy is built.
		if (data != null && proxyInterface.isAssignableFrom(data.getClass())) {
			return (T) data;
		}
		final CdsData cdsData = data instanceof CdsData ? (CdsData) data : CdsData.create(data);

		Map<Method, Delegate> mapping = createIfAbsentPreferGet(CLASS_MAPPING, proxyInterface, ProxyCreator::createMapping);

		return (T) Proxy.newProxyInstance(proxyInterface.getClassLoader(),
				createIfAbsentPreferGet(CLASS_ARRAY_CACHE, proxyInterface, ProxyCreator::toArray),
				new MapProxy(cdsData, mapping));
	}

	static Class[] toArray(Class<?> type) {
		return new Class[] { type };
	}

	/**
	 * Methods of the interface and its super-interfaces get delegates, except those of CdsData and
	 * its super-interfaces. Every other call falls through to the data via reflection in MapProxy.
	 */
	static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
		// Drops methods declared by CdsData or by its supertypes, because those reach the data
		// through reflection in MapProxy. The combiner only runs for parallel streams.
		Builder<Method, Delegate> delegates = Arrays.stream(type.getMethods())
				.filter(m -> !m.getDeclaringClass().isAssignableFrom(CdsData.class)).collect(ImmutableMap::<Method, Delegate> builder,
				(builder, method) -> {
					Delegate delegate = delegate(method);
					if (delegate != null) {
						builder.put(method, delegate);
					}
				}, (b1, b2) -> b1.putAll(b2.build()));

		// These fixed delegates are added after the scan, and they apply to the CdsData and
		// JSONizable Method objects themselves.
		registerForRemoval(delegates);
		registerToJson(type, delegates);
		registerEquals(delegates);

		return delegates.build();
	}

	private static void registerForRemoval(Builder<Method, Delegate> delegates) {
		// Returns the proxy rather than the data, so chained calls stay on the typed interface.
		delegates.put(FOR_REMOVAL_METHOD, (cdsData, args, proxy) -> {
			cdsData.forRemoval();
			return proxy;
		});

		delegates.put(FOR_REMOVAL_BOOLEAN_METHOD, (cdsData, args, proxy) -> {
			cdsData.forRemoval((boolean) args[0]);
			return proxy;
		});
	}

	private static void registerToJson(final Class<?> type, Builder<Method, Delegate> delegates) {
		if (JSONizable.class.isAssignableFrom(type)) {
			delegates.put(JSONIZABLE_TO_JSON, (cdsData, args, proxy) -> Jsonizer.json(cdsData));
		}
	}

	private static void registerEquals(Builder<Method, Delegate> delegates) {
		delegates.put(EQUALS, (cdsData, args, proxy) -> {
			final Object other = args[0];
			// The identity check is needed because the proxy is not the CdsData:
			// proxy.equals(proxy) would otherwise compare the data map with the proxy object.
			if (proxy == other) {
				return true;
			}
			return cdsData.equals(other);
		});
	}

	private static Delegate delegate(final Method method) {
		final String methodName = method.getName();
		// Interface methods with these names get no delegate, so they take the reflective path
		// unless they are the CdsData methods registered in registerForRemoval.
		if (FOR_REMOVAL.equals(methodName) || "isForRemoval".equals(methodName)) {
			return null;
		} else if ("ref".equals(methodName) && method.getParameterCount() == 0) {
			// On a Row, the row's ref is wrapped as a proxy of the method's declared return type;
			// on other data the result is null.
			return (cdsData, args, proxy) -> {
				if (cdsData instanceof Row) {
					final Row row = (Row) cdsData;
					@SuppressWarnings("unchecked")
					final Class<StructuredType<?>> returnType = (Class<StructuredType<?>>) method.getReturnType();
					return StructuredTypeProxy.create(row.ref(), returnType);
				} else {
					return null;
				}
			};
		} else if (isGetter(method)) {
			final Delegate getter = getter(method);
			Class<?> type = method.getReturnType();
			// Subtypes of Map are wrapped as nested proxies of that subtype, while a getter
			// declared as plain Map returns the raw value.
			if (Map.class.isAssignableFrom(type) && Map.class != type) {
				return proxyMap(getter, type);
			} else if (Collection.class.isAssignableFrom(type)) {
				return proxyList(method, getter);
			}
			return getter;
		} else if (isSetter(method)) {
			return setter(method);
		} else {
			// unknown method, no delegate
			return null;
		}
	}

	private static Delegate getter(Method method) {
		final CdsPath path = cdsPath(method);
		// Order of precedence: @CdsPath, then @CdsName, then the name derived from the method.
		if (path != null) {
			return getPath(path.value());
		} else {
			final CdsName name = cdsName(method);
			if (name != null) {
				return get(name.value());
			} else {
				return get(propertyName(method));
			}
		}
	}

	private static Delegate get(final String key) {
		return (cdsData, args, proxy) -> cdsData.get(key);
	}

	private static Delegate getPath(final String path) {
		// The path is split once, when the mapping is built. For example, "author.name" becomes
		// ["author", "name"] for DataUtils.getPath.
		String[] ids = path.split("\\.");
		return (cdsData, args, proxy) -> DataUtils.getPath(cdsData, ids);
	}

	private static Delegate setter(Method method) {
		final CdsPath path = cdsPath(method);
		if (path != null) {
			return setPath(path.value());
		} else {
			final CdsName name = cdsName(method);
			if (name != null) {
				return set(name.value());
			} else {
				return set(propertyName(method));
			}
		}
	}

	private static Delegate set(final String key) {
		return (cdsData, args, proxy) -> {
			cdsData.put(key, args[0]);
			return proxy;
		};
	}

	private static Delegate setPath(final String path) {
		return (cdsData, args, proxy) -> {
			// Unlike getPath, the dotted string is passed whole to putPath.
			cdsData.putPath(path, args[0]);
			return proxy;
		};
	}

	private static CdsPath cdsPath(final Method method) {
		return method.getAnnotation(CdsPath.class);
	}

	private static CdsName cdsName(final Method method) {
		return method.getAnnotation(CdsName.class);
	}

	@SuppressWarnings("unchecked")
	private static Delegate proxyMap(Delegate getter, Class<?> type) {
		return (cdsData, args, proxy) -> {
			Object value = getter.invoke(cdsData, args, proxy);
			// Values that are already proxies are returned as they are; every other map value is
			// wrapped anew on each read.
			if (value != null && !(value instanceof Proxy)) {
				return createProxy((Map<String, Object>) value, type);
			}
			return value;
		};
	}

	@SuppressWarnings("unchecked")
	private static Delegate proxyList(final Method method, final Delegate getter) {
		final Type returnType = getGenericReturnType(method);
		// Checked when the mapping is built, so a raw collection return type fails on the first
		// proxy created for the interface. Only an element type that is a concrete Map class gets
		// ProxyList wrapping; wildcards and other element types return the list unchanged.
		if (returnType instanceof ParameterizedType) {
			final ParameterizedType parameterizedType = (ParameterizedType) returnType;
			final Type type = parameterizedType.getActualTypeArguments()[0];
			if (type instanceof Class && Map.class.isAssignableFrom((Class<?>) type)) {
				return (cdsData, args, proxy) -> {
					Object list = getter.invoke(cdsData, args, proxy);
					return list == null ? null : new ProxyList<>((List<Map<String, Object>>) list, (Class<? extends Map<String, Object>>) type);
				};
			} else {
				return getter;
			}
		} else {
			throw new CdsException("Return type of accessor interface method " + method.getName() + " must be parameterized");
		}
	}

	@FunctionalInterface
	interface Delegate {
		Object invoke(CdsData cdsData, Object[] args, Object proxy);
	}

	// method helpers ----------------------------------------------------------------

	private static String propertyName(final Method method) {
		// For example, getTitle and setTitle both map to "title". A name of exactly "get" or "set"
		// and any other name, such as title(), is used unchanged.
		String key = method.getName();
		if (key.length() > 3 && (key.startsWith("set") || key.startsWith("get"))) {
			key = lowercaseFromThird(key);
		}
		return key;
	}

	private static String lowercaseFromThird(String s) {
		// the methods starts either with "set" or "get", so the info of a property starts at the 4. char
		char[] c = s.toCharArray();
		// Only the fourth character is lowered, so getURL becomes "uRL".
		c[3] = Character.toLowerCase(c[3]);
		return new String(c, 3, s.length() - 3);
	}

	private static boolean isGetter(Method method) {
		// Any method with no arguments and a non-void return type counts as a getter, whatever its
		// name.
		return method.getParameterCount() == 0 && !method.getReturnType().equals(void.class);
	}

	private static boolean isSetter(Method method) {
		// A setter may return void or the declaring interface, which allows fluent chaining
		// through set and setPath returning the proxy.
		return method.getParameterCount() == 1 && (method.getReturnType().equals(void.class) || method.getReturnType().equals(method.getDeclaringClass()));
	}

	// map proxy ----------------------------------------------------------------

	static class MapProxy implements InvocationHandler {
		private final CdsData cdsData;
		private final Map<Method, Delegate> delegates;

		protected MapProxy(CdsData cdsData, Map<Method, Delegate> delegates) {
			this.cdsData = cdsData;
			this.delegates = delegates;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Looked up by the Method object that the proxy receives, against the table built per
			// interface.
			final Delegate delegate = delegates.get(method);
			if (delegate != null) {
				return delegate.invoke(cdsData, args, proxy);
			} else {
				// trigger method on cdsData or bubble up exception
				try {
					// Methods without a delegate, such as Map and CdsData methods, run on the
					// wrapped data.
					return method.invoke(cdsData, args);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new CdsException("Failed to invoke method " + method.getName(), e);
				} catch (InvocationTargetException e) {
					// Unwrapped so that callers see the exception thrown by the data, not the
					// reflection wrapper.
					throw e.getTargetException();
				}
			}
		}

		CdsData getCdsData() {
			return cdsData;
		}
	}

}
