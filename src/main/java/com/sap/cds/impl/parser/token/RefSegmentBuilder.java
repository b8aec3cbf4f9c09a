/*
 * Mutable reference segment, holding an id and an optional filter, with helpers to convert to and
 * from the immutable segments created by RefSegmentImpl. copy deep-copies the filter through
 * ExpressionVisitor. seal turns builders into immutable segments and passes other segments through
 * unchanged. unseal returns builders as the same instance and copies any other segment. A filter
 * that is the CqnBoolLiteral.TRUE constant is stored as null, so it is treated as no filter here
 * and in the JSON output.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.RefBuilder.RefSegment;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A {@link RefSegmentImpl} builder (mutable API)
 */
public class RefSegmentBuilder extends AbstractJSONizable implements RefBuilder.RefSegment {

	private String id;

	/**
	 * Null means the segment has no filter.
	 */
	private CqnPredicate filter;

	private RefSegmentBuilder(String id) {
		this.id = id;
	}

	public static RefSegment refSegment(String id) {
		return new RefSegmentBuilder(id);
	}

	public static RefSegment copy(Segment segment) {
		// The filter is copied, so later edits through the builder do not reach the source
		// segment.
		CqnPredicate filter = segment.filter().map(ExpressionVisitor::copy).orElse(null);
		return RefSegmentBuilder.refSegment(segment.id()).filter(filter);
	}

	public static List<RefSegment> copy(List<? extends Segment> segments) {
		List<RefSegment> copy = new ArrayList<>(segments.size());
		segments.forEach(s -> copy.add(copy(s)));
		return copy;
	}

	public static Segment seal(Segment segment) {
		if (segment instanceof RefSegmentBuilder) {
			return ((RefSegmentBuilder) segment).seal();
		}
		return segment;
	}

	public static RefSegment unseal(Segment segment) {
		if (segment instanceof RefSegmentBuilder) {
			// The same instance is returned and not copied; changes to it affect every holder of
			// that reference.
			return (RefSegmentBuilder) segment;
		}
		return copy(segment);
	}

	public static List<Segment> seal(List<? extends Segment> segments) {
		List<Segment> sealedRefs = new ArrayList<>(segments.size());
		for (CqnReference.Segment segment : segments) {
			sealedRefs.add(seal(segment));
		}

		return sealedRefs;
	}

	public static List<RefSegment> unseal(List<? extends Segment> segments) {
		List<RefSegment> unsealedRefs = new ArrayList<>(segments.size());
		for (CqnReference.Segment segment : segments) {
			unsealedRefs.add(unseal(segment));
		}

		return unsealedRefs;
	}

	public Segment seal() {
		// Snapshots the current id and filter; later changes to the builder's fields are not
		// reflected, but the filter object itself is shared.
		return RefSegmentImpl.refSegment(id, filter);
	}

	@Override
	public Optional<CqnPredicate> filter() {
		return Optional.ofNullable(filter);
	}

	@Override
	public String id() {
		return id;
	}

	public RefSegment id(String id) {
		this.id = id;
		return this;
	}

	@Override
	public RefSegment filter(CqnPredicate filter) {
		// The comparison is by identity with the TRUE constant.
		this.filter = filter == CqnBoolLiteral.TRUE ? null : filter;
		return this;
	}

	@Override
	public String toJson() {
		return toJson(id, filter);
	}

	/**
	 * Without a filter the JSON is just the id string, for example "Books"; with a filter it is
	 * {"id":"Books","where":[...]} listing the filter's tokens. FilteredSegmentImpl uses the same
	 * method, so sealed and unsealed segments produce identical JSON.
	 */
	static String toJson(String id, CqnPredicate filter) {
		if (filter != null) {
			Jsonizer cqn = Jsonizer.object("id", id);
			ArrayNode where = cqn.array("where");
			filter.tokens().forEach(where::addPOJO);
			return cqn.toJson();
		} else {
			return Jsonizer.json(id);
		}
	}
}
