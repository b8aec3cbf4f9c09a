package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;

import java.util.Optional;

/**
 * A ref of a select list, resolved to the element it selects.
 */
public interface ResolvedRefItem {

	String displayName();

	CqnElementRef ref();

	CdsElement element();

	/**
	 * @return the item of the entity's projection that this ref selects, if the entity is one
	 */
	Optional<ResolvedRefItem> origin();
}
