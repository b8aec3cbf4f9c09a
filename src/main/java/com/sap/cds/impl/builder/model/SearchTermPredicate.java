package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * A search for a term, built (search) or parsed from a search expression. Its only token is the
 * term as a string literal.
 */
public class SearchTermPredicate extends AbstractPredicate implements CqnSearchTermPredicate {

	private final String searchTerm;

	public SearchTermPredicate(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	@Override
	public String searchTerm() {
		return searchTerm;
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(LiteralImpl.val(searchTerm));
	}
}
