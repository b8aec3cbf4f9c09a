/*
 * Mutable builder that holds reference segments plus an optional alias and type, then turns them
 * into an immutable ElementRef. copy starts a builder from an existing reference and carries over
 * its alias and type. seal builds a value only when it is still an ElementRefBuilder. Alias and
 * type are read when build runs, so setting them after build has no effect on refs already built.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.RefSegmentBuilder;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.List;
import java.util.stream.Stream;

/**
 * Wrapper for {@link RefBuilder} during construction. A ElementRefBuilder
 * internally stores {@link RefSegment}s and builds an ElementRef out of them.
 *
 * @see #build()
 */
public class ElementRefBuilder<T> implements RefBuilder<ElementRef<T>> {
	private final List<RefSegment> segments;
	private String alias, type;

	private ElementRefBuilder(List<RefSegment> segments) {
		// Rejecting an empty list here lets rootSegment and targetSegment index the list without a
		// size check.
		if (segments.isEmpty())
			throw new CqnSyntaxException("Reference segments must not be empty");
		// The list is stored as given, so changes made through segments() alter what build later
		// seals.
		this.segments = segments;
	}

	public static <T> RefBuilder<ElementRef<T>> copy(CqnElementRef ref) {
		List<RefSegment> segments = RefSegmentBuilder.copy(ref.segments());
		ElementRefBuilder<T> copy = new ElementRefBuilder<>(segments);
		// Alias and type are set only when the source has them; otherwise they stay null.
		ref.alias().ifPresent(copy::as);
		ref.type().ifPresent(copy::type);
		return copy;
	}

	public static <T extends CqnValue> T seal(T val) {
		// Any value that is not a builder, including an already built ElementRef, is returned
		// unchanged through an unchecked cast.
		return (T) ((val instanceof ElementRefBuilder)
			? ((ElementRefBuilder<?>)val).build()
			: val
		);
	}

	public List<RefSegment> segments() {
		return segments;
	}

	public RefSegment rootSegment() {
		return segments().get(0);
	}

	public RefSegment targetSegment() {
		// With a single segment, the target is the same segment as the root.
		return segments().get(segments.size() - 1);
	}

	public Stream<RefSegment> stream() {
		return segments.stream();
	}

	public RefBuilder<ElementRef<T>> as(String alias) {
		this.alias = alias;
		return this;
	}

	public RefBuilder<ElementRef<T>> type(String typeName) {
		this.type = typeName;
		return this;
	}

	/**
	 * Creates an ElementRef. Automatically applies the potential values of alias/type.
	 *
	 * @return the created ElementRef
	 */
	@Override
	public ElementRef<T> build() {
		List<CqnReference.Segment> sealedSegments = RefSegmentBuilder.seal(segments);
		// A single sealed segment goes to the one-segment factory; longer lists go to the list
		// factory, which also picks the single form for size 1.
		if (sealedSegments.size() == 1) {
			return ElementRefImpl.elementRef(sealedSegments.get(0), alias, type);
		} else {
			return ElementRefImpl.elementRef(sealedSegments, alias, type);
		}
	}
}
