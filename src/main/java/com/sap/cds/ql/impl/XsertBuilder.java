/*
 * Shared base for the INSERT and UPSERT statement builders, whose only difference is the kind
 * string that becomes the top-level JSON key. Both subclasses store a target entity and a list of
 * data entries. Static insert and upsert factories wrap a ref or entity into the matching
 * subclass. copy rebuilds the ref through a Modifier, carries over hints, and either deep-copies
 * the entries or reuses the original maps. Entries can be replaced as a whole via entries or
 * appended one by one via entry, and toJson always writes them as an array.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StatementBuilder;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class XsertBuilder<T> extends StatementBuilder<T> {

	/**
	 * Either "INSERT" or "UPSERT", set by the subclass constructor and used as the outer key in
	 * toJson.
	 */
	private final String kind;
	private final StructuredType<?> entity;
	private final List<Map<String,Object>> entries;

	private XsertBuilder(String kind, StructuredType<?> entity, List<Map<String,Object>> entries) {
		this.kind = kind;
		this.entity = entity;
		// The list is kept as given, so later entry calls add to a caller-supplied list; an empty
		// list stays empty rather than being seeded with a map.
		this.entries = entries;
	}

	public static Insert insert(CqnStructuredTypeRef ref) {
		return insert(ref, new ArrayList<>());
	}

	public static Insert insert(CqnStructuredTypeRef ref, List<Map<String,Object>> entries) {
		return new InsertBuilder(StructuredTypeImpl.structuredType(ref), entries);
	}

	public static Insert insert(StructuredType<?> entity) {
		return new InsertBuilder(entity, new ArrayList<>());
	}

	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return upsert(ref, new ArrayList<>());
	}

	public static Upsert upsert(CqnStructuredTypeRef ref, List<Map<String,Object>> entries) {
		return new UpsertBuilder(StructuredTypeImpl.structuredType(ref), entries);
	}

	public static Upsert upsert(StructuredType<?> entity) {
		return new UpsertBuilder(entity, new ArrayList<>());
	}

	public static Insert copy(CqnInsert insert) {
		return copy(insert, ExpressionVisitor.COPY, true);
	}

	public static Insert copy(CqnInsert insert, Modifier modifier, boolean deepDataCopy) {
		CqnStructuredTypeRef ref = ExpressionVisitor.copy(insert.ref(), modifier);
		// A deep copy starts empty and is filled via entries(...), which stores each map through
		// DataUtils.copyMap; a shallow copy shares the original maps in a new list.
		List<Map<String,Object>> entries = deepDataCopy ? new ArrayList<>(insert.entries().size()) : new ArrayList<>(insert.entries());
		Insert copy = insert(ref, entries).hints(insert.hints());
		if(deepDataCopy)
			copy.entries(insert.entries());
		return copy;
	}

	public static Upsert copy(CqnUpsert upsert) {
		return copy(upsert, ExpressionVisitor.COPY, true);
	}

	public static Upsert copy(CqnUpsert upsert, Modifier modifier, boolean deepDataCopy) {
		CqnStructuredTypeRef ref = ExpressionVisitor.copy(upsert.ref(), modifier);
		List<Map<String,Object>> entries = deepDataCopy ? new ArrayList<>(upsert.entries().size()) : new ArrayList<>(upsert.entries());
		Upsert copy = upsert(ref, entries).hints(upsert.hints());
		if(deepDataCopy)
			copy.entries(upsert.entries());
		return copy;
	}

	@SuppressWarnings("unchecked")
	public XsertBuilder setEntries(Iterable<? extends Map<String,?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	@SuppressWarnings("unchecked")
	protected XsertBuilder addEntry(String key, Object value) {
		// Wraps the key and value into a one-entry map and appends it as its own entry, so
		// entry("ID", 1) followed by entry("name", "x") yields two entries, not one merged entry.
		addEntry(Collections.singletonMap(key, value));
		return this;
	}

	@SuppressWarnings("unchecked")
	protected XsertBuilder addEntry(Map<String,?> entry) {
		entries.add(DataUtils.copyMap(entry));
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	public List<Map<String,Object>> entries() {
		return entries;
	}

	public Stream<String> elements() {
		return elements(null);
	}

	public Stream<String> elements(CdsStructuredType target) {
		// Sorted, duplicate-free union of the keys of all entries; elements() passes null as the
		// target.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			DataUtils.deepMapKeys(map, target).forEach(all::add);
		}
		return all.stream();
	}

	@Override
	public String toJson() {
		// The target goes under "into", and the entries always form an array, even when there is
		// just one map.
		Jsonizer cqn = Jsonizer.object("into", entity);
		ArrayNode data = cqn.array("entries");
		entries.forEach(data::addPOJO);
		return Jsonizer.object(kind,cqn).toJson();
	}

	private static class InsertBuilder extends XsertBuilder<Insert> implements Insert {

		public InsertBuilder(StructuredType<?> type, List<Map<String,Object>> entries) {
			super("INSERT", type, entries);
		}

		@Override
		public Insert entries(Iterable<? extends Map<String,?>> entries) {
			setEntries(entries);
			return this;
		}

		/**
		 * Appends to the existing entries instead of replacing them, unlike entries(...).
		 */
		public Insert entry(Map<String,?> entry) {
			addEntry(entry);
			return this;
		}

		public Insert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

	}

	public static class UpsertBuilder extends XsertBuilder<Upsert> implements Upsert {

		public UpsertBuilder(StructuredType<?> type, List<Map<String,Object>> entries) {
			super("UPSERT", type, entries);
		}

		public static Upsert upsert(StructuredType<?> entity) {
			return new UpsertBuilder(entity, new ArrayList<>());
		}

		/**
		 * Uses the given list directly as the entry store, without copying it or its maps.
		 */
		public static Upsert upsert(StructuredType<?> entity, List<Map<String,Object>> entries) {
			return new UpsertBuilder(entity, entries);
		}

		@Override
		public Upsert entries(Iterable<? extends Map<String,?>> entries) {
			setEntries(entries);
			return this;
		}

		public Upsert entry(Map<String,?> entry) {
			addEntry(entry);
			return this;
		}

		public Upsert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}
	}

}
