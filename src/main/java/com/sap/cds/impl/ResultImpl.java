/*
 * Collects an entity, a row type, row maps, per-batch counts and an inline count, and turns them
 * into a MaterializedResult whose rows are RowImpl instances. from() goes the other way, copying a
 * MaterializedResult back into a new builder. The exception suppliers are static, shared by every
 * result, and read when single() runs, so replacing them also affects results that already exist.
 * The builder's rowCount() counts rows, while the result's rowCount() sums the batch counts.
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ResultImpl extends ResultBuilder {

	private static final Function<CdsEntity, RuntimeException> DEFAULT_EMPTY_EXCEPTION_SUPPLIER = e -> new EmptyResultException("Result is empty");
	private static final Function<CdsEntity, RuntimeException> DEFAULT_NON_UNIQUE_EXCEPTION_SUPPLIER = e -> new NonUniqueResultException("Result contains more than one row");
	private static Function<CdsEntity, RuntimeException> emptyExceptionSupplier = DEFAULT_EMPTY_EXCEPTION_SUPPLIER;
	private static Function<CdsEntity, RuntimeException> nonUniqueExceptionSupplier = DEFAULT_NON_UNIQUE_EXCEPTION_SUPPLIER;

	private CdsEntity entity;
	private CdsStructuredType rowType;
	private List<Map<String, ?>> rows = new ArrayList<>();
	/**
	 * An empty array makes the result's rowCount() 0 and batchCount() 0.
	 */
	private long[] rowCounts = new long[0];
	/**
	 * Stays -1 unless inlineCount is called.
	 */
	private long inlineCount = -1;

	public static ResultImpl from(Result result) {
		if (!(result instanceof MaterializedResult)) {
			// Only results built by this class can be reopened; any other Result type throws.
			throw new UnsupportedOperationException("Result builder not yet supported for type: " + result.getClass().getName());
		}

		ResultImpl builder = new ResultImpl();
		MaterializedResult r = ((MaterializedResult) result);
		builder.entity = r.entity;
		builder.rowType = r.rowType;
		builder.rows = new ArrayList<>();
		// The rows are copied, but the count array is shared with the source result; it is safe
		// because later builder calls replace rowCounts and never write into it.
		r.rows.forEach(builder.rows::add);
		builder.rowCounts = r.rowCount;
		builder.inlineCount = r.inlineCount;
		return builder;
	}


	/**
	 * Sets a custom runtime exception supplier which is called
	 * for results which have been asserted to be <em>empty</em>.
	 *
	 * @param supplier the supplier to create the exception, may be <code>null</code>
	 *        in case the default shall be used.
	 */
	public static void setEmptyExceptionSupplier(Function<CdsEntity, RuntimeException> supplier) {
		emptyExceptionSupplier = ( supplier != null ) ? supplier : DEFAULT_EMPTY_EXCEPTION_SUPPLIER;
	}

	/**
	 * Sets a custom runtime exception supplier which is called
	 * for results which have been asserted to be <em>non-unique</em>.
	 *
	 * @param supplier the supplier to create the exception, may be <code>null</code>
	 *        in case the default shall be used.
	 */
	public static void setNonUniqueExceptionSupplier(Function<CdsEntity, RuntimeException> supplier) {
		nonUniqueExceptionSupplier = ( supplier != null ) ? supplier : DEFAULT_NON_UNIQUE_EXCEPTION_SUPPLIER;
	}

	@Override
	public ResultBuilder entity(CdsEntity entity) {
		this.entity = entity;
		return this;
	}

	@Override
	public ResultImpl rowType(CdsStructuredType rowType) {
		this.rowType = rowType;
		return this;
	}

	@Override
	public ResultImpl rows(List<? extends Map<String, ?>> rows) {
		// Copied, so addUpdatedRows neither writes into the caller's list nor fails on an immutable one.
		this.rows = new ArrayList<>(rows);
		return this;
	}

	@Override
	public ResultImpl rows(Stream<? extends Map<String, ?>> rows) {
		this.rows = rows.collect(Collectors.toList());
		return this;
	}

	@Override
	public ResultImpl rowCount(long[] rc) {
		// Copied so that later changes to the caller's array do not affect the result.
		rowCounts = Arrays.copyOf(rc, rc.length);
		return this;
	}

	@Override
	public long rowCount() {
		// Counts rows, not batch totals. For example, after addUpdatedRows(5, a) and
		// addUpdatedRows(5, b), this gives 2 while the built result's rowCount() gives 10.
		return rows.size();
	}

	@Override
	public ResultImpl inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Result result() {
		// Rows are converted only here, so the maps added earlier can still change until result()
		// is called.
		List<Row> rows = this.rows.stream().map(r -> RowImpl.row(entity, r)).collect(Collectors.toList());

		return new MaterializedResult(entity, rowType, rows, rowCounts, inlineCount);
	}

	private static long countRows(long[] counts) {
		return Arrays.stream(counts).sum();
	}

	private static class MaterializedResult implements Result {

		private final CdsEntity entity;
		private final CdsStructuredType rowType;
		private final Iterable<Row> rows;
		private final long[] rowCount;
		private final long inlineCount;

		public MaterializedResult(CdsEntity entity, CdsStructuredType rowType, Iterable<Row> rows, long[] rowCount, long inlineCount) {
			this.entity = entity;
			this.rowType = rowType;
			this.rows = rows;
			this.rowCount = rowCount;
			this.inlineCount = inlineCount;
		}

		@Override
		public CdsStructuredType rowType() {
			// Falls back to the entity when no explicit row type was set.
			return rowType != null ? rowType : entity;
		}

		@Override
		public String toJson() {
			return Jsonizer.json(rows);
		}

		@Override
		public String toString() {
			return toJson();
		}

		@Override
		public Iterator<Row> iterator() {
			return rows.iterator();
		}

		@Override
		public Row single() {
			// Reads at most two rows: none throws the empty exception, two or more throw the
			// non-unique one.
			Iterator<Row> iterator = iterator();
			if (!iterator.hasNext()) {
				throw emptyExceptionSupplier.apply(entity);
			}
			Row row = iterator.next();
			if (iterator.hasNext()) {
				throw nonUniqueExceptionSupplier.apply(entity);
			}
			return row;
		}

		@Override
		public <T> T single(Class<T> type) {
			return single().as(type);
		}

		@Override
		public Optional<Row> first() {
			return stream().findFirst();
		}

		@Override
		public <T> Optional<T> first(Class<T> type) {
			return stream().findFirst().map(row -> row.as(type));
		}

		@Override
		public Stream<Row> stream() {
			return StreamSupport.stream(rows.spliterator(), false);
		}

		@Override
		public <T> Stream<T> streamOf(Class<T> type) {
			return stream().map(row -> row.as(type));
		}

		@Override
		public List<Row> list() {
			// Returns a new list on each call.
			return Lists.newArrayList(rows.iterator());
		}

		@Override
		public <T> List<T> listOf(Class<T> type) {
			return streamOf(type).collect(Collectors.toList());
		}

		@Override
		public long rowCount() {
			return countRows(rowCount);
		}

		@Override
		public long rowCount(int batch) {
			// A batch index outside the count array throws ArrayIndexOutOfBoundsException.
			return rowCount[batch];
		}

		@Override
		public int batchCount() {
			return rowCount.length;
		}

		@Override
		public long inlineCount() {
			return inlineCount;
		}
	}

	@Override
	public ResultBuilder addUpdatedRows(long updateCount, Map<String, ?> updateData) {
		// first copy
		int length = rowCounts.length;
		// The array grows by one per call and is replaced, not written, so any result that shares
		// the old array keeps its counts. For example, [3] with updateCount 2 becomes [3, 2].
		long[] newCounts = new long[length + 1];
		System.arraycopy(rowCounts, 0, newCounts, 0, length);
		newCounts[length] = updateCount;
		rowCounts = newCounts;
		// add data
		rows.add(updateData);
		return this;
	}

	@Override
	public ResultBuilder addUpdatedRows(long[] updateCounts, List<? extends Map<String, ?>> updateData) {
		// Replaces both the counts and the rows instead of appending to them.
		rowCounts = Arrays.copyOf(updateCounts, updateCounts.length);
		return rows(updateData);
	}

	public static class Factory implements ResultBuilder.Factory {

		@Override
		public ResultBuilder create() {
			return new ResultImpl();
		}
	}

}
