/*
 * Tests Result as ResultBuilder builds it: iteration, first and single access, typed views through
 * interfaces, counts per batch, the inline count and JSON output. Each row carries a ref to its
 * entity filtered by key, and a forRemoval mark set on its data. LazyRowImpl runs its select on
 * the store only when first read, through a store made by a dynamic proxy.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.LazyRowImpl;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.CqnStatementUtils;

/** A data store builds results with ResultBuilder; a user reads their rows. */
class ResultTest {

	private static final CdsEntity BOOKS = CdsModel.read("""
			{"definitions": {"shop.Books": {"kind": "entity", "elements": {
			  "ID": {"type": "cds.Integer", "key": true},
			  "title": {"type": "cds.String"}}}}}
			""").getEntity("shop.Books");

	interface Book {
		@CdsName("ID")
		Integer getID();

		String getTitle();
	}

	/**
	 * Each call returns a new mutable map, so a row built from it can be changed without touching
	 * any other.
	 */
	private static Map<String, Object> book(int id, String title) {
		Map<String, Object> book = new HashMap<>();
		book.put("ID", id);
		book.put("title", title);
		return book;
	}

	/**
	 * With no arguments it builds an empty result, which single refuses.
	 */
	private static Result result(Map<String, Object>... rows) {
		return ResultBuilder.selectedRows(List.of(rows)).entity(BOOKS).result();
	}

	@Test
	void buildResultAndReadRows() {
		Result result = ResultBuilder.create().entity(BOOKS).rows(List.of(book(1, "Emma"), book(2, "Ulysses")))
				.rowCount(new long[] { 2, 3 }).inlineCount(7).result();

		List<String> titles = new ArrayList<>();
		result.forEach(r -> titles.add((String) r.get("title")));
		assertEquals(List.of("Emma", "Ulysses"), titles);
		assertEquals("Emma", result.first().get().getPath("title"));
		assertEquals(2, result.stream().count());
		assertEquals(2, result.list().get(1).get("ID"));
		assertEquals(List.of("Emma", "Ulysses"), result.streamOf(Book.class).map(Book::getTitle).toList());
		assertEquals(2, result.listOf(Book.class).get(1).getID());
		assertEquals(5, result.rowCount());
		assertEquals(3, result.rowCount(1));
		assertEquals(2, result.batchCount());
		assertEquals(7, result.inlineCount());
		assertEquals(BOOKS, result.rowType());
		assertEquals("[{\"ID\":1,\"title\":\"Emma\"},{\"ID\":2,\"title\":\"Ulysses\"}]", result.toJson());

		Row second = result.list().get(1);
		// The ref names the entity and filters it by the row's key, ID = 2.
		assertEquals("{\"ref\":[{\"id\":\"shop.Books\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":2}]}]}",
				second.ref().asRef().toJson());
		assertEquals("Ulysses", second.as(Book.class).getTitle());
	}

	@Test
	void singleThrowsOnNoneOrMany() {
		assertEquals("Emma", result(book(1, "Emma")).single(Book.class).getTitle());
		assertThrows(EmptyResultException.class, () -> result().single());
		assertThrows(NonUniqueResultException.class, () -> result(book(1, "Emma"), book(2, "Ulysses")).single());
	}

	@Test
	void rowKeepsForRemovalOfItsData() {
		// The row keeps the forRemoval mark of the CdsData it was made from.
		Row row = result(CdsData.create(book(1, "Emma")).forRemoval()).single();

		assertTrue(row.isForRemoval());
	}

	@Test
	void updatedRowsAddToAnEmptyResult() {
		// addUpdatedRows on an empty select result sets its row count to 1 and makes the given row
		// readable.
		Result result = CqnStatementUtils.emptyResult(Select.from(BOOKS)).addUpdatedRows(1, book(1, "Emma")).result();

		assertEquals(1, result.rowCount());
		assertEquals("Emma", result.single().get("title"));
	}

	@Test
	void lazyRowLoadsOnFirstAccessAndIsEmptyWhenNothingIsFound() {
		List<Map<String, Object>> stored = new ArrayList<>();
		// The proxy answers every method of CdsDataStore with a result of the rows stored at that
		// moment, so a lazy row sees rows added before its first read.
		CdsDataStore store = (CdsDataStore) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CdsDataStore.class }, (proxy, method, args) -> result(stored.toArray(Map[]::new)));
		LazyRowImpl none = LazyRowImpl.lazyRow(store, Select.from(BOOKS));
		LazyRowImpl emma = LazyRowImpl.lazyRow(store, Select.from(BOOKS));
		LazyRowImpl printed = LazyRowImpl.lazyRow(store, Select.from(BOOKS));

		// none is first read while the store is empty, so it loads no row, stays empty and gives
		// null for title.
		assertTrue(none.isEmpty());
		assertNull(none.get("title"));
		stored.add(book(1, "Emma"));
		// emma was made before the row was added but does not load until get, so it finds "Emma".
		assertFalse(emma.isLoaded());
		assertEquals("Emma", emma.get("title"));
		assertTrue(emma.isLoaded());
		// printing loads the row as well
		assertEquals(emma.toJson(), printed.toString());
	}
}
