/*
 * Wraps a data map as a Row tied to an optional CDS entity, reusing existing rows where possible.
 * The factory methods keep the given map and its metadata, and ref() turns the entity's key values
 * into a query reference.
 */
package com.sap.cds.impl;

import com.google.common.collect.Maps;
import com.sap.cds.CdsData;
import com.sap.cds.CdsException;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;

import java.util.Map;
import java.util.Set;

public class RowImpl extends CdsDataImpl implements Row {

	private final CdsEntity entity;

	private RowImpl(CdsEntity entity, Map<String, Object> data, Map<String, Object> metadata) {
		super(data, metadata);
		this.entity = entity;
	}

	/**
	 * Returns an existing Row unchanged; any other map is wrapped without an entity.
	 */
	public static Row row(Map<String, ?> data) {
		if (data instanceof Row) {
			return (Row) data;
		} else {
			return new RowImpl(null, (Map<String, Object>) data, metadataOf((Map<String, Object>) data));
		}
	}

	public static Row row(CdsEntity entity, Map<String, ?> data) {
		if (data instanceof RowImpl) {
			RowImpl row = (RowImpl) data;
			// Compares by reference, so only the identical entity instance returns the input row
			// itself.
			if (row.entity == entity) {
				return row;
			}
			// A new row shares the same data map and metadata. A null entity keeps the previous one.
			return new RowImpl(entity == null ? row.entity : entity, row.data, row.metadata);
		} else {
			return new RowImpl(entity, (Map<String, Object>) data, metadataOf((Map<String, Object>) data));
		}
	}

	@Override
	protected CdsData decorate(Map<String, Object> map) {
		// Maps handed to decorate become entity-less rows.
		return row(map);
	}

	@Override
	public StructuredType<?> ref() {
		if (entity != null) {
			Set<String> keyElements = CdsModelUtils.keyNames(entity);
			// Every key name must be present, e.g. keys {ID} with data {ID=1, name=x} gives a
			// reference matching ID=1 only.
			if (data.keySet().containsAll(keyElements)) {
				Map<String, Object> keyValues = Maps.filterKeys(data, keyElements::contains);
				return StructuredTypeImpl.structuredType(entity.getQualifiedName())
						.matching(keyValues);
			}
			throw new CdsException("Row is missing key values of " + entity.getQualifiedName());
		}
		throw new CdsException("Row does not reference an entity");
	}

	@Override
	public <T> T as(Class<T> type) {
		// Typed access is delegated to Struct over this row.
		return Struct.access(this).as(type);
	}
}
