package com.sap.cds.impl.builder.model;

import com.google.common.base.Strings;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference.Segment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Implementation of {@link StructuredTypeRef}. The segments are fixed; the alias is set in place.
 */
public class StructuredTypeRefImpl implements StructuredTypeRef {

	private final List<Segment> segments;
	private String alias;

	private StructuredTypeRefImpl(List<? extends Segment> segments, String alias) {
		this.segments = Collections.unmodifiableList(new ArrayList<>(segments));
		as(alias);
	}

	/**
	 * One segment per id; a dotted id such as a qualified entity name stays one segment.
	 */
	public static StructuredTypeRef typeRef(String... ids) {
		List<Segment> segments = new ArrayList<>(ids.length);
		for (String id : ids) {
			segments.add(RefSegmentImpl.refSegment(id));
		}
		return typeRef(segments);
	}

	public static StructuredTypeRef typeRef(List<? extends Segment> segments) {
		return typeRef(segments, null);
	}

	public static StructuredTypeRef typeRef(List<? extends Segment> segments, String alias) {
		return new StructuredTypeRefImpl(segments, alias);
	}

	/**
	 * The ref of the structured type of the source, such as an entity or a path.
	 */
	public static StructuredTypeRef typeRef(Source<?> source) {
		return source.getType().asRef();
	}

	@Override
	public List<Segment> segments() {
		return segments;
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	/**
	 * An empty alias is stored as none.
	 */
	@Override
	public StructuredTypeRef as(String alias) {
		this.alias = Strings.emptyToNull(alias);
		return this;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", segments);
		alias().ifPresent(a -> cqn.put("as", a));
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
