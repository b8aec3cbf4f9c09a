package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * A nested select list on a path: an expand or an inline.
 */
public interface CqnSelectList extends CqnSelectListItem {

	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	/**
	 * @return the alias of the path
	 */
	default Optional<String> alias() {
		return ref().alias();
	}
}
