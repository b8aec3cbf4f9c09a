/*
 * Declares how statements run against stored data: a select or update comes with positional
 * parameter values, one map of named values, or an iterable of value sets. The plain overloads
 * return a Result. The overloads for a Select or Update built on a LinkedStructuredType return a
 * CdsResult typed by the data interface D that the statement's type is linked to. Only select has
 * an overload that also takes a maximum batch size.
 */
package com.sap.cds;

import com.sap.cds.ql.LinkedStructuredType;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;

import java.util.Map;

/**
 * Runs statements on stored data. The library's caller provides it.
 */
public interface CdsDataStore {

	/**
	 * The values are matched to the statement's parameters by position.
	 */
	Result execute(CqnSelect select, Object... paramValues);

	Result execute(CqnSelect select, Map<String, Object> namedValues);

	/**
	 * One statement run with several sets of named parameter values.
	 */
	Result execute(CqnSelect select, Iterable<Map<String, Object>> valueSets);

	Result execute(CqnSelect select, Iterable<Map<String, Object>> valueSets, int maxBatchSize);

	Result execute(CqnUpdate update, Object... paramValues);

	Result execute(CqnUpdate update, Map<String, Object> namedValues);

	/**
	 * Unlike select, update has no overload with a maximum batch size in this interface.
	 */
	Result execute(CqnUpdate update, Iterable<Map<String, Object>> valueSets);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Object... paramValues);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Map<String, Object> paramValues);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Iterable<Map<String, Object>> valueSets);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Iterable<Map<String, Object>> valueSets, int maxBatchSize);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Object... paramValues);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Map<String, Object> namedValues);

	<D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Iterable<Map<String, Object>> valueSets);
}
