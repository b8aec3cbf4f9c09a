package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

/**
 * A statement with a where clause.
 *
 * @param <T> the structured type of the target
 * @param <S> the statement type returned for chaining
 */
public interface FilterableStatement<T, S extends FilterableStatement<T, ?>> extends CqnFilterableStatement {

	/**
	 * Replaces the where clause; TRUE means none.
	 */
	S where(CqnPredicate predicate);

	/**
	 * Replaces the where clause by the predicate built from the target type.
	 */
	S where(Function<T, CqnPredicate> predicate);

	/**
	 * Filters by the given element values.
	 */
	S matching(Map<String, ?> values);

	/**
	 * Filters by parameters named like the given elements.
	 */
	S byParams(Collection<String> elementRefs);

	/**
	 * Filters by the value of the single key element.
	 */
	S byId(Object idValue);
}
