/*
 * Wraps a Result together with one data interface class, and each accessor calls the typed variant
 * of Result with that class; rowCount is passed through unchanged.
 */
package com.sap.cds;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A {@link Result} whose rows are seen through a data interface.
 */
public final class CdsResult<T> {

	private final Result result;
	private final Class<T> type;

	private CdsResult(Result result, Class<T> type) {
		this.result = result;
		this.type = type;
	}

	/**
	 * This is the only way to build one, and it checks neither argument.
	 */
	public static <T> CdsResult<T> of(Result result, Class<T> type) {
		return new CdsResult<>(result, type);
	}

	/**
	 * @see Result#single()
	 */
	public T single() {
		return result.single(type);
	}

	public Optional<T> first() {
		return result.first(type);
	}

	public Stream<T> stream() {
		return result.streamOf(type);
	}

	public List<T> list() {
		return result.listOf(type);
	}

	public long rowCount() {
		return result.rowCount();
	}
}
