/*
 * Tests the fluent builders for statements and expressions through their CQN JSON: a select with
 * expand, BETWEEN, ordering and paging; a grouped, searched and locked select; insert, upsert,
 * update and delete. Expressions cover CASE, arithmetic, functions, parameters, EXISTS and window
 * functions. Predicates fold TRUE, FALSE and comparisons of two literals, and NOT is pushed into
 * comparisons. A few out-of-range function arguments are refused.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.CQL.get;
import static com.sap.cds.ql.CQL.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnLock;

/** A user builds statements and expressions with the fluent API and reads their JSON. */
class StatementBuildTest {

	/** The expected JSON, written with ' for ". */
	private static String json(String text) {
		// Single quotes make the expected JSON readable; every ' becomes ".
		return text.replace('\'', '"');
	}

	@Test
	void buildStatementsAsJson() {
		// limit(10, 20) becomes rows 10 and offset 20.
		Select<?> select = Select.from("shop.Books")
				.columns(b -> b.get("title"), b -> CQL.to("author").expand(List.of(get("name"))))
				.where(b -> b.get("ID").eq(1).and(b.get("stock").between(1, 5)))
				.orderBy(b -> b.get("title").desc())
				.limit(10, 20);
		assertEquals(json("{'SELECT':{'from':{'ref':['shop.Books']},'columns':[{'ref':['title']},"
				+ "{'ref':['author'],'expand':[{'ref':['name']}]}],'where':[{'ref':['ID']},'=',{'val':1},'AND',"
				+ "{'ref':['stock']},'BETWEEN',{'val':1},'AND',{'val':5}],'orderBy':[{'ref':['title'],'sort':'desc'}],"
				+ "'limit':{'rows':{'val':10},'offset':{'val':20}}}}"), select.toJson());

		// The long 2L is written as the number 2, and lock(EXCLUSIVE, 5) becomes forUpdate with
		// wait 5.
		Select<?> grouped = Select.from("shop.Books").distinct().columns(b -> b.get("author"), b -> CQL.count().as("n"))
				.groupBy("author").having(b -> CQL.count().gt(2L)).search("tale")
				.lock(CqnLock.Mode.EXCLUSIVE, 5);
		assertEquals(json("{'SELECT':{'from':{'ref':['shop.Books']},'distinct':true,'columns':[{'ref':['author']},"
				+ "{'func':'count','as':'n'}],'groupBy':[{'ref':['author']}],'having':[{'func':'count'},'>',{'val':2}],"
				+ "'search':[{'val':'tale'}],'forUpdate':{'wait':5}}}"), grouped.toJson());

		assertEquals(json("{'INSERT':{'into':{'ref':['shop.Books']},'entries':[{'ID':1}]}}"),
				Insert.into("shop.Books", b -> b).entry(Map.of("ID", 1)).toJson());
		assertEquals(json("{'UPSERT':{'into':{'ref':['shop.Books']},'entries':[{'ID':1},{'ID':2}]}}"),
				Upsert.into("shop.Books", b -> b).entries(List.of(Map.of("ID", 1), Map.of("ID", 2))).toJson());
		// set writes an expression under with and leaves data an empty object.
		assertEquals(json("{'UPDATE':{'entity':{'ref':['shop.Books']},'data':{},'with':{'stock':{'xpr':[{'ref':['stock']},"
				+ "'-',{'val':1}]}},'where':[{'ref':['ID']},'=',{'val':1}]}}"),
				Update.entity("shop.Books", b -> b).set("stock", get("stock").minus(1)).where(b -> b.get("ID").eq(1))
						.toJson());
		assertEquals(json("{'DELETE':{'from':{'ref':['shop.Books']},'where':[{'ref':['ID']},'IN',{'list':[{'val':1},{'val':2}]}]}}"),
				Delete.from("shop.Books", b -> b).where(b -> b.get("ID").in(1, 2)).toJson());
	}

	@Test
	void expressionsAsJson() {
		// The CASE expression is wrapped in parentheses inside xpr.
		Value<?> kind = CQL.when(get("stock").eq(0)).then(val("none")).orElse(val("some"));
		assertEquals(json("{'xpr':['(','CASE','WHEN',{'ref':['stock']},'=',{'val':0},'THEN',{'val':'none'},'ELSE',"
				+ "{'val':'some'},'END',')']}"), kind.toJson());
		// The sum stays in parentheses because it is an operand of times.
		assertEquals(json("{'xpr':['(',{'ref':['price']},'+',{'val':1},')','*',{'ref':['qty']}]}"),
				get("price").plus(1).times(get("qty")).toJson());
		// toLower adds a cast to cds.String, and param gives a ref marked param.
		assertEquals(json("[{'func':'tolower','args':[{'ref':['title']}],'cast':{'type':'cds.String'}},'=',"
				+ "{'ref':['t'],'param':true}]"),
				CQL.toLower(get("title")).eq(CQL.param("t")).toJson());
		// Only the first flag is true, so only 'i' is written; the false flag adds nothing.
		assertEquals(json("{'func':'matchesPattern','args':[{'ref':['title']},{'val':'^a'},{'val':'i'}]}"),
				CQL.<String>get("title").matchesPattern(val("^a"), true, false).toJson());
		// EXISTS selects the constant '1', and "$outer.author_ID" is split into two ref segments.
		assertEquals(json("['EXISTS',{'SELECT':{'from':{'ref':['shop.Authors']},'columns':['1'],"
				+ "'where':[{'ref':['ID']},'=',{'ref':['$outer','author_ID']}]}}]"),
				CQL.exists(Select.from("shop.Authors").where(a -> a.get("ID").eq(get("$outer.author_ID")))).toJson());
		// over with an empty list and an orderBy afterwards gives over with only an orderBy.
		assertEquals(json("{'func':'row_number','over':{'orderBy':[{'ref':['title']}]},'as':'rn'}"),
				CQL.func("row_number").over(List.of()).orderBy(List.of(get("title").asc())).as("rn").toJson());
		// type sets a cast, whether it comes before over or after it.
		assertEquals(json("{'func':'row_number','over':{'orderBy':[{'ref':['title']}]},'cast':{'type':'cds.Integer'}}"),
				CQL.func("row_number").over(List.of()).type("cds.Integer").orderBy(List.of(get("title").asc())).toJson());
		assertEquals(json("{'func':'row_number','over':{},'cast':{'type':'cds.Integer'}}"),
				CQL.func("row_number").type("cds.Integer").over(List.of()).toJson());
	}

	@Test
	void predicatesSimplifyThemselves() {
		Predicate idIs1 = get("ID").eq(1);
		// TRUE drops out of AND and FALSE out of OR, while AND with FALSE gives FALSE.
		assertEquals(idIs1.toJson(), idIs1.and(CQL.TRUE).toJson());
		assertEquals(idIs1.toJson(), idIs1.or(CQL.FALSE).toJson());
		assertEquals(CQL.FALSE.toJson(), idIs1.and(CQL.FALSE).toJson());
		// A comparison of two literals folds to TRUE, and IN an empty list to FALSE.
		assertEquals(CQL.TRUE.toJson(), val(1).eq(1).toJson());
		assertEquals(CQL.FALSE.toJson(), CQL.in(get("ID"), List.of()).toJson());
		// not turns "=" into "<>", and over AND applies De Morgan: ID <> 1 OR stock <= 2.
		assertEquals(json("[{'ref':['ID']},'<>',{'val':1}]"), idIs1.not().toJson());
		assertEquals(json("[{'ref':['ID']},'<>',{'val':1},'OR',{'ref':['stock']},'<=',{'val':2}]"),
				idIs1.and(get("stock").gt(2)).not().toJson());
	}

	@Test
	void invalidArgumentsAreRefused() {
		// A negative start, a negative length and DAY_OF_WEEK each throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CQL.substring(get("title"), -1));
		assertThrows(IllegalArgumentException.class, () -> CQL.substring(get("title"), 0, -1));
		assertThrows(IllegalArgumentException.class, () -> CQL.extract(get("date"), ChronoField.DAY_OF_WEEK));
	}
}
