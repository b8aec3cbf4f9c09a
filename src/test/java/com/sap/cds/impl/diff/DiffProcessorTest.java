/*
 * Tests DiffProcessor on a new and an old image of an order with composed items, compared by the
 * model. Changed elements, and composition entries added or removed by key, each reach the visitor
 * once, and identical images give no calls. text writes each path so the calls can be compared as
 * strings.
 */
package com.sap.cds.impl.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** A new and an old image of an order with items, compared by the model. */
class DiffProcessorTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "Orders": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "note": {"type": "cds.String"},
			    "items": {"type": "cds.Composition", "target": "Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "parent"]}, "=", {"ref": ["$self"]}]}}},
			  "Items": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "qty": {"type": "cds.Integer"},
			    "parent": {"type": "cds.Association", "target": "Orders", "keys": [{"ref": ["ID"]}]}}}}}
			""");
	private static final CdsEntity ORDERS = MODEL.getEntity("Orders");

	@Test
	void changedAddedAndRemovedReachTheVisitorOnce() {
		List<String> heard = new ArrayList<>();
		// Each map is copied into a TreeMap so its keys print sorted, since Map.of has no fixed
		// order.
		CdsDiffProcessor differ = DiffProcessor.create().add(new CdsDiffProcessor.DiffVisitor() {
			@Override
			public void changed(Path newPath, Path oldPath, CdsElement element, Object newValue, Object oldValue) {
				heard.add("changed " + text(newPath) + " " + text(oldPath) + " " + element.getName() + " " + newValue + " " + oldValue);
			}

			@Override
			public void added(Path newPath, Path oldPath, CdsElement association, Map<String, Object> newValue) {
				heard.add("added " + text(newPath) + " " + text(oldPath) + " " + association.getName() + " " + new TreeMap<>(newValue));
			}

			@Override
			public void removed(Path newPath, Path oldPath, CdsElement association, Map<String, Object> oldValue) {
				heard.add("removed " + text(newPath) + " " + text(oldPath) + " " + association.getName() + " " + new TreeMap<>(oldValue));
			}
		});
		// Items are matched by key: ID 1 is in both and has a new qty, ID 3 is only new and ID 2
		// is only old.
		Map<String, Object> oldOrder = Map.of("ID", 1, "note", "a",
				"items", List.of(Map.of("ID", 1, "qty", 1), Map.of("ID", 2, "qty", 2)));
		Map<String, Object> newOrder = Map.of("ID", 1, "note", "b",
				"items", List.of(Map.of("ID", 1, "qty", 5), Map.of("ID", 3, "qty", 3)));

		differ.process(newOrder, oldOrder, ORDERS);
		// The calls come as the top-level change, then the item change, then the added and the
		// removed item; for the added entry the old path repeats the new one.
		assertEquals(List.of("changed Orders{ID=1} Orders{ID=1} note b a",
				"changed Orders{ID=1}/items{ID=1} Orders{ID=1}/items{ID=1} qty 5 1",
				"added Orders{ID=1}/items{ID=3} Orders{ID=1}/items{ID=3} items {ID=3, qty=3}",
				"removed Orders{ID=1}/items{ID=2} Orders{ID=1}/items{ID=2} items {ID=2, qty=2}"), heard);

		heard.clear();
		// The same image on both sides gives no calls at all.
		differ.process(oldOrder, oldOrder, ORDERS);
		assertEquals(List.of(), heard);
	}

	/**
	 * Joins each segment's id and key values with "/", for example Orders{ID=1}/items{ID=3}.
	 */
	private static String text(Path path) {
		return StreamSupport.stream(path.spliterator(), false)
				.map(s -> s.segment().id() + s.keyValues()).collect(Collectors.joining("/"));
	}
}
