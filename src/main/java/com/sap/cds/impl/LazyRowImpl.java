/*
 * Presents a single CDS row that is fetched only when first used. Every map, path, metadata and
 * conversion call goes through data(), which runs the supplier through load() the first time and
 * then reuses the cached row. lazyRow builds a supplier from a select query that may match at most
 * one row. A query that matches no row reads as an empty map, null JSON and null loadData.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;
import com.sap.cds.CdsData;
import com.sap.cds.CdsDataStore;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Row;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class LazyRowImpl extends ForwardingMap<String, Object> implements Row, Lazy {

	private final Supplier<Row> rowSupplier;
	/**
	 * Kept apart from row because null is a valid loaded result; without the flag, a query that
	 * found nothing would run again on every access.
	 */
	private boolean loaded;
	private Row      row;

	public LazyRowImpl(Supplier<Row> rowSupplier) {
		this.rowSupplier = rowSupplier;
	}

	public static LazyRowImpl lazyRow(final CdsDataStore dataStore, final CqnSelect query) {
		return new LazyRowImpl(() -> {
			List<Row> result = dataStore.execute(query).list();
			// Exactly one row is returned as is, more than one throws, and zero rows fall through
			// to null.
			if (result.size() == 1) {
				return result.get(0);
			}
			if (result.size() > 1) {
				throw new NonUniqueResultException("Query for single-valued association returned multiple rows");
			}
			return null;
		});
	}

	/**
	 * Loads at most once through this path, while a direct call to load() runs the supplier again
	 * and replaces the cached row.
	 */
	private Row data() {
		if (!loaded) {
			load();
		}
		return row;
	}

	@Override
	public String toJson() {
		// Loads the row first, like every map access; a query that found no row gives null.
		Row data = data();
		return data != null ? data.toJson() : null;
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	protected Map<String, Object> delegate() {
		// Every forwarded Map call loads the row first; a query that found no row reads as an empty map.
		Row data = data();
		return data != null ? data : Map.of();
	}

	@Override
	public <T> T as(Class<T> type) {
		return data().as(type);
	}

	/**
	 * User triggered load. Always loads.
	 */
	@Override
	public void load() {
		row = rowSupplier.get();
		loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public Object loadData() {
		Row data = data();
		// The copy is shallow, so top-level puts on the returned map do not reach the cached row.
		return data != null ? Maps.newHashMap(data) : null; // we need a read/writeable map here
	}

	@Override
	public StructuredType<?> ref() {
		return data().ref();
	}

	@Override
	public <T> T getPath(String path) {
		return data().getPath(path);
	}

	@Override
	public <T> T getPathOrDefault(String path, T defaultValue) {
		return data().getPathOrDefault(path, defaultValue);
	}

	@Override
	public <T> T putPath(String path, T value) {
		return data().putPath(path, value);
	}

	@Override
	public <T> T putPathIfAbsent(String path, T value) {
		return data().putPathIfAbsent(path, value);
	}

	@Override
	public boolean containsPath(String path) {
		return data().containsPath(path);
	}

	@Override
	public <T> T removePath(String key) {
		return data().removePath(key);
	}

	@Override
	public <T> T getMetadata(String key) {
		return data().getMetadata(key);
	}

	@Override
	public <T> T putMetadata(String key, T value) {
		return data().putMetadata(key, value);
	}

	@Override
	public boolean isForRemoval() {
		// Answered without loading the row.
		return false;
	}

	@Override
	public CdsData forRemoval(boolean remove) {
		throw new UnsupportedOperationException();
	}
}
