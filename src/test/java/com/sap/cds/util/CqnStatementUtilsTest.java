/*
 * Runs the rewrites a data store applies to a select against the shared RewriteModel and compares
 * the JSON result. These are star expansion, to-one expand inlining, structured comparisons, the
 * $key placeholder, tenant filters, list comparisons, simplification, calculated elements, nested
 * structures, path aggregates and literal sealing. Some entry points return a new statement, and
 * modifiers are applied through CQL.copy. Methods simplify and resolveNestedStructs change the
 * select they receive, so those tests read the original afterwards.
 */
package com.sap.cds.util;

import static com.sap.cds.util.RewriteModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsEntity;

/** The select-list and predicate rewrites of a data store, each through its public entry point. */
class CqnStatementUtilsTest {

	private static final CdsEntity ORDERS = MODEL.getEntity("shop.Orders");

	/**
	 * Parameter entity is raw JSON: a quoted name, or an object with id and where. Parameter rest
	 * must start with a comma unless it is empty.
	 */
	private static String from(String entity, String rest) {
		return "{\"SELECT\":{\"from\":{\"ref\":[" + entity + "]}" + rest + "}}";
	}

	@Test
	void resolveStarSelectsElementsButAssociations() {
		// Associations customer and items are left out, but the foreign key customer_ID stays. The
		// calculated net and the structured address appear as plain refs, in declaration order.
		assertEquals(from("\"shop.Orders\"", ",\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"total\"]},{\"ref\":[\"tax\"]},"
				+ "{\"ref\":[\"net\"]},{\"ref\":[\"address\"]},{\"ref\":[\"customer_ID\"]}]"),
				CqnStatementUtils.resolveStar(Select.from("shop.Orders"), ORDERS).toJson());
	}

	@Test
	void toOneExpandBecomesInline() {
		Select<?> select = Select.from("shop.Orders").columns(o -> o.get("ID"), o -> CQL.to("customer").expand());

		// Customer is to-one, so its expand becomes an inline. The inlined columns get aliases
		// prefixed with the association name, customer.ID and customer.name.
		assertEquals(from("\"shop.Orders\"", ",\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"customer\"],\"inline\":["
				+ "{\"ref\":[\"ID\"],\"as\":\"customer.ID\"},{\"ref\":[\"name\"],\"as\":\"customer.name\"}]}]"),
				CqnStatementUtils.resolveExpands(MODEL, select, ORDERS, ElementSelector.NO_ASSOCIATIONS).toJson());
	}

	@Test
	void structuredComparisonsCompareEachLeaf() {
		Select<?> select = Select.from("shop.Orders").where(CQL.get("address").eq(CQL.val(Map.of("street", "Main", "city", "X")))
				.and(CQL.get("customer").eq(CQL.val(Map.of("ID", 4)))));

		// A map compared with a structure becomes one equality per leaf, joined by AND. Against a
		// managed association, the key map becomes a comparison on the foreign key customer_ID.
		assertEquals(from("\"shop.Orders\"", ",\"where\":[{\"ref\":[\"address\",\"street\"]},\"=\",{\"val\":\"Main\"},\"AND\","
				+ "{\"ref\":[\"address\",\"city\"]},\"=\",{\"val\":\"X\"},\"AND\",{\"ref\":[\"customer_ID\"]},\"=\",{\"val\":4}]"),
				CqnStatementUtils.resolveStructureComparison(MODEL, ORDERS, select).toJson());
		// Only equality is expanded; comparing a structure with gt raises CqnSyntaxException.
		assertThrows(CqnSyntaxException.class, () -> CqnStatementUtils.resolveStructureComparison(MODEL, ORDERS,
				Select.from("shop.Orders").where(CQL.get("address").gt(CQL.val(Map.of("city", "X"))))));
	}

	@Test
	void keyPlaceholderBecomesTheKey() {
		CqnSelect select = Select.from("shop.Orders").where(CQL.get("$key").eq(3));

		// Orders has the single key ID, so $key = 3 becomes ID = 3.
		CqnSelect resolved = CqnStatementUtils.resolveKeyPlaceholder(ORDERS, select);
		assertEquals(from("\"shop.Orders\"", ",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":3}]"), resolved.toJson());
	}

	@Test
	void tenantFilterOnTenantSpecificEntitiesOnly() {
		// Notes has the model's tenant discriminator element, so its from gets the infix filter
		// tenant = $tenant. Orders has no tenant element and is returned unchanged.
		assertEquals(from("{\"id\":\"shop.Notes\",\"where\":[{\"ref\":[\"tenant\"]},\"=\",{\"ref\":[\"$tenant\"]}]}", ""),
				CqnStatementUtils.addTenantFilter(Select.from("shop.Notes"), MODEL).toJson());
		assertEquals(from("\"shop.Orders\"", ""), CqnStatementUtils.addTenantFilter(Select.from("shop.Orders"), MODEL).toJson());
	}

	@Test
	void unfoldListComparisons() {
		var ab = CQL.list(List.of(CQL.get("a"), CQL.get("b")));
		var xy = CQL.list(List.of(CQL.val(1), CQL.val(2)));

		// The comparison (a, b) >= (1, 2) unfolds lexicographically to a > 1 OR a = 1 AND b >= 2.
		// Equality becomes a conjunction of element comparisons, and IN on one ref becomes a
		// disjunction of equalities.
		assertEquals("[{\"ref\":[\"a\"]},\">\",{\"val\":1},\"OR\",{\"ref\":[\"a\"]},\"=\",{\"val\":1},\"AND\",{\"ref\":[\"b\"]},\">=\",{\"val\":2}]",
				CqnStatementUtils.unfold(CQL.comparison(ab, Operator.GE, xy)).toJson());
		assertEquals("[{\"ref\":[\"a\"]},\"=\",{\"val\":1},\"AND\",{\"ref\":[\"b\"]},\"=\",{\"val\":2}]",
				CqnStatementUtils.unfold(CQL.comparison(ab, Operator.EQ, xy)).toJson());
		assertEquals("[{\"ref\":[\"a\"]},\"=\",{\"val\":1},\"OR\",{\"ref\":[\"a\"]},\"=\",{\"val\":2}]",
				CqnStatementUtils.unfold(CQL.in(CQL.get("a"), List.of(CQL.val(1), CQL.val(2)))).toJson());
	}

	@Test
	void simplifyDropsConditionsOnKeysAndConstantOrder() {
		Select<?> select = Select.from("shop.Orders").where(CQL.get("ID").isNull().or(CQL.get("total").isNotNull()))
				.orderBy(List.of(CQL.val(1).asc(), CQL.get("total").desc()));

		// ID is a key, so ID is null is dropped from the OR, leaving total is not null. The
		// constant sort item val 1 is removed as well. The kept ref gains a cast to its declared
		// cds.Decimal type.
		CqnStatementUtils.simplify(ORDERS, select);
		assertEquals(from("\"shop.Orders\"", ",\"where\":[{\"ref\":[\"total\"],\"cast\":{\"type\":\"cds.Decimal\"}},\"is not\",\"null\"],"
				+ "\"orderBy\":[{\"ref\":[\"total\"],\"sort\":\"desc\"}]"), select.toJson());
	}

	@Test
	void calculatedElementsBecomeTheirExpressions() {
		Select<?> select = Select.from("shop.Orders").columns(o -> o.get("net"));
		// The calculated net is replaced by its value expression in parentheses and keeps its name
		// through the alias.
		assertEquals(from("\"shop.Orders\"", ",\"columns\":[{\"xpr\":[\"(\",{\"ref\":[\"total\"]},\"-\",{\"ref\":[\"tax\"]},\")\"],\"as\":\"net\"}]"),
				CQL.copy(select, new CqnCalculatedElementsSubstitutor(ORDERS)).toJson());

		// a path whose second segment has a filter
		Select<?> items = Select.from("shop.Items").columns(i -> i.get("customerName"));
		// The path is copied with the filter on its customer segment intact, and the alias keeps
		// the element name.
		assertEquals(from("\"shop.Items\"", ",\"columns\":[{\"ref\":[\"order\",{\"id\":\"customer\",\"where\":[{\"ref\":[\"ID\"]},\">\","
				+ "{\"val\":0}]},\"name\"],\"as\":\"customerName\"}]"),
				CQL.copy(items, new CqnCalculatedElementsSubstitutor(MODEL.getEntity("shop.Items"))).toJson());
	}

	@Test
	void nestedStructuresBecomeFlatColumns() {
		Select<?> select = Select.from("shop.Orders").columns(o -> o.get("ID"), o -> o.get("address"));

		NestedStructsResolver.resolveNestedStructs(select, ORDERS, false);
		// Element address expands into one column per leaf, with dotted aliases such as
		// address.street.
		assertEquals(from("\"shop.Orders\"", ",\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"address\",\"street\"],\"as\":\"address.street\"},"
				+ "{\"ref\":[\"address\",\"city\"],\"as\":\"address.city\"}]"), select.toJson());
	}

	@Test
	void aggregateOverPathBecomesSubquery() {
		Select<?> select = Select.from("shop.Orders").columns(o -> o.get("ID"), o -> CQL.sum(CQL.get("items.amount")).as("sum"));

		// A sum over the to-many path items.amount becomes a correlated subquery from $outer.items
		// that aggregates amount under the original alias.
		assertEquals(from("\"shop.Orders\"", ",\"columns\":[{\"ref\":[\"ID\"]},{\"SELECT\":{\"from\":{\"ref\":[\"$outer\",\"items\"]},"
				+ "\"columns\":[{\"func\":\"sum\",\"args\":[{\"ref\":[\"amount\"]}]}]},\"as\":\"sum\"}]"),
				CQL.copy(select, new AggregateToSubqueryModifier()).toJson());
	}

	@Test
	void constantSealingMakesLiteralsConstant() {
		CqnSelect select = Select.from("shop.Orders").where(CQL.get("ID").eq(3));
		// The literal from eq is not constant; only the copy made with the sealing modifier
		// reports it as constant.
		assertFalse(((CqnComparisonPredicate) select.where().get()).right().asLiteral().isConstant());

		CqnSelect sealed = CQL.copy(select, new ConstantLiteralSealingModifier());
		assertTrue(((CqnComparisonPredicate) sealed.where().get()).right().asLiteral().isConstant());
	}
}
