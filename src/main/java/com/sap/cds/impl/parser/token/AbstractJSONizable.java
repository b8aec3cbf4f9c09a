package com.sap.cds.impl.parser.token;

import com.sap.cds.JSONizable;

/**
 * Base of tokens whose string form is their JSON.
 */
public abstract class AbstractJSONizable implements JSONizable {

	@Override
	public String toString() {
		return toJson();
	}
}
