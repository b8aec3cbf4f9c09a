/*
 * Checks that statements turned into JSON parse back to the same JSON, and that malformed or
 * unsupported JSON is rejected with a particular exception. The round trip compares JSON text, so
 * any clause the parser drops or reorders fails the test.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.CQL.get;
import static com.sap.cds.ql.CQL.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnSyntaxException;

/** A user or a data store turns the JSON of a statement back into a statement. */
class StatementParseTest {

	private static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	void eachStatementKindParsesBackToTheSameJson() {
		// This case expression is used below as the left side of a comparison inside the where.
		Value<?> kind = CQL.when(get("stock").eq(0)).then(val("none")).orElse(val("some"));
		// Spans every statement kind and many clauses: distinct, aliases, arithmetic, expand with
		// orderBy and limit, inline, a typed window function, in with NULL, contains, exists with
		// an $outer ref, search, groupBy, having, lock, multi-entry upsert and set with an
		// expression.
		List<CqnStatement> statements = List.of(
				Select.from("shop.Books").distinct()
						.columns(b -> b.get("title").as("name"), b -> get("price").times(2).as("double"),
								b -> CQL.to("author").expand(List.of(get("name"))).orderBy(List.of(get("name").asc()))
										.limit(5, 0),
								b -> CQL.to("address").inline(List.of(get("city"))),
								b -> CQL.func("rank").over(List.of(get("author"))).orderBy(List.of(get("price").desc()))
										.type("cds.Integer").as("r"))
						.where(b -> b.get("ID").in(1, 2).and(b.get("stock").between(1, 5))
								.and(CQL.in(get("shelf"), List.of(CQL.NULL, val(3))))
								.and(CQL.comparison(kind, CqnComparisonPredicate.Operator.EQ, val("some")))
								.and(CQL.<String>get("title").contains("tale"))
								.and(get("price").plus(1).gt(10))
								.and(CQL.exists(Select.from("shop.Authors").where(a -> a.get("ID").eq(get("$outer.author_ID"))))))
						.search(s -> s.has("tale").or(s.has("myth")))
						.orderBy(b -> b.get("title").desc()).limit(10, 20),
				Select.from("shop.Books").columns(b -> b.get("author"), b -> CQL.count().as("n")).groupBy("author")
						.having(b -> CQL.count().gt(2L)).lock(CqnLock.Mode.SHARED, CqnLock.Wait.SKIP_LOCKED),
				Insert.into("shop.Books", b -> b).entry(Map.of("ID", 1)),
				Upsert.into("shop.Books", b -> b).entries(List.of(Map.of("ID", 1), Map.of("ID", 2))),
				Update.entity("shop.Books", b -> b).data(Map.of("title", "x")).where(b -> b.get("ID").eq(1)),
				Update.entity("shop.Books", b -> b).set("stock", get("stock").minus(1)).where(b -> b.get("ID").eq(1)),
				Delete.from("shop.Books", b -> b).where(b -> b.get("ID").ne(1)));
		for (CqnStatement statement : statements) {
			String json = statement.toJson();
			// The first argument of parse is given as null here. Success is judged only by
			// identical JSON.
			assertEquals(json, CqnParser.parse(null, json).toJson());
		}
	}

	@Test
	void malformedJsonFailsWithSyntaxException() {
		// Each broken fragment below is placed into this select template at %s.
		String select = "{'SELECT':{'from':{'ref':['shop.Books']},%s}}";
		// Each fragment is broken in one way: an operator with no right side, a between without an
		// upper bound, an unknown key 'foo', a bare number instead of a val object, a non-string
		// search value, a dangling or, or a limit with an offset but no rows.
		for (String part : List.of("'where':[{'ref':['ID']},'=']", "'where':[{'ref':['ID']},'between',{'val':1},'and']",
				"'where':[{'foo':1},'=',{'val':1}]", "'where':[{'ref':['ID']},'=',1]", "'search':[{'val':1}]",
				"'search':[{'val':'tale'},'or']", "'limit':{'offset':{'val':1}}")) {
			// The fragment is passed as the assertion message, so a failure names the case.
			assertThrows(CqnSyntaxException.class, () -> Select.cqn(json(select.formatted(part))), part);
		}
		// JSON that is cut off fails to parse at all.
		assertThrows(CqnSyntaxException.class, () -> Select.cqn("{\"SELECT\":"));
		// a construct that the builders do not support fails too
		assertThrows(UnsupportedOperationException.class, () -> Select.cqn(json(select.formatted(
				"'where':[{'ref':['ID']},'in',{'list':[{'func':'lower','args':[{'val':'x'}]}]}]"))));
		// An insert with an into target but no entries is rejected.
		assertThrows(CqnSyntaxException.class, () -> Insert.cqn(null, json("{'INSERT':{'into':{'ref':['shop.Books']}}}")));
	}
}
