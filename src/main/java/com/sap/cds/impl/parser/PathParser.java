/*
 * Splits dotted paths into reference segments, one per dot-separated id with surrounding
 * whitespace trimmed. The segments methods build CqnReference segments, and the refSegments
 * methods build RefBuilder segments the same way.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.parser.token.RefSegmentBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefBuilder;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.List;

public class PathParser {

	private PathParser() {
	}

	public static List<CqnReference.Segment> segments(String path) {
		// The dot is escaped because split takes a regex, so "a. b" yields "a" and "b". Trailing
		// empty parts are dropped, so "a." gives one segment.
		return segments(path.split("\\."));
	}

	public static List<CqnReference.Segment> segments(String... ids) {
		List<CqnReference.Segment> refSegments = new ArrayList<>(ids.length);
		for (String id : ids) {
    		refSegments.add(RefSegmentImpl.refSegment(id.trim()));
		}
		return refSegments;
    }

	public static List<RefBuilder.RefSegment> refSegments(String path) {
		return refSegments(path.split("\\."));
	}

	public static List<RefBuilder.RefSegment> refSegments(String... ids) {
		List<RefBuilder.RefSegment> refSegments = new ArrayList<>(ids.length);
		for (String id : ids) {
    		refSegments.add(RefSegmentBuilder.refSegment(id.trim()));
		}
		return refSegments;
    }
}
