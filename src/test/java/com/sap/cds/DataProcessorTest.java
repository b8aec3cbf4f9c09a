/*
 * Tests CdsDataProcessor on an order that holds an array of strings and a composition of items,
 * driven by the element types of a small CSN model. The converter reaches string values at the top
 * level, inside the array and inside each composed item, and REMOVE drops an element or an array
 * entry. The generator fills a key only where the data lacks it. Validators are registered once
 * for each Mode, so each mode's recorded elements show which values that mode hands over.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataProcessor.Mode;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** Converters, generators and validators run over nested data by the model. */
class DataProcessorTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "shop.Orders": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "note": {"type": "cds.String"},
			    "status": {"type": "cds.String"},
			    "tags": {"items": {"type": "cds.String"}},
			    "items": {"type": "cds.Composition", "target": "shop.Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "parent"]}, "=", {"ref": ["$self"]}]}}},
			  "shop.Items": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "note": {"type": "cds.String"},
			    "parent": {"type": "cds.Association", "target": "shop.Orders", "keys": [{"ref": ["ID"]}]}}}}}
			""");
	private static final CdsEntity ORDERS = MODEL.getEntity("shop.Orders");

	/**
	 * Pairs alternate keys and values into a mutable HashMap, which also accepts the null values
	 * used below; an odd number of arguments throws ArrayIndexOutOfBoundsException at
	 * keysAndValues[i + 1].
	 */
	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	void convertGenerateAndRemoveAtEveryDepth() {
		Map<String, Object> item = map("note", "inner");
		// The array and the composition are mutable ArrayLists, so the processor can take entries
		// out of them.
		Map<String, Object> order = map("ID", 1, "note", "outer", "status", "gone", "tags",
				new ArrayList<>(List.of("red", "gone")), "items", new ArrayList<>(List.of(item)));

		// "gone" turns into REMOVE, which drops both status and the "gone" tag; the order keeps
		// its ID 1 while the item, which had no ID, gets 42.
		CdsDataProcessor.create()
				.addConverter((path, element, type) -> type.isSimpleType(CdsBaseType.STRING),
						(path, element, value) -> "gone".equals(value) ? CdsDataProcessor.REMOVE
								: ((String) value).toUpperCase())
				.addGenerator((path, element, type) -> element.isKey(), (path, element, isNull) -> 42)
				.process(order, ORDERS);

		assertEquals(map("ID", 1, "note", "OUTER", "tags", List.of("RED"), "items", List.of(map("ID", 42, "note", "INNER"))),
				order);
	}

	@Test
	void validatorSeesValuesPerMode() {
		// One map for each mode collects element names and the values its validator was given.
		Map<Mode, Map<String, Object>> seen = new LinkedHashMap<>();
		CdsDataProcessor processor = CdsDataProcessor.create();
		for (Mode mode : Mode.values()) {
			Map<String, Object> values = new HashMap<>();
			seen.put(mode, values);
			// The filter leaves out the items composition and the tags array, so each validator
			// can see only ID, note and status.
			processor.addValidator((path, element, type) -> !element.getType().isAssociation() && !element.getType().isArrayed(),
					(path, element, value) -> values.put(element.getName(), value), mode);
		}

		processor.process(map("ID", 1, "note", null), ORDERS);

		// DECLARED sees every declared element and passes ABSENT for status, which is missing;
		// CONTAINED sees only the keys present, null included; NOT_NULL sees only ID; NULL sees
		// the null note and the absent status.
		assertEquals(map("ID", 1, "note", null, "status", CdsDataProcessor.ABSENT), seen.get(Mode.DECLARED));
		assertEquals(map("ID", 1, "note", null), seen.get(Mode.CONTAINED));
		assertEquals(map("ID", 1), seen.get(Mode.NOT_NULL));
		assertEquals(map("note", null, "status", CdsDataProcessor.ABSENT), seen.get(Mode.NULL));
	}
}
