/*
 * Runs CqnAnalyzer against a small inline model. In it, Orders has key ID and a to-many
 * composition to Items, Items has key pos and an association back, and OrderView projects Orders
 * with price renamed to cost. Keys and target values come from equality predicates in the ref
 * segment filters and the where. The tests show which predicate forms add values, which leave an
 * AND's other values intact, and that an OR yields none.
 */
package com.sap.cds.ql.cqn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.builder.model.ScalarSubqueryImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsModel;

/** What a statement targets: entities, keys and the values its filters fix. */
class CqnAnalyzerTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "Orders": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "price": {"type": "cds.Integer"},
			    "items": {"type": "cds.Composition", "target": "Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "parent"]}, "=", {"ref": ["$self"]}]}}},
			  "Items": {"kind": "entity", "elements": {
			    "pos": {"type": "cds.Integer", "key": true},
			    "qty": {"type": "cds.Integer"},
			    "parent": {"type": "cds.Association", "target": "Orders", "keys": [{"ref": ["ID"]}]}}},
			  "OrderView": {"kind": "entity", "projection": {"from": {"ref": ["Orders"]},
			    "columns": [{"ref": ["ID"]}, {"ref": ["price"], "as": "cost"}]},
			    "elements": {"ID": {"type": "cds.Integer", "key": true}, "cost": {"type": "cds.Integer"}}}}}
			""");
	/**
	 * A single analyzer on the shared model serves every test in an instance.
	 */
	private final CqnAnalyzer analyzer = CqnAnalyzer.create(MODEL);

	/**
	 * Wraps the predicate in a select on Orders and returns only the target values the analyzer
	 * finds.
	 */
	private Map<String, Object> values(CqnPredicate where) {
		return analyzer.analyze(Select.from("Orders").where(where)).targetValues();
	}

	@Test
	void rootAndTargetWithTheirKeys() {
		// The path is Orders[ID = 1].items. The segment filter supplies the root keys, and the
		// where on the Items target supplies the target keys.
		CqnStructuredTypeRef ordersItems = CQL.to(List.of(CQL.refSegment("Orders", CQL.get("ID").eq(1)),
				CQL.refSegment("items"))).asRef();
		AnalysisResult result = analyzer.analyze(Select.from(ordersItems).where(i -> i.get("pos").eq(2)));

		assertEquals("Orders", result.rootEntity().getQualifiedName());
		assertEquals(Map.of("ID", 1), result.rootKeys());
		assertEquals("Items", result.targetEntity().getQualifiedName());
		assertEquals(Map.of("pos", 2), result.targetKeys());
	}

	@Test
	void andKeepsEveryValueOrFixesNone() {
		assertEquals(Map.of("ID", 1, "price", 4), values(CQL.get("ID").eq(1).and(CQL.get("price").eq(4))));
		// Under an OR neither ID value must hold, so no value is fixed and the map is empty.
		assertEquals(Map.of(), values(CQL.get("ID").eq(1).or(CQL.get("ID").eq(2))));
	}

	@Test
	void predicatesThatFixNothingKeepTheOtherValuesOfAnAnd() {
		// The scalar subquery is built directly with an INTEGER type so it can be compared with
		// price.
		CqnScalarSubquery maxQty = ScalarSubqueryImpl.scalarSubquery(Select.from("Items").columns("qty"),
				CdsBaseType.INTEGER);
		// A comparison against a subquery, an exists and a between each fix no value. The AND
		// still keeps ID = 1.
		assertEquals(Map.of("ID", 1), values(CQL.get("ID").eq(1).and(CQL.get("price").gt(maxQty))));
		assertEquals(Map.of("ID", 1), values(CQL.get("ID").eq(1).and(CQL.exists(Select.from("Items")))));
		assertEquals(Map.of("ID", 1), values(CQL.get("ID").eq(1).and(CQL.get("price").between(1, 3))));
	}

	@Test
	void countQueryAndRefItemsTracedThroughAProjection() {
		assertTrue(analyzer.isCountQuery(Select.from("Orders").columns(CQL.count().as("count"))));
		assertFalse(analyzer.isCountQuery(Select.from("Orders").columns("ID", "price")));

		// The analyzer follows the view column cost back through the projection to price in
		// Orders.
		ResolvedRefItem cost = analyzer.resolveRefItems(Select.from("OrderView").columns("cost")).iterator().next();
		assertEquals("cost", cost.element().getName());
		assertEquals("price", cost.origin().get().element().getName());
		assertEquals("Orders", cost.origin().get().element().getDeclaringType().getQualifiedName());
	}

	@Test
	void contextRefInAListFixesNoValue() {
		// $user.id is not an element of Orders, so its in-list adds nothing and only ID = 1
		// remains.
		assertEquals(Map.of("ID", 1), values(CQL.get("ID").eq(1).and(CQL.get("$user.id").in("a"))));
	}
}
