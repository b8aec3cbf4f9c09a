package com.sap.cds;

import java.util.Map;

/**
 * Data as a map of element names to values, with access by dotted paths and metadata kept
 * apart from the data.
 */
public interface CdsData extends Map<String, Object>, JSONizable {

	/**
	 * @return a new, empty {@code CdsData}
	 */
	static CdsData create() {
		return Services.get(Factory.class).create();
	}

	/**
	 * @return {@code data} if it is a {@code CdsData}, else a {@code CdsData} backed by {@code data}
	 */
	static CdsData create(Map<String, Object> data) {
		return Services.get(Factory.class).create(data);
	}

	<T> T getMetadata(String key);

	<T> T putMetadata(String key, T value);

	/**
	 * Marks this data for removal.
	 */
	default CdsData forRemoval() {
		return forRemoval(true);
	}

	CdsData forRemoval(boolean remove);

	boolean isForRemoval();

	boolean containsPath(String path);

	<T> T getPath(String path);

	<T> T getPathOrDefault(String path, T defaultValue);

	/**
	 * Puts the value at the path, creating the maps along it as needed.
	 *
	 * @return the previous value
	 */
	<T> T putPath(String path, T value);

	<T> T putPathIfAbsent(String path, T value);

	<T> T removePath(String path);

	/**
	 * Creates {@code CdsData} instances.
	 */
	interface Factory {

		CdsData create();

		CdsData create(Map<String, Object> data);
	}
}
