/*
 * Immutable element references in two forms, chosen by segment count. SingleSeg stores one
 * segment, and MultiSeg stores a longer path. It precomputes the dotted path and the display name,
 * which is the alias if present and otherwise derived from the segments. as and type never change
 * an instance; they return a new one with the same segments. toJson writes the segments under
 * "ref", adds "as" when an alias is set, and adds a nested "cast" object holding "type" when a
 * type is set.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base class of implementations of {@link ElementRef}.
 * For creation of built element references see {@link ElementRefBuilder}.
 */
public abstract class ElementRefImpl<T> implements ElementRef<T>, ValueDefaults<T> {
	/**
	 * One shared single-segment reference named "$key"; key() hands it out through an unchecked
	 * cast to any value type.
	 */
	private static final CqnElementRef KEY_REF = elementRef("$key");

	protected final String alias, type;

	public static <T> Value<T> key() {
		return (Value<T>) KEY_REF;
	}

	public static <T> ElementRef<T> parse(String path) {
		// Splits on literal dots: "a.b.c" gives three segments and a MultiSeg, "a" gives a
		// SingleSeg, and "a..b" produces an empty middle segment id.
		return elementRef(path.split("\\."));
	}

	public static <T> ElementRef<T> elementRef(String... ids) {
		List<CqnReference.Segment> segments = new ArrayList<>(ids.length);
		for (String id: ids) {
			segments.add(RefSegmentImpl.refSegment(id));
		}
		return elementRef(segments, null, null);
	}

	public static final <T> ElementRef<T> elementRef(CqnReference.Segment segment, String alias, String cdsType) {
		return new SingleSeg<>(segment, alias, cdsType);
	}

	public static <T, S extends CqnReference.Segment> ElementRef<T> elementRef(List<S> segments) {
		return elementRef(segments, null, null);
	}

	public static final <T, S extends CqnReference.Segment> ElementRef<T> elementRef(List<S> segments, String alias, String cdsType) {
		// Exactly one segment selects SingleSeg; every other size goes to MultiSeg.
		if (segments.size() == 1) {
			return new SingleSeg<>(segments.get(0), alias, cdsType);
		}
		// The raw cast lets a list of any Segment subtype be stored as a list of Segment without
		// copying.
		return new MultiSeg<>((List) segments, alias, cdsType);
	}

	private ElementRefImpl(String alias, String type) {
		this.alias = alias;
		this.type = type;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(type);
	}

	@Override
	public abstract <U> Value<U> type(String cdsType);

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", segments());
		if (alias != null)
			cqn.put("as", alias);
		if (type != null)
			cqn.object("cast").put("type", type);
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public abstract ElementRef<T> as(String alias);

	private static final class SingleSeg<T> extends ElementRefImpl<T> {
		private final CqnReference.Segment segment;
		private final String displayName;

		private SingleSeg(CqnReference.Segment segment, String alias, String cdsType) {
			super(alias, cdsType);
			this.segment = segment;
			// Without an alias, the single segment's id is the display name; for example, segment
			// "price" with alias "p" displays as "p".
			this.displayName = alias == null
				? segment.id()
				: alias;
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public CqnReference.Segment rootSegment() {
			return segment;
		}

		@Override
		public CqnReference.Segment targetSegment() {
			return segment;
		}

		@Override
		public List<CqnReference.Segment> segments() {
			// A new immutable singleton list is built on each call.
			return Collections.singletonList(segment);
		}

		@Override
		public Stream<CqnReference.Segment> stream() {
			return Stream.of(segment);
		}

		@Override
		public String displayName() {
			return displayName;
		}

		@Override
		public String path() {
			return segment.id();
		}

		/**
		 * Keeps the segment and the current type, changing only the alias; displayName is
		 * recomputed by the constructor.
		 */
		@Override
		public ElementRef<T> as(String alias) {
			return new SingleSeg<>(this.segment, alias, this.type);
		}

		@Override
		public ElementRef<T> type(String cdsType) {
			return new SingleSeg<>(this.segment, this.alias, cdsType);
		}
	}

	private static final class MultiSeg<T> extends ElementRefImpl<T> {
		private final List<CqnReference.Segment> segments;
		private final String path, displayName;

		private MultiSeg(List<CqnReference.Segment> segments, String alias, String cdsType) {
			super(alias, cdsType);
			// An unmodifiable view guards against edits through segments(); path and displayName
			// are fixed here at construction.
			this.segments = Collections.unmodifiableList(segments);
			// Segment ids "order", "customer", "name" give the path "order.customer.name".
			this.path = segments.stream()
				.map(CqnReference.Segment::id).collect(Collectors.joining("."));
			this.displayName = alias == null
				? this.lastSegment()
				: alias;
		}

		@Override
		public List<CqnReference.Segment> segments() {
			return segments;
		}

		@Override
		public String path() {
			return path;
		}

		@Override
		public String displayName() {
			return displayName;
		}

		/**
		 * The view from this instance is reused as is; wrapping it again only adds another
		 * read-only layer.
		 */
		@Override
		public ElementRef<T> as(String alias) {
			return new MultiSeg<>(this.segments, alias, this.type);
		}

		@Override
		public ElementRef<?> type(String cdsType) {
			return new MultiSeg<>(this.segments, this.alias, cdsType);
		}
	}
}
