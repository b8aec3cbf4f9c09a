package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The rows and row counts that running a statement gives.
 */
public interface Result extends Iterable<Row>, JSONizable {

	/**
	 * @return the structured type of the rows
	 */
	CdsStructuredType rowType();

	/**
	 * @return the only row
	 * @throws EmptyResultException if there is no row
	 * @throws NonUniqueResultException if there is more than one row
	 */
	Row single();

	<T> T single(Class<T> type);

	Optional<Row> first();

	<T> Optional<T> first(Class<T> type);

	Stream<Row> stream();

	<T> Stream<T> streamOf(Class<T> type);

	List<Row> list();

	<T> List<T> listOf(Class<T> type);

	/**
	 * @return the number of rows affected, summed over all batches
	 */
	long rowCount();

	/**
	 * @return the number of rows affected by the given batch
	 */
	long rowCount(int batch);

	int batchCount();

	/**
	 * @return the inline count, or -1 if none was requested
	 */
	long inlineCount();
}
