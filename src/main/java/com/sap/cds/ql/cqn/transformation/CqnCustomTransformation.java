package com.sap.cds.ql.cqn.transformation;

import com.sap.cds.ql.cqn.CqnToken;

import java.util.Map;

/**
 * A named step that is not translated into the select, with parameters keyed by name.
 */
public interface CqnCustomTransformation extends CqnTransformation {

	String name();

	/**
	 * @return the parameters by name
	 */
	Map<String, CqnToken> parameters();

	@Override
	default Kind kind() {
		return Kind.CUSTOM;
	}
}
