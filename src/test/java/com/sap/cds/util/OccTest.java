/*
 * Tests optimistic concurrency on versioned entities. EtagPredicateNormalizer adds a version check
 * to the where of an update or delete. OccUtils.prepareVersionParams fills the old and next
 * version into parameter rows, and incrementOrSetEtagValues writes the next version back into
 * result rows. The model has one entity per version type (integer, UUID and timestamp), and a
 * fixed clock is supplied so timestamp versions can be compared. The prepare helper normalizes
 * first and then prepares parameters, so the where already refers to $old_version when the rows
 * are filled.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

/** A data store guards updates with an etag and sets the next version. */
class OccTest {

	private static final CdsModel MODEL = CdsModel.read("""
			{"definitions": {
			  "shop.Orders": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "version": {"type": "cds.Integer", "@cds.java.version": true}}},
			  "shop.Carts": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "version": {"type": "cds.UUID", "@cds.java.version": true}}},
			  "shop.Bills": {"kind": "entity", "elements": {
			    "ID": {"type": "cds.Integer", "key": true},
			    "version": {"type": "cds.Timestamp", "@cds.java.version": true}}}}}
			""");

	/**
	 * Handed to prepareVersionParams as the clock supplier, so a generated timestamp version
	 * equals this exact value.
	 */
	private static final Instant NOW = Instant.parse("2026-01-02T03:04:05Z");

	/** Normalizes an update of ID 1 to the given version and prepares its parameters. */
	private static CqnUpdate prepare(CdsEntity entity, Object version, List<Map<String, Object>> params) {
		CqnUpdate update = Update.entity(entity).data(Map.of("ID", 1, "version", version))
				.where(o -> o.get("ID").eq(1));
		// The version given in data turns into the check version is $old_version, ANDed to the ID
		// filter.
		CqnUpdate normalized = new EtagPredicateNormalizer(MODEL, entity).normalize(update);
		assertEquals("[{\"ref\":[\"ID\"]},\"=\",{\"val\":1},\"AND\",{\"ref\":[\"version\"]},\"is\","
				+ "{\"ref\":[\"$old_version\"],\"param\":true}]", normalized.where().get().toJson());
		// Parameter rows start as mutable copies of the entries because prepareVersionParams
		// writes into them.
		normalized.entries().forEach(e -> params.add(new HashMap<>(e)));
		OccUtils.prepareVersionParams(normalized, entity, params, () -> NOW);
		// The version sent with the update becomes the old version that the where compares
		// against.
		assertEquals(version, params.get(0).get("$old_version"));
		return normalized;
	}

	@Nested
	class UpdateGetsNextVersion {

		@Test
		void integerVersionIsIncremented() {
			CdsEntity orders = MODEL.getEntity("shop.Orders");
			CqnUpdate update = prepare(orders, 3, new ArrayList<>());
			// An integer version is advanced in the statement itself: the with clause sets version
			// to version + 1, and version leaves data.
			assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"shop.Orders\"]},\"data\":{\"ID\":1},"
					+ "\"with\":{\"version\":{\"xpr\":[{\"ref\":[\"version\"]},\"+\",{\"val\":1}]}},"
					+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1},\"AND\",{\"ref\":[\"version\"]},\"is\","
					+ "{\"ref\":[\"$old_version\"],\"param\":true}]}}", update.toJson());
			Map<String, Object> row = new HashMap<>(Map.of("ID", 1, "version", 3));
			// With one row reported and the row holding version 3, the row's version becomes 4.
			OccUtils.incrementOrSetEtagValues(orders, update, new int[] { 1 }, List.of(row), List.of(Map.of()),
					OccUtils.getVersionElement(orders).get());
			assertEquals(4, row.get("version"));

			// $etag names the version element; the next version follows the etag value
			CqnUpdate byEtag = new EtagPredicateNormalizer(MODEL, orders).normalize(Update.entity(orders)
					.data(Map.of("ID", 1)).where(CQL.eTag(CQL.list(List.of(CQL.val(7))))));
			// The $etag list is rewritten into an IN on the version element.
			assertEquals("[{\"ref\":[\"version\"]},\"IN\",{\"list\":[{\"val\":7}]}]", byEtag.where().get().toJson());
			OccUtils.incrementOrSetEtagValues(orders, byEtag, new int[] { 1 }, List.of(row), List.of(Map.of()),
					OccUtils.getVersionElement(orders).get());
			// Here the next version follows the etag value, 7 + 1 = 8, rather than the row's
			// previous 4.
			assertEquals(8, row.get("version"));
		}

		@Test
		void uuidVersionIsGenerated() {
			String old = UUID.randomUUID().toString();
			List<Map<String, Object>> params = new ArrayList<>();
			// A UUID version is generated: the new value is in both the entry and the parameter
			// row, differs from the old one and must parse as a UUID.
			CqnUpdate update = prepare(MODEL.getEntity("shop.Carts"), old, params);
			Object next = update.entries().get(0).get("version");
			assertEquals(next, params.get(0).get("version"));
			assertNotEquals(old, next);
			UUID.fromString((String) next);
		}

		@Test
		void timestampVersionIsGenerated() {
			List<Map<String, Object>> params = new ArrayList<>();
			CqnUpdate update = prepare(MODEL.getEntity("shop.Bills"), Instant.EPOCH, params);
			// A timestamp version takes the supplied clock value NOW in the entry and in the
			// parameters.
			assertEquals(NOW, update.entries().get(0).get("version"));
			assertEquals(NOW, params.get(0).get("version"));

			// the old version is taken from the entry, also when the parameter row does not hold it
			CdsEntity bills = MODEL.getEntity("shop.Bills");
			// The parameter row starts empty; version and $old_version are both filled, the old
			// one from the entry's data.
			List<Map<String, Object>> empty = List.of(new HashMap<>());
			OccUtils.prepareVersionParams(Update.entity(bills).data(Map.of("ID", 1, "version", Instant.EPOCH)), bills, empty, () -> NOW);
			assertEquals(Map.of("version", NOW, "$old_version", Instant.EPOCH), empty.get(0));
		}
	}

	@Test
	void deleteWithoutEtagIsRefused() {
		CdsEntity orders = MODEL.getEntity("shop.Orders");
		EtagPredicateNormalizer normalizer = new EtagPredicateNormalizer(MODEL, orders);
		// A delete on a versioned entity with no etag condition is rejected with
		// CqnSyntaxException.
		assertThrows(CqnSyntaxException.class, () -> normalizer.normalize(Delete.from(orders).where(o -> o.get("ID").eq(1))));

		// "*" matches any version
		CqnDelete any = normalizer.normalize(Delete.from(orders).where(CQL.eTag(CQL.list(List.of(CQL.val("*"))))));
		// The wildcard etag drops the version check, leaving CQL.TRUE as the where.
		assertEquals(CQL.TRUE, any.where().get());
	}
}
