/*
 * Checks that CQL.copy builds a new statement, predicate, ref or expand whose JSON matches the
 * source, and that a Modifier changes only the nodes its overridden callbacks replace. The helpers
 * are shared by the tests: json makes the expected text readable, assertCopiedAsIs does the
 * identity and JSON check, and where wraps a predicate in a select on shop.Books. The subquery
 * tests go further than JSON. They read back the outer link through the builder implementation
 * types, and they change source subqueries after copying to show that copies do not share them.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.CQL.get;
import static com.sap.cds.ql.CQL.val;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.ScalarSubqueryImpl;
import com.sap.cds.impl.builder.model.Subquery;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnScalarSubquery;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsBaseType;

/** A user or a data store copies statements and changes parts of them through a Modifier. */
class StatementCopyTest {

	/**
	 * Lets expected JSON be written inside Java strings with single quotes. Every single quote
	 * becomes a double quote, so expected text built this way cannot contain a literal apostrophe.
	 */
	private static String json(String text) {
		return text.replace('\'', '"');
	}

	/**
	 * A copy must be a distinct object and must serialize to exactly the same JSON. Any clause
	 * lost or altered during copying therefore shows up as a string mismatch.
	 */
	private static void assertCopiedAsIs(CqnStatement statement) {
		CqnStatement copy = CQL.copy(statement);
		assertNotSame(statement, copy);
		assertEquals(statement.toJson(), copy.toJson());
	}

	private static Select<?> where(CqnPredicate predicate) {
		return Select.from("shop.Books").where(predicate);
	}

	@Test
	void copyChangesOnlyWhatTheModifierOverrides() {
		// The select has columns, a two-part where, an orderBy and a limit, so the modifier result
		// further down can show each clause being rewritten.
		Select<?> select = Select.from("shop.Books").columns(b -> b.get("title"), b -> b.get("stock"))
				.where(b -> b.get("ID").eq(1).and(b.get("title").ne("x"))).orderBy(b -> b.get("title").asc())
				.limit(10, 20);
		// Each statement kind is first copied with no modifier to check that plain copying keeps
		// its JSON.
		List.of(select, Insert.into("shop.Books", b -> b).entry(Map.of("ID", 1)),
				Upsert.into("shop.Books", b -> b).entry(Map.of("ID", 1)),
				Update.entity("shop.Books", b -> b).data(Map.of("title", "x")).where(b -> b.get("ID").eq(1)),
				Delete.from("shop.Books", b -> b).where(b -> b.get("ID").eq(1)))
				.forEach(StatementCopyTest::assertCopiedAsIs);

		// Only ref and literal are overridden; every other node is left to the Modifier defaults.
		// A ref whose path is "title" becomes "name", and an Integer literal 1 becomes 2.
		Modifier modifier = new Modifier() {
			@Override
			public CqnValue ref(CqnElementRef ref) {
				return ref.path().equals("title") ? get("name") : ref;
			}

			@Override
			public CqnValue literal(CqnLiteral<?> literal) {
				// The test is Integer equality, so only the ID = 1 literal matches. The limit
				// values 10 and 20 and the string 'x' are returned unchanged.
				return Integer.valueOf(1).equals(literal.value()) ? val(2) : literal;
			}
		};
		// Traced: title becomes name in the columns, the where and the orderBy. ID = 1 becomes ID
		// = 2, while stock, <> 'x', rows 10 and offset 20 stay as they were.
		assertEquals(json("{'SELECT':{'from':{'ref':['shop.Books']},'columns':[{'ref':['name']},{'ref':['stock']}],"
				+ "'where':[{'ref':['ID']},'=',{'val':2},'AND',{'ref':['name']},'<>',{'val':'x'}],"
				+ "'orderBy':[{'ref':['name']}],'limit':{'rows':{'val':10},'offset':{'val':20}}}}"),
				CQL.copy(select, modifier).toJson());
	}

	@Test
	void predicatesRefsAndExpandsAreCopied() {
		Predicate predicate = get("ID").eq(1).and(get("stock").gt(2));
		assertEquals(predicate.toJson(), CQL.copy(predicate).toJson());

		ElementRef<?> ref = get("author.name");
		// Copying an ElementRef yields a RefBuilder that can be edited: here the root segment gets
		// a filter and the ref gets an alias. The original ref's JSON stays the same, as checked
		// right after.
		RefBuilder<ElementRef<?>> refCopy = CQL.copy(ref);
		refCopy.rootSegment().filter(get("ID").eq(1));
		assertEquals(json("{'ref':[{'id':'author','where':[{'ref':['ID']},'=',{'val':1}]},'name'],'as':'n'}"),
				refCopy.as("n").build().toJson());
		assertEquals(json("{'ref':['author','name']}"), ref.toJson());

		Expand<?> expand = CQL.to("books").as("b").expand(List.of(get("title"))).orderBy(List.of(get("title").asc()))
				.limit(3, 1);
		assertEquals(expand.toJson(), CQL.copy(expand).toJson());
	}

	@Test
	void valuesAndExpressionsAreCopied() {
		// Unary minus, both in an xpr column and in a where read from JSON, must survive copying.
		assertCopiedAsIs(Select.cqn(json("{'SELECT':{'from':{'ref':['shop.Books']},'columns':[{'xpr':['-',{'ref':['stock']}],"
				+ "'as':'debt'}],'where':[{'ref':['price']},'=','-',{'ref':['cost']}]}}")));
		// Case with a null else, a window function, concat, arithmetic, a function call and a
		// parameter each go through the copy. The cast on null chooses which orElse overload
		// receives it.
		assertCopiedAsIs(Select.from("shop.Books")
				.columns(CQL.when(get("stock").eq(0)).then(val("none")).orElse((CqnValue) null).as("kind"),
						CQL.func("row_number").over(List.of(get("author"))).orderBy(List.of(get("title").asc())).as("rn"),
						CQL.concat(get("title"), val("!")).as("loud"), get("price").times(get("qty")).as("total"))
				.where(b -> CQL.func("round", b.get("price")).eq(CQL.param("price"))));
	}

	@Test
	void predicatesAreCopied() {
		// Not, in, between, containment, pattern match, null test and search are combined in one
		// where, so a single copy covers each predicate form.
		assertCopiedAsIs(where(CQL.not(get("ID").in(1, 2).or(get("stock").between(1, 5)))
				.and(CQL.containment(CqnContainmentTest.Position.START, get("title"), val("A"), true))
				.and(CQL.<String>get("title").matchesPattern("^A")).and(get("title").isNull()).and(CQL.search("tale"))));
		// an xpr predicate and a path exists read from JSON
		assertCopiedAsIs(Select.cqn(json("{'SELECT':{'from':{'ref':['shop.Books']},'where':[{'ref':['title']},'like',"
				+ "{'val':'A%'},'and','exists',{'ref':['author',{'id':'books','where':[{'ref':['ID']},'=',{'val':1}]}]}]}}")));
	}

	@Test
	void subqueriesKeepTheirOuterLink() {
		// The implementation type is needed to call setOuter. The outer value is a plain string
		// that is only compared after copying.
		ExistsSubquery exists = (ExistsSubquery) CQL.exists(Select.from("shop.Authors"));
		exists.setOuter("outer query");
		// The modifier throws away the original exists and returns a new one on shop.Writers. The
		// assertion below shows that the copy still carries the original outer link onto the
		// replacement.
		Modifier freshExists = new Modifier() {
			@Override
			public CqnPredicate existsSubquery(CqnExistsSubquery e) {
				return CQL.exists(Select.from("shop.Writers"));
			}
		};
		CqnExistsSubquery copy = (CqnExistsSubquery) CQL.copy(where(exists), freshExists).where().get();
		assertEquals(json("['EXISTS',{'SELECT':{'from':{'ref':['shop.Writers']},'columns':['1']}}]"), copy.toJson());
		assertEquals("outer query", ((Subquery) copy.subquery()).getOuter());

		// Casting to SelectBuilder allows type(STRING), which turns the select into a scalar
		// subquery. The cast to Subquery then allows setOuter.
		Subquery scalar = (Subquery) ((SelectBuilder<?>) Select.from("shop.Authors").columns("name")).type(CdsBaseType.STRING);
		scalar.setOuter("outer query");
		Select<?> select = where(CQL.comparison(get("author"), CqnComparisonPredicate.Operator.EQ, scalar)
				.and(get("ID").in(Select.from("shop.Stock").columns("book_ID"))));
		assertCopiedAsIs(select);
		// The modifier rebuilds the scalar subquery from its query alone, which drops the outer
		// value. Its presence afterwards shows that copying restores it.
		Modifier freshScalar = new Modifier() {
			@Override
			public CqnValue scalarSubquery(CqnScalarSubquery s) {
				return ScalarSubqueryImpl.scalarSubquery(s.query(), CdsBaseType.STRING);
			}
		};
		// The where is an AND of the comparison and the in-subquery, so predicate 0 is the
		// comparison.
		CqnComparisonPredicate comparison = (CqnComparisonPredicate) ((CqnConnectivePredicate) CQL
				.copy(select, freshScalar).where().get()).predicates().get(0);
		assertEquals("outer query", ((Subquery) comparison.right()).getOuter());
	}

	@Test
	void copiesHoldTheirOwnSubquerySelects() {
		// These three selects are used as an in-list subquery, an exists subquery and a typed
		// scalar subquery.
		Select<?> novels = Select.from("lib.Novels").columns("ID").where(n -> n.get("pages").gt(100));
		Select<?> authors = Select.from("lib.Authors").columns("ID");
		Select<?> names = Select.from("lib.Authors").columns("name");
		Select<?> select = where(get("ID").in(novels).and(CQL.exists(authors))
				.and(get("author").eq(((SelectBuilder<?>) names).type(CdsBaseType.STRING))));
		String before = select.toJson();
		Modifier none = new Modifier() {
		};
		// One copy is made without a modifier and one with a Modifier that overrides nothing, so
		// both copy paths are checked.
		List<CqnStatement> copies = List.of(CQL.copy(select), CQL.copy(select, none));

		// Changing the source subqueries after copying alters the source statement's JSON, which
		// shows the statement holds these builders. Each copy must still print the JSON from
		// before the change.
		novels.where(n -> n.get("ID").eq(99));
		authors.where(a -> a.get("ID").eq(99));
		names.where(a -> a.get("ID").eq(99));
		assertNotEquals(before, select.toJson());
		copies.forEach(copy -> assertEquals(before, copy.toJson()));
	}

	@Test
	void selectListItemsAreCopied() {
		// A star, an expand with an alias and an inline exercise each kind of select list item.
		Select<?> select = Select.from("shop.Authors").columns(CQL.star(), CQL.to("books").as("b")
				.expand(List.of(get("title"))), CQL.to("address").inline(List.of(get("city"))));
		assertCopiedAsIs(select);
		// selectAll replaces the star with the refs name and ID. The expand and the inline items
		// are copied unchanged, as the expected JSON shows.
		Modifier allNames = new Modifier() {
			@Override
			@SuppressWarnings("unchecked")
			public <I extends CqnSelectListItem> List<I> selectAll() {
				// The casts are unchecked because the method is generic in the item type I.
				return List.of((I) get("name"), (I) get("ID"));
			}
		};
		assertEquals(json("{'SELECT':{'from':{'ref':['shop.Authors']},'columns':[{'ref':['name']},{'ref':['ID']},"
				+ "{'ref':['books'],'as':'b','expand':[{'ref':['title']}]},{'ref':['address'],'inline':[{'ref':['city']}]}]}}"),
				CQL.copy(select, allNames).toJson());
	}
}
