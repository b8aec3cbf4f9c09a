/*
 * Declares a contract for comparing new and old data of a CDS structured type and reporting the
 * differences to registered visitors, each of which can be limited by a filter.
 */
package com.sap.cds.impl.diff;

import com.google.common.annotations.Beta;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;

@Beta
public interface CdsDiffProcessor {

	/**
	 * Uses a filter whose lambda returns true for every path, element and type, so this visitor is
	 * offered every difference.
	 */
	default CdsDiffProcessor add(DiffVisitor diffVisitor) {
		return add((p, e, t) -> true, diffVisitor);
	}

	CdsDiffProcessor add(CdsDataProcessor.Filter filter, DiffVisitor diffVisitor);

	void process(Map<String, Object> newData, Map<String, Object> oldData, CdsStructuredType type);

	/**
	 * Handles collections of entries rather than a single pair of maps.
	 */
	void process(
		Iterable<? extends Map<String, Object>> newEntries,
		Iterable<? extends Map<String, Object>> oldEntries, CdsStructuredType type);

	@Beta
	interface DiffVisitor {

		default void changed(
			Path newPath, Path oldPath, CdsElement element, Object newValue, Object oldValue) {}

		/**
		 * The added and removed callbacks receive the association element and the whole entry map,
		 * not a single value.
		 */
		default void added(
			Path newPath, Path oldPath, CdsElement association, Map<String, Object> newValue) {}

		default void removed(
			Path newPath, Path oldPath, CdsElement association, Map<String, Object> oldValue) {}
	}
}
