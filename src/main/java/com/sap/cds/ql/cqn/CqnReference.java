package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import com.sap.cds.JSONizable;

/**
 * A path of segments, which may carry filters, to an element or a structured type.
 */
public interface CqnReference extends CqnToken {

	List<Segment> segments();

	default Segment rootSegment() {
		return segments().get(0);
	}

	default Segment targetSegment() {
		return segments().get(segments().size() - 1);
	}

	/**
	 * @return the id of the first segment
	 */
	default String firstSegment() {
		return rootSegment().id();
	}

	/**
	 * @return the id of the last segment
	 */
	default String lastSegment() {
		return targetSegment().id();
	}

	default int size() {
		return segments().size();
	}

	default Stream<Segment> stream() {
		return segments().stream();
	}

	/**
	 * @return the ids of the segments, joined by dots
	 */
	default String path() {
		StringBuilder path = new StringBuilder();
		for (Segment segment : segments()) {
			if (path.length() > 0) {
				path.append('.');
			}
			path.append(segment.id());
		}
		return path.toString();
	}

	Optional<String> alias();

	/**
	 * A segment of a reference: an element name, and a filter for associations.
	 */
	interface Segment extends JSONizable {

		String id();

		Optional<CqnPredicate> filter();
	}
}
