/*
 * Tests that a store written on AbstractCdsDataStore returns rows as the entity's data interface
 * when it runs a typed Select or Update, whatever overload the parameters choose. BookStore
 * implements only the untyped execute overloads and records the parameters each one gets in
 * handedOn, in call order. Updates change the stored rows in place, so later reads see the new
 * title.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.AbstractCdsDataStore;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.LinkedStructuredType;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;

/** Typed statements on a data store that a caller writes by extending AbstractCdsDataStore. */
class TypedDataStoreTest {

	public interface Books extends CdsData {
		String getTitle();
	}

	@CdsName("shop.Books")
	public interface Books_ extends LinkedStructuredType<Books, Books_> {
		@Override
		default Class<Books> getCdsDataClass() {
			return Books.class;
		}
	}

	/** The caller's data store: it holds its rows and records the parameters it is handed. */
	static class BookStore extends AbstractCdsDataStore {
		/**
		 * The row is a mutable HashMap so that putAll in update can change it.
		 */
		final List<Map<String, Object>> rows = new ArrayList<>(List.of(new HashMap<>(Map.of("title", "Emma"))));
		final List<Object> handedOn = new ArrayList<>();

		private Result select(Object params) {
			handedOn.add(params);
			return ResultBuilder.selectedRows(rows).result();
		}

		/**
		 * The update's data is copied into every stored row, and the result reports one batch
		 * whose count is the number of rows.
		 */
		private Result update(CqnUpdate update, Object params) {
			handedOn.add(params);
			rows.forEach(row -> row.putAll(update.data()));
			return ResultBuilder.create().addUpdatedRows(new long[] { rows.size() }, rows).result();
		}

		@Override
		public Result execute(CqnSelect select, Object... paramValues) {
			return select(List.of(paramValues));
		}

		@Override
		public Result execute(CqnSelect select, Map<String, Object> namedValues) {
			return select(namedValues);
		}

		@Override
		public Result execute(CqnSelect select, Iterable<Map<String, Object>> valueSets) {
			return select(valueSets);
		}

		/**
		 * It records maxBatchSize rather than the value sets, which is why handedOn shows 5 for
		 * this call.
		 */
		@Override
		public Result execute(CqnSelect select, Iterable<Map<String, Object>> valueSets, int maxBatchSize) {
			return select(maxBatchSize);
		}

		@Override
		public Result execute(CqnUpdate update, Object... paramValues) {
			return update(update, List.of(paramValues));
		}

		@Override
		public Result execute(CqnUpdate update, Map<String, Object> namedValues) {
			return update(update, namedValues);
		}

		@Override
		public Result execute(CqnUpdate update, Iterable<Map<String, Object>> valueSets) {
			return update(update, valueSets);
		}
	}

	@Test
	void typedSelectAndUpdateGiveRowsOfTheDataInterface() {
		BookStore store = new BookStore();
		Select<Books_> select = Select.from(Books_.class);
		Map<String, Object> named = Map.of("id", 1);
		List<Map<String, Object>> sets = List.of(named);

		// The varargs parameter 1 reaches the untyped overload as List.of(1).
		assertEquals("Emma", store.execute(select, 1).single().getTitle());
		assertEquals("Emma", store.execute(select, named).single().getTitle());
		assertEquals("Emma", store.execute(select, sets).first().get().getTitle());
		assertEquals("Emma", store.execute(select, sets, 5).list().get(0).getTitle());
		// a select from a select of the typed entity reads as the same data interface
		assertEquals("Emma", store.execute(Select.from(select)).single().getTitle());

		// b -> b leaves the update without a filter, so the data is written to the one stored row.
		Update<Books_> update = Update.entity(Books_.class, b -> b).data("title", "Persuasion");
		assertEquals("Persuasion", store.execute(update, 2).single().getTitle());
		// One row is stored, so the single batch count is 1.
		assertEquals(1, store.execute(update, named).rowCount());
		assertEquals("Persuasion", store.execute(update, sets).stream().findFirst().get().getTitle());
		// The four selects give List.of(1), named, sets and 5; the select from a select with no
		// parameters gives List.of(); the three updates follow.
		assertEquals(List.of(List.of(1), named, sets, 5, List.of(), List.of(2), named, sets), store.handedOn);
	}
}
