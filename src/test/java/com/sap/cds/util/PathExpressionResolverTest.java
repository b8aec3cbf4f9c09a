/*
 * Checks how PathExpressionResolver turns statements whose target is a path, such as Orders
 * filtered by ID 1 followed by items, into statements on the final entity. Selects, updates and
 * deletes get a where that restricts the target's keys to a subquery over the same path, or an
 * EXISTS over the on condition when runtime views are used. Inserts instead copy values from the
 * parent filter and the on condition into the foreign keys. Session variables are resolved from an
 * optional session context.
 */
package com.sap.cds.util;

import static com.sap.cds.util.RewriteModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.SessionContext;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

/** A data store resolves statements on paths such as Orders[ID=1].items. */
class PathExpressionResolverTest {

	/**
	 * The key restriction shared by select, update and delete: the item's ID must be in a subquery
	 * over the same filtered path that projects ID.
	 */
	private static final String ITEMS_OF_ORDER_1 = "{\"list\":[{\"ref\":[\"ID\"]}]},\"IN\",{\"SELECT\":{\"from\":{\"ref\":"
			+ "[{\"id\":\"shop.Orders\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]},\"items\"]},\"columns\":[{\"ref\":[\"ID\"]}]}}";

	private static CqnStructuredTypeRef ordersTo(CqnPredicate orderFilter, String association) {
		// Builds a two-segment ref, Orders with an infix filter, followed by the given
		// association.
		return CQL.to(List.of(CQL.refSegment("shop.Orders", orderFilter), CQL.refSegment(association))).asRef();
	}

	private static final CqnStructuredTypeRef ITEMS = ordersTo(CQL.get("ID").eq(1), "items");

	@Test
	void selectOnPathSelectsTargetKeysInSubquery() {
		var select = Select.from(ITEMS).columns(i -> i.get("amount")).where(i -> i.get("amount").gt(5));

		// The path restriction comes first and is ANDed with the select's own amount > 5.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Items\"]},\"columns\":[{\"ref\":[\"amount\"]}],\"where\":["
				+ ITEMS_OF_ORDER_1 + ",\"AND\",{\"ref\":[\"amount\"]},\">\",{\"val\":5}]}}",
				PathExpressionResolver.resolvePath(select, MODEL).toJson());
		// a single segment gives its infix filter as where
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Orders\"]},\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}}",
				PathExpressionResolver.resolvePath(Select.from(CQL.entity("shop.Orders").filter(CQL.get("ID").eq(1))), MODEL)
						.toJson());
	}

	@Test
	void updateAndDeleteOnPath() {
		PathExpressionResolver resolver = new PathExpressionResolver(MODEL);

		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"shop.Items\"]},\"data\":{\"amount\":3},\"where\":[" + ITEMS_OF_ORDER_1
				+ "]}}", resolver.resolveUpdate(Update.entity(ITEMS).data(Map.of("amount", 3))).toJson());
		assertEquals("{\"DELETE\":{\"from\":{\"ref\":[\"shop.Items\"]},\"where\":[" + ITEMS_OF_ORDER_1 + "]}}",
				resolver.resolveDelete(Delete.from(ITEMS)).toJson());
	}

	@Test
	void selectOnPathWithRuntimeViewsUsesExistsOnCondition() {
		// With runtime views the correlation uses the on condition instead: the outer item's
		// order_ID must equal the filtered order's ID, inside an EXISTS with a constant column.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Items\"]},\"where\":[\"EXISTS\",{\"SELECT\":{\"from\":{\"ref\":"
				+ "[{\"id\":\"shop.Orders\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]}]},\"columns\":[\"1\"],"
				+ "\"where\":[{\"ref\":[\"$outer\",\"order_ID\"]},\"=\",{\"ref\":[\"ID\"]}]}}]}}",
				PathExpressionResolver.resolvePathWithRuntimeViews(MODEL, Select.from(ITEMS), ITEMS,
						MODEL.getEntity("shop.Items")).toJson());
	}

	@Test
	void insertOnPathFillsForeignKeysFromParentFilter() {
		CqnInsert insert = Insert.into(ITEMS).entries(List.of(Map.of("ID", 7)));

		// Value order_ID takes 1 from the Orders filter ID = 1, through the backlink items.order.
		assertEquals("{\"INSERT\":{\"into\":{\"ref\":[\"shop.Items\"]},\"entries\":[{\"ID\":7,\"order_ID\":1}]}}",
				new PathExpressionResolver(MODEL).resolveXsert(insert).toJson());
	}

	@Test
	void insertOnPathResolvesSessionVariables() {
		CqnInsert mine = Insert.into(ordersTo(CQL.get("ID").eq(1), "myItems")).entries(List.of(Map.of("ID", 7)));
		SessionContext session = SessionContext.create();
		session.getUserContext().setId("alice");

		// The on condition of myItems also requires addedBy = $user.id, so the session's user id
		// is written into the entry.
		assertEquals("alice", new PathExpressionResolver(MODEL, session).resolveXsert(mine).entries().get(0).get("addedBy"));
		// without a session context
		assertTrue(new PathExpressionResolver(MODEL).resolveXsert(mine).entries().get(0).containsKey("addedBy"));
		// a session variable in the parent's filter
		CqnInsert now = Insert.into(ordersTo(CQL.get("ID").eq(CQL.get("$now")), "items")).entries(List.of(Map.of("ID", 7)));
		// Variable $now in the parent filter takes the session's time; without a session, order_ID
		// still receives an Instant.
		assertEquals(session.getNow(), new PathExpressionResolver(MODEL, session).resolveXsert(now).entries().get(0).get("order_ID"));
		assertTrue(new PathExpressionResolver(MODEL).resolveXsert(now).entries().get(0).get("order_ID") instanceof Instant);
	}

	@Test
	void insertOnPathRejectsMissingForeignKeysAndForwardAssociations() {
		CqnStructuredTypeRef unfiltered = CQL.to(List.of(CQL.refSegment("shop.Orders"), CQL.refSegment("items"))).asRef();
		// Without a filter on Orders there is no value for order_ID, so CdsDataException is
		// thrown.
		assertThrows(CdsDataException.class, () -> new PathExpressionResolver(MODEL)
				.resolveXsert(Insert.into(unfiltered).entries(List.of(Map.of("ID", 7)))));

		CqnStructuredTypeRef order = CQL.to(List.of(CQL.refSegment("shop.Items", CQL.get("ID").eq(7)), CQL.refSegment("order")))
				.asRef();
		// Segment order is a forward association from Items, and inserting through it throws
		// UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> new PathExpressionResolver(MODEL)
				.resolveXsert(Insert.into(order).entries(List.of(Map.of("ID", 1)))));
	}
}
