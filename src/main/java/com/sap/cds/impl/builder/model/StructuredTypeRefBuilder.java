package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.RefSegmentBuilder;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.List;
import java.util.stream.Stream;

/**
 * Mutable {@link RefBuilder} of a {@link StructuredTypeRef}: its segments can be changed before
 * {@link #build()}.
 */
public class StructuredTypeRefBuilder implements RefBuilder<StructuredTypeRef> {
	private final List<RefSegment> segments;
	private String alias;

	private StructuredTypeRefBuilder(List<RefSegment> segments) {
		this.segments = segments;
	}

	public static RefBuilder<StructuredTypeRef> typeRef(List<? extends CqnReference.Segment> segments) {
		return new StructuredTypeRefBuilder(RefSegmentBuilder.unseal(segments));
	}

	/**
	 * The segments are copied, so changes to the builder do not reach the given ref.
	 */
	public static RefBuilder<StructuredTypeRef> copy(CqnStructuredTypeRef ref) {
		StructuredTypeRefBuilder copy = new StructuredTypeRefBuilder(RefSegmentBuilder.copy(ref.segments()));
		ref.alias().ifPresent(copy::as);
		return copy;
	}

	/**
	 * Builders are turned into built references; any other ref is returned unchanged.
	 */
	public static CqnStructuredTypeRef seal(CqnStructuredTypeRef ref) {
		return ref instanceof StructuredTypeRefBuilder builder ? builder.build() : ref;
	}

	@Override
	public List<RefSegment> segments() {
		return segments;
	}

	@Override
	public RefSegment rootSegment() {
		return segments.get(0);
	}

	@Override
	public RefSegment targetSegment() {
		return segments.get(segments.size() - 1);
	}

	@Override
	public Stream<RefSegment> stream() {
		return segments.stream();
	}

	@Override
	public RefBuilder<StructuredTypeRef> as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public StructuredTypeRef build() {
		return StructuredTypeRefImpl.typeRef(RefSegmentBuilder.seal(segments), alias);
	}
}
