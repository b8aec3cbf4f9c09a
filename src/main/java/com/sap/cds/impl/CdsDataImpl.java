package com.sap.cds.impl;

import com.sap.cds.CdsData;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.util.DataUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the <code>CdsData</code> contract. This is both map and metadata.
 * Data is always part of the map, metadata is stored in the metadata instance.
 */
public class CdsDataImpl extends AbstractMap<String, Object> implements CdsData {
	/**
	 * EMPTY_MAP marks "no metadata" and is compared by identity. putMetadata swaps it for a
	 * HashMap before the first write, so the shared immutable map is never written.
	 */
	private static final String FOR_REMOVAL = "forRemoval";
	private static final Map<String,Object> EMPTY_MAP = Map.of();

	/**
	 * data of this instance, the map operations delegate to it.
	 */
	protected final Map<String,Object> data;

	protected Map<String,Object> metadata;

	protected CdsDataImpl(Map<String,Object> data, Map<String,Object> metadata) {
		// Both maps are stored by reference, so map operations on this instance change the
		// caller's map.
		this.data = data;
		this.metadata = metadata;
	}

	protected CdsDataImpl(Map<String,Object> data) {
		this(data, EMPTY_MAP);
	}

	/**
	 * Create a CdsData instance. If {@code data} is already a CdsData instance it is returned. Otherwise
	 * a new CdsData instance is created containing reference to {@code data}.
	 */
	public static CdsData create(Map<String,Object> data) {
		if(data instanceof CdsData) {
			return (CdsData)data;
		}

		return new CdsDataImpl(data);
	}

	/**
	 * Create a copy of {@code other}. Note that the original will <em>not</em> be
	 * "blocked" for further changes. Nested lists and maps are copied as well, and
	 * metadata of {@code other} is copied if present.
	 *
	 * @param other original to copy from
	 * @return copy of original
	 */
	public static CdsDataImpl copy(Map<String,Object> other) {

		Map<String,Object> metadata = metadataOf(other);
		// The identity check lets a copy without metadata share the empty map instead of
		// allocating one.
		return new CdsDataImpl(copyMap(other), (metadata == EMPTY_MAP) ? EMPTY_MAP : copyMap(metadata));
	}

	static Map<String,Object> metadataOf(Map<String,Object> other) {
		// Reaches the metadata through LazyRowImpl delegates and ProxyCreator.MapProxy handlers;
		// any other map has none.
		if(other instanceof CdsDataImpl) {
			return ((CdsDataImpl) other).metadata;
		}
		else if(other instanceof LazyRowImpl) {
			return metadataOf(((LazyRowImpl) other).delegate());
		}

		else if(Proxy.isProxyClass(other.getClass())) {
			InvocationHandler handler = Proxy.getInvocationHandler(other);
			if(handler instanceof ProxyCreator.MapProxy) {
				return metadataOf(((ProxyCreator.MapProxy) handler).getCdsData());
			}
		}

		return EMPTY_MAP;
	}

	private static Map<String,Object> copyMap(Map<String,?> original) {
		// Every copied level is built with CdsData::create, so the copy consists of CdsData maps.
		// The combiner is used only by parallel streams.
		return original.entrySet().stream().collect(
				CdsData::create,
			(m,e)-> m.put(e.getKey(), copyIfListOrMap(e.getValue())),
			(m1,m2) -> m1.putAll(m2));
	}

	/**
	 * Only lists and maps are copied recursively; all other values are shared with the original.
	 */
	private static Object copyIfListOrMap(Object original) {
		if(original instanceof List<?>) {
			return CdsListImpl.copy((List) original);
		} else if(original instanceof Map) {
			return CdsDataImpl.copy((Map) original);
		} else {
			return original;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getMetadata(String key) {
		return (T)metadata.get(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T putMetadata(String key, T value) {
		if(metadata == EMPTY_MAP) {
			metadata = new HashMap<>();
		}
		return (T)metadata.put(key, value);
	}

	@Override
	public CdsData forRemoval(boolean remove) {
		putMetadata(FOR_REMOVAL, remove);
		return this;
	}

	@Override
	public boolean isForRemoval() {
		// A missing or non-Boolean flag counts as not for removal.
		return Boolean.TRUE.equals(getMetadata(FOR_REMOVAL));
	}

	@Override
	public boolean containsPath(String path) {
		return DataUtils.containsKey(data, path);
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return data.entrySet();
	}

	@Override
	public Object put(String key, Object value) {
		return data.put(key, value);
	}

	@Override
	public <T> T removePath(String path) {
		T value = DataUtils.removePath(data,path, true);
		return decorateMap(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T putPath(String path, T value) {
		T oldValue = (T) DataUtils.putPath(data, path, value);
		return decorateMap(oldValue);
	}

	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		// Returns the previous value, or null if it was absent. A key mapped to null counts as
		// absent and is overwritten.
		T v = getPath(path);
		if(v == null) {
			putPath(path,value);
		}
		return v;
	}

	@Override
	public Object get(Object key) {
		Object value = data.get(key);
		return decorateMap(value);
	}

	@Override
	public <T> T getPath(String path) {
		return getPathOrDefault(path, null);
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {

		T value = DataUtils.getPathOrDefault(data, path, defaultValue);
		return decorateMap(value);
	}

	@SuppressWarnings("unchecked")
	private <T> T decorateMap(T value) {
		if(value instanceof Map<?,?>) {
			return (T)decorate((Map<String,Object>)value);
		}
		return value;
	}

	/**
	 * Create a new instance decorating the given map.
	 *
	 * @param map map
	 * @return decorated map
	 */
	protected CdsData decorate(Map<String, Object> map) {
		// An existing CdsData is returned as is and keeps its metadata.
		if (map instanceof CdsData) {
			return (CdsData) map;
		}

		return new CdsDataImpl(map);
	}

	@Override
	public String toJson() {
		return Jsonizer.json(this);
	}

	/**
	 * create() starts from a new HashMap, while create(map) wraps the given map without copying
	 * it.
	 */
	public static class Factory implements CdsData.Factory {

		@Override
		public CdsData create() {
			return new CdsDataImpl(new HashMap<>());
		}

		@Override
		public CdsData create(Map<String, Object> data) {
			return CdsDataImpl.create(data);
		}
	}
}
