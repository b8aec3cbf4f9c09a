package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.List;
import java.util.stream.Stream;

/**
 * A mutable copy of a reference whose segments can be changed before the reference is built.
 *
 * @param <T> the type of the reference built
 */
public interface RefBuilder<T extends CqnReference> {

	List<RefSegment> segments();

	RefSegment rootSegment();

	RefSegment targetSegment();

	Stream<RefSegment> stream();

	RefBuilder<T> as(String alias);

	/**
	 * @return the reference with the current segments and alias
	 */
	T build();

	/**
	 * A segment of a reference under construction.
	 */
	interface RefSegment extends CqnReference.Segment {

		/**
		 * @param filter the infix filter, TRUE or null for none
		 * @return this segment
		 */
		RefSegment filter(CqnPredicate filter);
	}
}
