/*
 * Checks how the search of a select becomes a where predicate over the entity's searchable
 * elements. It takes two routes: a resolver subclass that calls the protected helpers of
 * AbstractSearchResolver, and the static CdsSearchUtils methods applied step by step. One
 * in-memory model supplies entities whose annotations decide which elements are searched. The
 * first test requires both routes to give the same JSON and covers an entity with nothing to
 * search. The second checks the selection rules on their own.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.AbstractSearchResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** A data store resolves the search of a select into predicates on the searchable elements. */
class CdsSearchUtilsTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"meta": {"tenantDiscriminator": "tenant"}, "definitions": {
			  "shop.Books": {"kind": "entity", "@cds.search.descr": false, "@cds.search.author": true, "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "title": {"type": "cds.String"},
			    "descr": {"type": "cds.String"},
			    "author": {"type": "cds.Association", "target": "shop.Authors", "keys": [{"ref": ["ID"]}]}}},
			  "shop.Authors": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "name": {"type": "cds.String"}}},
			  "shop.Counters": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true}}},
			  "shop.Notes": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "tenant": {"type": "cds.String"},
			    "text": {"type": "cds.String"},
			    "stamp": {"type": "cds.String", "@Core.Computed": true},
			    "memo": {"type": "cds.String", "virtual": true},
			    "authorID": {"type": "cds.Integer", "@Common.Text": {"=": "author.name"}},
			    "author": {"type": "cds.Association", "target": "shop.Authors", "keys": [{"ref": ["ID"]}]}}},
			  "shop.Reviews": {"kind": "entity", "@cds.search.title": true, "@cds.search.log": true, "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "title": {"type": "cds.String"},
			    "rating": {"type": "cds.String", "@Search.defaultSearchElement": true},
			    "other": {"type": "cds.String"},
			    "log": {"type": "cds.Association", "target": "shop.Logs", "keys": [{"ref": ["ID"]}]}}},
			  "shop.Logs": {"kind": "entity", "@cds.persistence.skip": true, "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "line": {"type": "cds.String"}}}}}
			""");

	/** A data store's resolver, as one extends the protected helpers. */
	static class Resolver extends AbstractSearchResolver {
		/**
		 * Needs a select that carries a search, since search().get() has no fallback. The refs are
		 * collected first because the like expression is built over exactly that collection. The
		 * select is changed in place, which is why callers read it afterwards.
		 */
		void resolve(CqnSelect select, CdsEntity target) {
			Collection<ElementRef<?>> refs = getSearchableElements(select, target);
			resolveUsingLocalizedViewWithLike(select, select.search().get(), target, refs, false);
		}
	}

	/**
	 * Builds the JSON expected for one searched element: the ref must not be null, and
	 * contains(ref, term, true) must hold. Placeholder %1$s is used twice, so the same ref appears
	 * in the null check and as the first argument of contains. For example, term("\"title\"",
	 * "red") yields the title ref, "is not", "null", "AND", then contains on title with "red".
	 */
	private static String term(String ref, String term) {
		return "%1$s,\"is not\",\"null\",\"AND\",{\"func\":\"contains\",\"args\":[%1$s,{\"val\":\"%2$s\"},{\"val\":true}]}"
				.formatted("{\"ref\":[" + ref + "]}", term);
	}

	@Test
	void searchForTwoTermsBecomesWhere() {
		CdsEntity books = MODEL.getEntity("shop.Books");
		// The existing ID filter must survive; the resolved where is that condition ANDed with one
		// group per search term.
		CqnSelect select = Select.from(books).where(b -> b.get("ID").gt(1))
				.search(s -> s.has("red").and(s.has("sea")));
		new Resolver().resolve(select, books);

		// Each term becomes a parenthesised OR over author.name and title, in that order. Element
		// descr is absent because its annotation is false.
		String anyRed = "\"(\"," + term("\"author\",\"name\"", "red") + ",\"OR\"," + term("\"title\"", "red") + ",\")\"";
		String anySea = "\"(\"," + term("\"author\",\"name\"", "sea") + ",\"OR\"," + term("\"title\"", "sea") + ",\")\"";
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Books\"]},\"where\":[{\"ref\":[\"ID\"]},\">\",{\"val\":1},\"AND\","
				+ anyRed + ",\"AND\"," + anySea + "]}}", select.toJson());

		// the same search parsed from CQN, resolved by the utilities
		CqnSelect viaUtils = Select.cqn("""
				{"SELECT": {"from": {"ref": ["shop.Books"]}, "where": [{"ref": ["ID"]}, ">", {"val": 1}],
				  "search": [{"val": "red"}, "and", {"val": "sea"}]}}""");
		// The same resolution split into steps: collect the refs, build the like expression from
		// the parsed search, then merge it into where. The result must match the resolver's JSON
		// exactly.
		Collection<CqnElementRef> refs = CdsSearchUtils.getSearchableElements(viaUtils, books);
		CdsSearchUtils.moveSearchToWhere(viaUtils, CdsSearchUtils.searchToLikeExpression(refs, viaUtils.search().get()));
		assertEquals(select.toJson(), viaUtils.toJson());

		CdsEntity counters = MODEL.getEntity("shop.Counters");
		// Counters has no searchable element, so the search reduces to CQL.FALSE and matches no
		// row instead of every row.
		CqnSelect none = Select.from(counters).search("red");
		new Resolver().resolve(none, counters);
		assertEquals(CQL.FALSE, none.where().get());
		// The utility gives the same FALSE when the refs come straight from the entity, without a
		// select.
		assertEquals(CQL.FALSE, CdsSearchUtils.searchToLikeExpression(
				CdsSearchUtils.searchableElementRefs(counters), Select.from(counters).search("red").search().get()));
	}

	@Test
	void annotationRulesChooseSearchableElements() {
		// defaults: strings, not computed, virtual or the tenant; Common.Text paths added
		assertEquals("[{\"ref\":[\"author\",\"name\"]}, {\"ref\":[\"text\"]}]",
				CdsSearchUtils.searchableElementRefs(MODEL.getEntity("shop.Notes")).toString());
		// annotated elements replace the defaults; a skipped association target is not searched
		assertEquals("[{\"ref\":[\"rating\"]}, {\"ref\":[\"title\"]}]",
				CdsSearchUtils.searchableElementRefs(MODEL.getEntity("shop.Reviews")).toString());
		// elements named by the select win, less the tenant
		CqnSelect select = Select.from("shop.Notes").search("red", List.of("tenant", "memo"));
		// Only memo remains. The select names tenant and memo, and the tenant discriminator is
		// dropped even when named. Memo is kept although virtual elements are left out of the
		// defaults.
		assertEquals("[{\"ref\":[\"memo\"]}]",
				CdsSearchUtils.getSearchableElements(select, MODEL.getEntity("shop.Notes")).toString());
	}
}
