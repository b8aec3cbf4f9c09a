package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Iterator;

/**
 * A path of {@link ResolvedSegment resolved segments}, iterated from the root to the target.
 */
public interface Path extends Iterable<ResolvedSegment> {

	/**
	 * @return an iterator from the target back to the root
	 */
	Iterator<ResolvedSegment> reverse();

	ResolvedSegment root();

	ResolvedSegment target();

	/**
	 * @return a new path, this one extended by a segment reached through the given element
	 */
	Path append(CdsElement element, CdsStructuredType type);

	CqnReference toRef();
}
