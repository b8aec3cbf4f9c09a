package com.sap.cds;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds a {@link Result}.
 */
public abstract class ResultBuilder {

	/**
	 * @return a new, empty builder
	 */
	public static ResultBuilder create() {
		return Services.get(Factory.class).create();
	}

	/**
	 * @return a builder holding the selected rows, with their number as row count
	 */
	public static ResultBuilder selectedRows(List<? extends Map<String, ?>> rows) {
		return create().rows(rows).rowCount(new long[] { rows.size() });
	}

	public abstract ResultBuilder entity(CdsEntity entity);

	public abstract ResultBuilder rowType(CdsStructuredType rowType);

	public abstract ResultBuilder rows(List<? extends Map<String, ?>> rows);

	public abstract ResultBuilder rows(Stream<? extends Map<String, ?>> rows);

	/**
	 * Sets the row count of each batch.
	 */
	public abstract ResultBuilder rowCount(long[] rowCounts);

	/**
	 * @return the number of rows held by this builder
	 */
	public abstract long rowCount();

	public abstract ResultBuilder inlineCount(long inlineCount);

	/**
	 * Adds a batch of one updated row.
	 */
	public abstract ResultBuilder addUpdatedRows(long updateCount, Map<String, ?> updateData);

	/**
	 * Sets the update count of each batch and the updated rows.
	 */
	public abstract ResultBuilder addUpdatedRows(long[] updateCounts, List<? extends Map<String, ?>> updateData);

	public abstract Result result();

	/**
	 * Creates {@code ResultBuilder} instances.
	 */
	public interface Factory {

		ResultBuilder create();
	}
}
