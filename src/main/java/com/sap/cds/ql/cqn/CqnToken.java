package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

import com.sap.cds.JSONizable;

/**
 * A node of a CQN tree.
 */
public interface CqnToken extends JSONizable {

	/**
	 * Lets the visitor visit this token. Composite tokens have their operands visited first, in
	 * order, and then themselves.
	 *
	 * @param visitor the visitor
	 */
	void accept(CqnVisitor visitor);

	/**
	 * @return this token as a flat sequence of tokens; a simple token is its own only token
	 */
	default Stream<CqnToken> tokens() {
		return Stream.of(this);
	}
}
