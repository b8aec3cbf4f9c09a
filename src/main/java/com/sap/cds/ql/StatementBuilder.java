package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStatement;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the statement builders: holds the hints of a statement.
 *
 * @param <T> the statement type returned for chaining
 */
public abstract class StatementBuilder<T> implements CqnStatement {

	protected final Map<String, Object> hints = new HashMap<>();

	@Override
	public Map<String, Object> hints() {
		return hints;
	}

	/**
	 * Adds the given hints; a hint already set under the same key is replaced.
	 */
	@SuppressWarnings("unchecked")
	public T hints(Map<String, ?> hints) {
		this.hints.putAll(hints);
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	public T hint(String key, Object value) {
		hints.put(key, value);
		return (T) this;
	}
}
