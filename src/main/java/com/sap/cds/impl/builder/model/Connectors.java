/*
 * Collector that ANDs a stream of predicates left to right and ignores null elements; an empty or
 * all-null stream yields null. Partial containers from a parallel stream are merged with and.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;

import java.util.stream.Collector;

public class Connectors {

	private Connectors() {
	}

	public static Collector<Predicate, ?, Predicate> and() {
		return Collector.of(PredicateContainer::new, (c, p) -> c.and(p), (c1, c2) -> c1.and(c2), c -> c.get());
	}

	private static class PredicateContainer {

		Predicate p = null;

		PredicateContainer and(Predicate other) {
			if (other != null) {
				p = p == null ? other : p.and(other);
			}
			return this;
		}

		public PredicateContainer and(PredicateContainer c2) {
			return and(c2.p);
		}

		Predicate get() {
			return p;
		}
	}
}
