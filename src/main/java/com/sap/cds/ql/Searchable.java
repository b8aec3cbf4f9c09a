package com.sap.cds.ql;

/**
 * Turns a search term into a search predicate.
 */
@FunctionalInterface
public interface Searchable {

	Predicate has(String term);
}
