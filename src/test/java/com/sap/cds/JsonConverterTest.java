/*
 * Tests CdsJsonConverter built from a CSN model: fromJsonObject turns JSON values into the Java
 * types of the entity's elements, and toJson writes them back. The builder sets how decimals are
 * written and what happens to properties the entity does not declare. The round trip is compared
 * as Jackson trees, so key order does not matter.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.CdsJsonConverter.DecimalSerialization;
import com.sap.cds.CdsJsonConverter.UnknownPropertyHandling;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** JSON to and from data by the model's types, through the converter's builder. */
class JsonConverterTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "shop.Orders": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "day": {"type": "cds.Date"},
			    "at": {"type": "cds.Timestamp"},
			    "total": {"type": "cds.Decimal", "precision": 10, "scale": 2},
			    "sig": {"type": "cds.Binary"},
			    "address": {"elements": {"city": {"type": "cds.String"}}},
			    "items": {"type": "cds.Composition", "target": "shop.Items", "cardinality": {"max": "*"},
			      "on": [{"ref": ["items", "parent"]}, "=", {"ref": ["$self"]}]}}},
			  "shop.Items": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "parent": {"type": "cds.Association", "target": "shop.Orders", "keys": [{"ref": ["ID"]}]}}}}}
			""");
	private static final CdsEntity ORDERS = MODEL.getEntity("shop.Orders");

	@Test
	void roundTripByModelTypes() throws Exception {
		// Each value goes through a different element type: a Date, a Timestamp, a Decimal, a
		// Binary written in base64, an inline structure and a composition of items.
		String json = "{\"ID\":1,\"day\":\"2024-02-29\",\"at\":\"2024-02-29T10:15:30Z\",\"total\":12.5,"
				+ "\"sig\":\"AQI=\",\"address\":{\"city\":\"Berlin\"},\"items\":[{\"ID\":7}]}";
		CdsJsonConverter converter = CdsJsonConverter.builder(MODEL).build();

		CdsData data = converter.fromJsonObject(json, ORDERS);

		assertEquals(LocalDate.of(2024, 2, 29), data.get("day"));
		assertEquals(Instant.parse("2024-02-29T10:15:30Z"), data.get("at"));
		assertEquals(new BigDecimal("12.5"), data.get("total"));
		// The Binary element comes back as a byte array, so it is compared with assertArrayEquals,
		// since byte arrays lack value equality.
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) data.get("sig"));
		assertEquals(Map.of("city", "Berlin"), data.get("address"));
		assertEquals(List.of(Map.of("ID", 7)), data.get("items"));
		assertEquals(new ObjectMapper().readTree(json), new ObjectMapper().readTree(converter.toJson(data)));
		// By default a BigDecimal is written as a JSON number that keeps its scale, so 12.50 stays
		// 12.50; toJson also takes a list of plain maps.
		assertEquals("[{\"total\":12.50}]", converter.toJson(List.of(Map.of("total", new BigDecimal("12.50")))));
		// DecimalSerialization.STRING writes the same decimal as a quoted string.
		assertEquals("{\"total\":\"12.50\"}", CdsJsonConverter.builder(MODEL)
				.decimalSerialization(DecimalSerialization.STRING).build().toJson(Map.of("total", new BigDecimal("12.50"))));
	}

	@Test
	void unknownPropertyRejectedIgnoredOrIncluded() {
		String json = "{\"ID\":1,\"extra\":\"x\"}";

		// By default a property the entity lacks throws CdsJsonConverterException; IGNORE drops
		// it, and INCLUDE keeps it as the string it was in the JSON.
		assertThrows(CdsJsonConverterException.class,
				() -> CdsJsonConverter.builder(MODEL).build().fromJsonObject(json, ORDERS));
		assertFalse(CdsJsonConverter.builder(MODEL).unknownPropertyHandling(UnknownPropertyHandling.IGNORE).build()
				.fromJsonObject(json, ORDERS).containsKey("extra"));
		assertEquals("x", CdsJsonConverter.builder(MODEL).unknownPropertyHandling(UnknownPropertyHandling.INCLUDE)
				.build().fromJsonObject(json, ORDERS).get("extra"));
	}
}
