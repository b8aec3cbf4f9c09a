/*
 * Factory for immutable reference segments. A filter that is non-null and not the
 * CqnBoolLiteral.TRUE constant produces a FilteredSegmentImpl; otherwise a plain SegmentImpl whose
 * filter() is empty is created. The JSON output matches RefSegmentBuilder for the same id and
 * filter.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;

import java.util.Optional;

/**
 * Creates immutable {@link Segment} instances.
 */
public class RefSegmentImpl {

	// Constructors -----------------------------------------------------------

	public static Segment refSegment(String id, Optional<CqnPredicate> filter) {
		// The Optional itself must not be null; an empty one yields an unfiltered segment.
		return refSegment(id, filter.orElse(null));
	}

	public static Segment refSegment(String id, CqnPredicate filter) {
		// For example, refSegment("a", CqnBoolLiteral.TRUE) returns a plain segment whose filter()
		// is empty.
		if (filter != null && filter != CqnBoolLiteral.TRUE) {
			return new FilteredSegmentImpl(id, filter);
		} else {
			return refSegment(id);
		}
	}

	public static Segment refSegment(String id) {
		return new SegmentImpl(id);
	}

	// Nested Classes -------------------------------------------------------

	private static class SegmentImpl implements Segment {

		protected final String id;

		SegmentImpl(String id) {
			this.id = id;
		}

		@Override
		public String id() {
			return id;
		}

		@Override
		public Optional<CqnPredicate> filter() {
			return Optional.empty();
		}

		@Override
		public String toJson() {
			// An unfiltered segment is rendered as its id alone, as a JSON string.
			return Jsonizer.json(id);
		}

		@Override
		public String toString() {
			return toJson();
		}
	}

	private static final class FilteredSegmentImpl extends SegmentImpl {

		private final CqnPredicate filter;

		private FilteredSegmentImpl(String id, CqnPredicate filter) {
			super(id);
			this.filter = filter;
		}

		@Override
		public Optional<CqnPredicate> filter() {
			return Optional.of(filter);
		}

		@Override
		public String toJson() {
			// Delegates so that the output equals the builder's JSON for the same id and filter.
			return RefSegmentBuilder.toJson(id, filter);
		}
	}
}
