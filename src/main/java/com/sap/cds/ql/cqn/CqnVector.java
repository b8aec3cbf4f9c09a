package com.sap.cds.ql.cqn;

/**
 * A vector of real numbers, as a value of a statement.
 */
public interface CqnVector extends CqnValue {

	/**
	 * The kind of a text that a vector embedding is computed for.
	 */
	enum TextType {
		DOCUMENT, QUERY
	}
}
