/*
 * Checks that ProjectionProcessor rewrites statements on projections of RewriteModel into
 * statements on Orders. Projected names are renamed back in columns, where, order by, data and
 * entries. A configuration backed by a map lets one test switch how filtered projections are
 * handled. Tables and runtime views are shown to stop resolve, and resolveRuntimeViews is shown to
 * unwrap one level.
 */
package com.sap.cds.util;

import static com.sap.cds.util.RewriteModel.MODEL;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;

/** A data store runs statements on projections as statements on the entities they project. */
class ProjectionProcessorTest {

	private static ProjectionProcessor processor(Map<String, Object> properties) {
		// The anonymous configuration answers each property from the map and otherwise returns the
		// default the processor passes, so an empty map keeps default behaviour.
		return ProjectionProcessor.create(MODEL, new DataUtils(), new DataStoreConfiguration() {
			@Override
			@SuppressWarnings("unchecked")
			public <T> T getProperty(String key, T defaultValue) {
				return (T) properties.getOrDefault(key, defaultValue);
			}
		});
	}

	private static final ProjectionProcessor PROCESSOR = processor(Map.of());

	@Test
	void selectOnProjectionSelectsRenamedElements() {
		CqnSelect select = Select.from("shop.OrderHeaders").columns(o -> o.get("ID"), o -> o.get("gross"))
				.where(CQL.get("gross").gt(10)).orderBy(o -> o.get("gross").desc());

		// Element gross is total renamed. The column keeps gross as its alias, while where and
		// orderBy use total.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Orders\"]},\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"total\"],\"as\":\"gross\"}],"
				+ "\"where\":[{\"ref\":[\"total\"]},\">\",{\"val\":10}],\"orderBy\":[{\"ref\":[\"total\"],\"sort\":\"desc\"}]}}",
				PROCESSOR.resolve(select).toJson());
		// Without explicit columns, the projection's own columns are selected, with the same
		// alias.
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Orders\"]},\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"total\"],\"as\":\"gross\"}]}}",
				PROCESSOR.resolve(Select.from("shop.OrderHeaders")).toJson());
	}

	@Test
	void writesOnProjectionUseTheEntitysNames() {
		var headers = MODEL.getEntity("shop.OrderHeaders");

		// Method resolveUpdate returns a result holding the rewritten statement; data keys are
		// renamed like refs.
		assertEquals("{\"UPDATE\":{\"entity\":{\"ref\":[\"shop.Orders\"]},\"data\":{\"total\":5},\"where\":[{\"ref\":[\"total\"]},\"<\",{\"val\":1}]}}",
				PROCESSOR.resolveUpdate(Update.entity(headers).data(Map.of("gross", 5)).where(CQL.get("gross").lt(1)))
						.getResolvedStatement().toJson());
		assertEquals("{\"INSERT\":{\"into\":{\"ref\":[\"shop.Orders\"]},\"entries\":[{\"total\":5}]}}",
				PROCESSOR.resolve(Insert.into(headers).entries(List.of(Map.of("gross", 5)))).toJson());
		assertEquals("{\"DELETE\":{\"from\":{\"ref\":[\"shop.Orders\"]},\"where\":[{\"ref\":[\"total\"]},\"<\",{\"val\":1}]}}",
				PROCESSOR.resolve(Delete.from(headers).where(CQL.get("gross").lt(1))).toJson());
	}

	@Test
	void filteredProjectionStaysAViewUnlessConfigured() {
		CqnSelect select = Select.from("shop.BigOrders").columns(o -> o.get("ID")).where(CQL.get("ID").eq(1));

		// By default the filtering projection BigOrders comes back unchanged. With
		// cds.sql.filteredView.mode set to resolve, its filter total > 100 is ANDed to the where.
		assertEquals(select.toJson(), PROCESSOR.resolve(select).toJson());
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.Orders\"]},\"columns\":[{\"ref\":[\"ID\"]}],"
				+ "\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1},\"AND\",{\"ref\":[\"total\"]},\">\",{\"val\":100}]}}",
				processor(Map.of("cds.sql.filteredView.mode", "resolve")).resolve(select).toJson());
	}

	@Test
	void tablesAndRuntimeViewsStopTheResolution() {
		CqnSelect table = Select.from("shop.OrderTable");
		// OrderTable is stored as a table, so its select stays as written.
		assertEquals(table.toJson(), PROCESSOR.resolve(table).toJson());

		CqnSelect view = Select.from("shop.OrderView").where(CQL.get("amount").gt(1));
		// Projection OrderView is skipped for persistence, and resolve leaves it unchanged.
		assertEquals(view.toJson(), PROCESSOR.resolve(view).toJson());
		// a runtime view is resolved into the projection it selects from
		assertEquals("{\"SELECT\":{\"from\":{\"ref\":[\"shop.OrderHeaders\"]},\"columns\":[{\"ref\":[\"ID\"]},{\"ref\":[\"gross\"],"
				+ "\"as\":\"amount\"}],\"where\":[{\"ref\":[\"gross\"]},\">\",{\"val\":1}]}}", PROCESSOR.resolveRuntimeViews(view).toJson());
	}
}
