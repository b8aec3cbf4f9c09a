package com.sap.cds.ql;

import com.sap.cds.CdsData;

/**
 * A structured type linked to the data interface of its rows.
 *
 * @param <D> the data interface of the rows
 * @param <T> the type itself
 */
public interface LinkedStructuredType<D extends CdsData, T extends LinkedStructuredType<D, T>> extends StructuredType<T> {

	Class<D> getCdsDataClass();
}
