/*
 * Builds a predicate with a quantifier over the targets of an association path. tokens does not
 * write the quantifier itself: it moves the predicate into a filter on the last segment of the
 * reference, prefixes EXISTS, and for ALL negates both the filter and the EXISTS.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Tests the targets of an association path: ANY is written as EXISTS path[predicate], ALL as NOT
 * EXISTS path[NOT predicate].
 */
public class MatchPredicate extends AbstractPredicate implements CqnMatchPredicate {

	private final CqnStructuredTypeRef ref;
	private final Quantifier quantifier;
	private final CqnPredicate predicate;

	private MatchPredicate(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		this.ref = ref;
		this.quantifier = quantifier;
		this.predicate = predicate;
	}

	public static Predicate match(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		return new MatchPredicate(ref, quantifier, predicate);
	}

	/**
	 * This is a shortcut for ANY; for ALL, call match.
	 */
	public static Predicate any(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return match(ref, Quantifier.ANY, predicate);
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Quantifier quantifier() {
		return quantifier;
	}

	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	@Override
	public Stream<CqnToken> tokens() {
		// ALL holds when no target fails the predicate, hence NOT EXISTS with the negated
		// predicate.
		CqnPredicate filter = quantifier == Quantifier.ALL ? Negation.not(predicate) : predicate;
		// All segments but the last are copied, since the filter goes on the last one. For a path
		// author.books with predicate P, ANY gives EXISTS author.books[P]. The reference must have
		// at least one segment, or subList fails.
		List<CqnReference.Segment> segments = new ArrayList<>(ref.segments().subList(0, ref.size() - 1));
		segments.add(RefSegmentImpl.refSegment(ref.lastSegment(), filter));
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		if (quantifier == Quantifier.ALL) {
			tokens.add(CqnPlainImpl.plain("NOT"));
		}
		return tokens.add(CqnPlainImpl.plain("EXISTS")).add(ElementRefImpl.elementRef(segments)).stream();
	}
}
