/*
 * Represents a navigation path as an ordered list of resolved segments, with the root first and
 * the target last. Appending builds a new path over a copied list, leaving the current one as it
 * is. Each segment builds its reference segment lazily from its element or type name. For entity
 * segments it adds a filter that matches key values. `toRef` joins these segments into a
 * structured type reference, whose JSON is also the path's string form.
 */
package com.sap.cds.ql.impl;

import com.google.common.collect.Maps;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PathImpl implements Path {

	private final LinkedList<ResolvedSegment> segments;

	public PathImpl(LinkedList<ResolvedSegment> segments) {
		this.segments = segments;
	}

	@Override
	public Iterator<ResolvedSegment> iterator() {
		return segments.iterator();
	}

	@Override
	public Iterator<ResolvedSegment> reverse() {
		// Starting the list iterator past the last element lets `previous()` walk from the target
		// back to the root.
		ListIterator<ResolvedSegment> li = segments.listIterator(segments.size());
		return new Iterator<ResolvedSegment>() {

			@Override
			public boolean hasNext() {
				return li.hasPrevious();
			}

			@Override
			public ResolvedSegment next() {
				return li.previous();
			}
		};
	}

	@Override
	public ResolvedSegment root() {
		// `LinkedList.getFirst` throws `NoSuchElementException` on an empty path, and so does
		// `getLast` below.
		return segments.getFirst();
	}

	@Override
	public ResolvedSegment target() {
		return segments.getLast();
	}

	@Override
	public Path append(CdsElement element, CdsStructuredType type) {
		return append(element, type, new HashMap<>());
	}

	public Path append(CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		// Copying the list keeps the receiver's segments unchanged, so both paths stay usable.
		LinkedList<ResolvedSegment> p = new LinkedList<>(segments);
		p.add(new ResolvedSegImpl(element, type, entry));
		return new PathImpl(p);
	}

	@Override
	public CqnReference toRef() {
		List<CqnReference.Segment> segs = segments.stream().map(ResolvedSegment::segment).collect(Collectors.toList());
		return StructuredTypeRefImpl.typeRef(segs);
	}

	@Override
	public String toString() {
		return toRef().toJson();
	}

	static class ResolvedSegImpl implements ResolvedSegment {

		private CqnReference.Segment segment;
		private final CdsElement element;
		private final CdsStructuredType type;
		private final Map<String, Object> values;

		ResolvedSegImpl(CdsElement element, CdsStructuredType type, Map<String, Object> values) {
			this.element = element;
			this.type = type;
			this.values = values;
		}

		ResolvedSegImpl(CqnReference.Segment segment, CdsElement element, CdsStructuredType type) {
			this.segment = segment;
			this.element = element;
			this.type = type;
			this.values = new HashMap<>();
		}

		@Override
		public CqnReference.Segment segment() {
			// The segment is computed once and cached; the second constructor supplies it up
			// front, so values never shape it there.
			if (segment == null) {
				Predicate filter = null;
				if (requiresFilter()) {
					Map<String, Object> keyValues = keyValues();
					// With key `ID`, values `{ID: 1, title: "x"}` give a filter on `ID` only,
					// while values lacking any key entry are all matched instead.
					if (keyValues.isEmpty()) {
						// use all available values if no key values are given
						keyValues = values();
					}
					filter = ExpressionImpl.matching(keyValues);
				}

				// A segment without an element is a root, so it is named by the type's qualified
				// name.
				String id = element != null ? element.getName() : type.getQualifiedName();
				segment = RefSegmentImpl.refSegment(id, filter);
			}
			return segment;
		}

		private boolean requiresFilter() {
			// A filter is needed for an entity reached as a root, by a non-association element, or
			// by a to-many association, but not by a single-valued association.
			return (type instanceof CdsEntity) && (element == null || !element.getType().isAssociation()
					|| !CdsModelUtils.isSingleValued(element.getType()));
		}

		@Override
		public CdsStructuredType type() {
			return type;
		}

		@Override
		public CdsElement element() {
			return element;
		}

		@Override
		public Map<String, Object> values() {
			return values;
		}

		@Override
		public Map<String, Object> keys() {
			return keyValues(true);
		}

		@Override
		public Map<String, Object> keyValues() {
			return keyValues(false);
		}

		private Map<String, Object> keyValues(boolean emptyToNull) {
			Set<String> keyNames = CdsModelUtils.keyNames(type);
			Map<String, Object> result = new HashMap<>(Maps.filterKeys(values(), keyNames::contains));
			// A `$key` value is stored under the first name the key set's iterator returns.
			if (values().containsKey("$key")) {
				String key = keyNames.iterator().next();
				result.put(key, values().get("$key"));
			}
			// Only `keys()` pads absent key names with null, so each declared key appears in its
			// result.
			if (emptyToNull) {
				keyNames.forEach(k -> result.putIfAbsent(k, null));
			}
			return result;
		}

		@Override
		public String toString() {
			return segment().toJson();
		}
	}
}
