package com.sap.cds;

import java.util.List;
import java.util.Map;

/**
 * A list of data maps that may be marked as a delta.
 */
public interface CdsList<T extends Map<String, Object>> extends List<T>, JSONizable {

	static <T extends Map<String, Object>> CdsList<T> create() {
		return Services.get(Factory.class).create();
	}

	/**
	 * @return {@code list} if it is a {@code CdsList}, else a {@code CdsList} backed by {@code list}
	 */
	static <T extends Map<String, Object>> CdsList<T> create(List<T> list) {
		return Services.get(Factory.class).create(list);
	}

	/**
	 * @return whether the list holds changes only, not the complete data
	 */
	boolean isDelta();

	/**
	 * Creates {@code CdsList} instances.
	 */
	interface Factory {

		<T extends Map<String, Object>> CdsList<T> create();

		<T extends Map<String, Object>> CdsList<T> create(List<T> list);
	}
}
