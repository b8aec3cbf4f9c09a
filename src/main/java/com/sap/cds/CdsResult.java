package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A {@link Result} whose rows are seen through a data interface.
 */
public final class CdsResult<T> implements Iterable<T>, JSONizable {

	private final Result result;
	private final Class<T> type;

	private CdsResult(Result result, Class<T> type) {
		this.result = result;
		this.type = type;
	}

	public static <T> CdsResult<T> of(Result result, Class<T> type) {
		return new CdsResult<>(result, type);
	}

	public CdsStructuredType rowType() {
		return result.rowType();
	}

	@Override
	public Iterator<T> iterator() {
		return stream().iterator();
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
		return stream().collect(Collectors.toList());
	}

	public long rowCount() {
		return result.rowCount();
	}

	public long rowCount(int batch) {
		return result.rowCount(batch);
	}

	public int batchCount() {
		return result.batchCount();
	}

	public long inlineCount() {
		return result.inlineCount();
	}

	@Override
	public String toJson() {
		return result.toJson();
	}
}
