package com.sap.cds.util;

import com.sap.cds.impl.CdsDataImpl;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Utilities for data given as nested maps. Paths are either arrays of keys or dot-separated
 * strings, e.g. {@code address.city}.
 */
public class DataUtils {

	/**
	 * Returns the value at the given path.
	 *
	 * @param data the data
	 * @param path the keys of the path
	 * @return the value or {@code null} if the path does not exist
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPath(Map<String, ?> data, String... path) {
		Object value = data;
		for (String key : path) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<String, ?>) value).get(key);
		}
		return (T) value;
	}

	/**
	 * Returns the value at the given dot-separated path, or the default value if the path does not
	 * exist.
	 *
	 * @param data         the data
	 * @param path         the path
	 * @param defaultValue the default value
	 * @return the value or the default value
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPathOrDefault(Map<String, ?> data, String path, T defaultValue) {
		String[] keys = split(path);
		Map<?, ?> parent = parent(data, keys);
		String key = keys[keys.length - 1];
		return parent != null && parent.containsKey(key) ? (T) parent.get(key) : defaultValue;
	}

	/**
	 * Puts the value at the given dot-separated path. Missing intermediate maps are created.
	 *
	 * @param data  the data
	 * @param path  the path
	 * @param value the value
	 * @return the previous value at the path or {@code null}
	 */
	public static Object putPath(Map<String, Object> data, String path, Object value) {
		String[] keys = split(path);
		Map<String, Object> parent = data;
		for (int i = 0; i < keys.length - 1; i++) {
			parent = childMap(parent, keys[i]);
		}
		return parent.put(keys[keys.length - 1], value);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> childMap(Map<String, Object> parent, String key) {
		Object child = parent.get(key);
		if (!(child instanceof Map)) {
			child = new HashMap<String, Object>();
			parent.put(key, child);
		}
		return (Map<String, Object>) child;
	}

	/**
	 * Removes the value at the given dot-separated path.
	 *
	 * @param data               the data
	 * @param path               the path
	 * @param removeEmptyParents if {@code true}, intermediate maps that are empty after the removal
	 *                           are removed as well
	 * @return the removed value or {@code null} if the path does not exist
	 */
	@SuppressWarnings("unchecked")
	public static <T> T removePath(Map<String, Object> data, String path, boolean removeEmptyParents) {
		String[] keys = split(path);
		Map<String, Object>[] maps = new Map[keys.length];
		Object current = data;
		for (int i = 0; i < keys.length; i++) {
			if (!(current instanceof Map)) {
				return null;
			}
			maps[i] = (Map<String, Object>) current;
			current = maps[i].get(keys[i]);
		}
		T removed = (T) maps[keys.length - 1].remove(keys[keys.length - 1]);
		for (int i = keys.length - 1; removeEmptyParents && i > 0 && maps[i].isEmpty(); i--) {
			maps[i - 1].remove(keys[i - 1]);
		}
		return removed;
	}

	/**
	 * Indicates whether the data holds a key at the given dot-separated path.
	 *
	 * @param data the data
	 * @param path the path
	 * @return {@code true} if the last key of the path is present
	 */
	public static boolean containsKey(Map<String, ?> data, String path) {
		String[] keys = split(path);
		Map<?, ?> parent = parent(data, keys);
		return parent != null && parent.containsKey(keys[keys.length - 1]);
	}

	private static Map<?, ?> parent(Map<String, ?> data, String[] keys) {
		Object parent = getPath(data, Arrays.copyOf(keys, keys.length - 1));
		return parent instanceof Map<?, ?> map ? map : null;
	}

	/**
	 * Creates a deep copy of the given map. Nested maps and lists are copied, metadata of data
	 * maps is kept.
	 *
	 * @param map the map to copy
	 * @return the copy
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> copyMap(Map<String, ?> map) {
		return CdsDataImpl.copy((Map<String, Object>) map);
	}

	/**
	 * Returns the keys of the map. Values of structured elements given as maps contribute the
	 * dot-separated paths to their keys instead. Without a type, every map value is descended.
	 *
	 * @param map    the data
	 * @param target the type of the data or {@code null}
	 * @return the keys and paths
	 */
	@SuppressWarnings("unchecked")
	public static Stream<String> deepMapKeys(Map<String, ?> map, CdsStructuredType target) {
		return map.entrySet().stream().flatMap(e -> {
			String key = e.getKey();
			if (e.getValue() instanceof Map) {
				Optional<CdsElement> element = target == null ? Optional.empty() : target.findElement(key);
				if (target == null || element.map(el -> el.getType().isStructured()).orElse(false)) {
					CdsStructuredType type = element.map(el -> el.getType().as(CdsStructuredType.class)).orElse(null);
					return deepMapKeys((Map<String, ?>) e.getValue(), type).map(k -> key + "." + k);
				}
			}
			return Stream.of(key);
		});
	}

	/**
	 * Asserts that each entry holds the foreign keys by which the target of the association refers
	 * to its source.
	 *
	 * @param association the association from the source to the target of the entries
	 * @param entries     the entries of the target
	 * @throws CdsDataException if a foreign key is missing in an entry
	 */
	public static void assertFKsInEntries(CdsElement association, List<Map<String, Object>> entries) {
		Set<String> fks = new OnConditionAnalyzer(association, true).getFkMapping().keySet();
		for (Map<String, Object> entry : entries) {
			for (String fk : fks) {
				if (!containsKey(entry, fk)) {
					throw new CdsDataException("Foreign key '" + fk + "' of association '" + association.getName()
							+ "' is missing in entry " + entry);
				}
			}
		}
	}

	/**
	 * Removes the values of virtual elements from the entries, also in nested structures and in
	 * data of associated entities.
	 *
	 * @param entity  the type of the entries
	 * @param entries the entries, changed in place
	 */
	public void removeVirtualElements(CdsEntity entity, List<Map<String, Object>> entries) {
		entries.forEach(entry -> removeVirtualElements(entity, entry));
	}

	@SuppressWarnings("unchecked")
	private void removeVirtualElements(CdsStructuredType type, Map<String, Object> entry) {
		Iterator<Map.Entry<String, Object>> iter = entry.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> e = iter.next();
			Optional<CdsElement> element = type.findElement(e.getKey());
			if (element.isEmpty()) {
				continue;
			}
			if (element.get().isVirtual()) {
				iter.remove();
				continue;
			}
			CdsType elementType = element.get().getType();
			CdsStructuredType nested = null;
			if (elementType.isAssociation()) {
				nested = elementType.as(CdsAssociationType.class).getTarget();
			} else if (elementType.isStructured()) {
				nested = elementType.as(CdsStructuredType.class);
			}
			if (nested != null) {
				removeVirtualElements(nested, e.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void removeVirtualElements(CdsStructuredType type, Object value) {
		if (value instanceof Map) {
			removeVirtualElements(type, (Map<String, Object>) value);
		} else if (value instanceof List) {
			((List<?>) value).stream().filter(Map.class::isInstance)
					.forEach(m -> removeVirtualElements(type, (Map<String, Object>) m));
		}
	}

	private static String[] split(String path) {
		return path.split("\\.");
	}
}
