package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/**
 * A reference to an entity or structured element, as built by the fluent API.
 */
public interface StructuredTypeRef extends CqnStructuredTypeRef {

	/**
	 * Sets the alias of this reference.
	 *
	 * @return this reference
	 */
	StructuredTypeRef as(String alias);
}
