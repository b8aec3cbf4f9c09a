/*
 * Adapts the typed Select and Update overloads to the untyped CQN execute methods that concrete
 * data stores supply. Each overload casts the statement to its CQN form and runs it with the same
 * parameters or value sets. It then wraps the raw result with CdsResult.of, using the data class
 * of the statement's structured type, so rows come back typed as D.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsData;
import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsResult;
import com.sap.cds.ql.LinkedStructuredType;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.FilterableStatementBuilder;

import java.util.Map;

public abstract class AbstractCdsDataStore implements CdsDataStore {

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Object... paramValues) {
		// The cast makes Java pick the CqnSelect overload instead of this typed one.
		return CdsResult.of(execute((CqnSelect) select, paramValues), getCdsDataClass(select));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Map<String, Object> paramValues) {
		return CdsResult.of(execute((CqnSelect) select, paramValues), getCdsDataClass(select));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Iterable<Map<String, Object>> valueSets) {
		return CdsResult.of(execute((CqnSelect) select, valueSets), getCdsDataClass(select));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Select<T> select,
			Iterable<Map<String, Object>> valueSets, int maxBatchSize) {
		return CdsResult.of(execute((CqnSelect) select, valueSets, maxBatchSize), getCdsDataClass(select));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Object... paramValues) {
		// Update results are typed the same way, with the data class read from the update's
		// builder type below.
		return CdsResult.of(execute((CqnUpdate) update, paramValues), getCdsDataClass(update));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Map<String, Object> namedValues) {
		return CdsResult.of(execute((CqnUpdate) update, namedValues), getCdsDataClass(update));
	}

	@Override
	public <D extends CdsData, T extends LinkedStructuredType<D, T>> CdsResult<D> execute(Update<T> update,
			Iterable<Map<String, Object>> valueSets) {
		return CdsResult.of(execute((CqnUpdate) update, valueSets), getCdsDataClass(update));
	}


	private <D extends CdsData, T extends LinkedStructuredType<D, T>> Class<D> getCdsDataClass(Select<T> select) {
		// The data class comes from the type of the select's rows, also when it reads from a select.
		return select.getType().getCdsDataClass();
	}

	/**
	 * Reads the type through FilterableStatementBuilder, so update must be an instance of that
	 * builder or the cast throws ClassCastException. The unchecked cast to Class<D> relies on T
	 * being LinkedStructuredType<D, T>.
	 */
	@SuppressWarnings("unchecked")
	private <D extends CdsData, T extends LinkedStructuredType<D, T>> Class<D> getCdsDataClass(Update<T> update) {
		return (Class<D>) ((LinkedStructuredType<?, ?>) ((FilterableStatementBuilder<?,?>)update).getType()).getCdsDataClass();
	}
}
