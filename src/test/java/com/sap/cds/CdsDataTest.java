/*
 * Tests that CdsData stores values under dotted paths, creating the nested maps on write and
 * giving null or a default where a path is missing. Interfaces reached through Struct.access read
 * and write the same underlying map, with no copy of their own, so a change made through a second
 * CdsData wrapper of that map shows in the Book view. Nested maps and lists come back as typed
 * views whose writes land in the original objects.
 */
package com.sap.cds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.CdsPath;

/** Data as maps with dotted paths, and typed access to them through interfaces. */
class CdsDataTest {

	/**
	 * Named gives Author its setter, so the map behind getAuthor can be written with setName.
	 */
	interface Named {
		String getName();

		void setName(String name);
	}

	interface Author extends CdsData, Named {
	}

	interface Chapter extends Map<String, Object> {
		String getTitle();

		void setTitle(String title);
	}

	interface Book extends CdsData {
		String getTitle();

		Book setTitle(String title);

		@CdsName("ID")
		Integer getId();

		@CdsName("ID")
		void setId(Integer id);

		@CdsName("price.net")
		Integer getNetPrice();

		@CdsName("price.net")
		void setNetPrice(Integer price);

		@CdsPath("author.name")
		String getAuthorName();

		@CdsPath("author.name")
		void setAuthorName(String name);

		Author getAuthor();

		List<Chapter> getChapters();
	}

	@Test
	void pathsMetadataAndTypedAccess() {
		CdsData data = CdsData.create();
		// Nothing was stored at this path before, so putPath returns null; it creates the
		// publisher and address maps on its way to city.
		assertNull(data.putPath("publisher.address.city", "Bonn"));
		assertEquals(Map.of("address", Map.of("city", "Bonn")), data.get("publisher"));
		assertNull(data.getPath("author.name"));
		assertFalse(data.containsKey("author"));
		assertEquals("none", data.getPathOrDefault("author.name", "none"));
		// The path is already set, so putPathIfAbsent writes nothing and returns the value it
		// found, "Bonn", instead of storing "Rome".
		assertEquals("Bonn", data.putPathIfAbsent("publisher.address.city", "Rome"));
		assertTrue(data.containsPath("publisher.address.city"));
		assertEquals("Bonn", data.removePath("publisher.address.city"));
		// Only city was removed, yet the map is empty, so the address and publisher maps left
		// empty are dropped as well.
		assertTrue(data.isEmpty());
		assertTrue(data.forRemoval().isForRemoval());

		Map<String, Object> map = new HashMap<>();
		Book book = Struct.access(map).as(Book.class).setTitle("Emma");
		book.setId(7);
		book.setAuthorName("Jane");
		// ID is stored under "ID" by @CdsName, and setAuthorName creates the author map holding
		// the single key name.
		assertEquals(Map.of("title", "Emma", "ID", 7, "author", Map.of("name", "Jane")), map);
		assertEquals("Jane", book.getAuthor().get("name"));

		CdsData wrapped = CdsData.create(map);
		wrapped.put("title", "Persuasion");
		assertEquals("Persuasion", book.getTitle());
		assertEquals(7, book.getId());
		assertEquals("{\"ID\":7}", CdsData.create(new HashMap<>(Map.of("ID", 7))).toJson());

		CdsList<CdsData> list = CdsList.create(new ArrayList<>(List.of(CdsData.create(Map.of("ID", 7)))));
		assertEquals("[{\"ID\":7}]", list.toJson());
		assertFalse(list.isDelta());
	}

	@Test
	void nestedAndListAccess() {
		Map<String, Object> chapter = new HashMap<>(Map.of("title", "One"));
		List<Map<String, Object>> chapters = new ArrayList<>(List.of(chapter));
		// Book extends CdsData and so is a Map itself, which lets put store a raw list under
		// chapters.
		Book book = Struct.access(CdsData.create()).as(Book.class);
		book.put("chapters", chapters);

		// Plain HashMaps in the list come back as Chapter views.
		assertEquals("One", book.getChapters().get(0).getTitle());
		Chapter two = Struct.access(CdsData.create()).as(Chapter.class);
		two.setTitle("Two");
		// A Chapter added through getChapters lands in the original chapters list, and a title set
		// through the view is written into the original chapter map.
		book.getChapters().add(two);
		book.getChapters().get(0).setTitle("First");
		assertEquals("First", chapter.get("title"));
		assertEquals("Two", chapters.get(1).get("title"));

		// getAuthor is null while the key is absent; once an empty map is put there, it returns a
		// view whose setName writes into that map.
		assertNull(book.getAuthor());
		book.put("author", new HashMap<>());
		book.getAuthor().setName("Jane");
		assertEquals("Jane", book.getPath("author.name"));
	}

	@Test
	void dottedNameIsOneKey() {
		Book book = Struct.access(CdsData.create()).as(Book.class);
		book.setNetPrice(12);

		// The dotted @CdsName is one key, "price.net", and not a price map holding net.
		assertEquals(12, book.get("price.net"));
		assertEquals(12, book.getNetPrice());
	}
}
