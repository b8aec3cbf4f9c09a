package com.sap.cds;

import com.sap.cds.ql.StructuredType;

/**
 * A row of a {@link Result}.
 */
public interface Row extends CdsData {

	/**
	 * @return a reference to the entity of this row, matching its key values
	 */
	StructuredType<?> ref();

	/**
	 * @return this row seen through the given accessor interface
	 */
	<T> T as(Class<T> type);
}
