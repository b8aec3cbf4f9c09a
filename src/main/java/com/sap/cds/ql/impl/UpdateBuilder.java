/*
 * Builds an UPDATE statement for one target entity and renders it as CQN JSON. The statement holds
 * data entries, setter expressions keyed by path, an inherited where filter and hints. Instances
 * come from the static entity or copy factories; data, entry and entries replace the entry list,
 * while set and setters fill the setter map. copy rebuilds the ref, filter and setters through a
 * Modifier and can deep-copy the data, whereas copyShallow reuses the original's maps and setter
 * objects. toJson and elements read whatever state the last mutation left.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateBuilder<T extends StructuredType<?>> extends FilterableStatementBuilder<T, Update<T>> implements Update<T> {


	private final T entity;
	/**
	 * Starts with one empty map, so data() and toJson see a single entry before any data is set;
	 * entries(...) with an empty iterable can still leave the list empty.
	 */
	private final List<Map<String,Object>> entries;
	private final Map<String,CqnValue> setters = new HashMap<>();

	private UpdateBuilder(T entity) {
		this(entity, new ArrayList<>());
	}

	private UpdateBuilder(T entity, List<Map<String,Object>> entries) {
		this.entity = entity;
		this.entries = entries;
		// A non-empty list passed in is kept as is, not copied; only an empty one is seeded with
		// an empty map.
		if(entries.isEmpty())
			this.entries.add(new HashMap<>(1));
	}

	public static <T extends StructuredType<?>> UpdateBuilder<T> entity(T entity) {
		return new UpdateBuilder<>(entity);
	}

	public static UpdateBuilder<StructuredType<?>> entity(String entityName) {
		return entity(StructuredTypeRefImpl.typeRef(entityName));
	}

	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return new UpdateBuilder<>(StructuredTypeImpl.structuredType(ref));
	}

	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref, List<Map<String,Object>> entries) {
		return new UpdateBuilder<>(StructuredTypeImpl.structuredType(ref), entries);

	}

	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update) {
		return copy(update, ExpressionVisitor.COPY, true);
	}

	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update, Modifier modifier, boolean deepDataCopy) {
		// A deep copy starts from an empty list that the constructor seeds with one empty map,
		// which entries(...) later replaces; a shallow copy shares the original maps in a new
		// list.
		List<Map<String,Object>> entries = deepDataCopy ? new ArrayList<>(update.entries().size()) : new ArrayList<>(update.entries());
		CqnStructuredTypeRef ref = ExpressionVisitor.copy(update.ref(), modifier);
		UpdateBuilder<StructuredType<?>> copy = entity(ref, entries);
		// The copied filter is passed once more through modifier.where, so the modifier can
		// replace the whole where clause.
		copy.where = modifier.where(ExpressionVisitor.copy(update.where(), modifier));
		copy.hints(update.hints());
		if(deepDataCopy)
			copy.entries(update.entries());

		// Each setter value is also run through the modifier, while its path key stays unchanged.
		copy.setters.putAll(copySetters(update, modifier));

		return copy;
	}

	private static Map<String,CqnValue> copySetters(CqnUpdate update, Modifier modifier) {
		return update.setters().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> ExpressionVisitor.copy(e.getValue(), modifier)));
	}

	@SuppressWarnings("rawtypes")
	public static UpdateBuilder copyShallow(CqnUpdate update) {
		// Works only on an UpdateBuilder instance; any other CqnUpdate makes this cast throw
		// ClassCastException.
		UpdateBuilder<StructuredType<?>> original = (UpdateBuilder<StructuredType<?>>) update;
		UpdateBuilder<StructuredType<?>> copy = new UpdateBuilder<>(original.entity);
		// explicitly use the very same objects (shallow copy)
		copy.entries.clear();
		copy.entries.addAll(original.entries);
		copy.setters.putAll(original.setters);
		copy.where = original.where;
		copy.hints.putAll(original.hints);
		return copy;
	}

	@Override
	public UpdateBuilder<T> data(Map<String,?> data) {
		// Replaces all entries with exactly one; data(key, value) and entry(...) both end here, so
		// calling entry twice keeps only the second map.
		entries.clear();
		addEntry(data);
		return this;
	}

	@Override
	public UpdateBuilder<T> data(String key, Object value) {
		return data(Collections.singletonMap(key, value));
	}

	@Override
	public UpdateBuilder<T> entry(Map<String,?> entry) {
		return data(entry);
	}
	
	/**
	 * Clears first, so an empty iterable leaves no entries, after which data() returns an empty
	 * map and toJson writes an empty entries array.
	 */
	@Override
	public UpdateBuilder<T> entries(Iterable<? extends Map<String,?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	private void addEntry(Map<String, ?> entry) {
		// Each map is stored through DataUtils.copyMap rather than directly.
		entries.add(DataUtils.copyMap(entry));
	}

	@Override
	public Update<T> setters(Map<String,CqnValue> setters) {
		this.setters.clear();
		this.setters.putAll(setters);
		return this;
	}

	public <E> Update<T> set(Function<T,ElementRef<E>> element, Function<ElementRef<E>,Value<?>> value) {
		// The element function picks a ref from the typed entity and the value function builds a
		// value from that ref; the ref's path then becomes the setter key.
		ElementRef<E> e = element.apply(getType());
		Value<?> v = value.apply(e);
		return set(e.asRef().path(), v);
	}

	@Override
	public Update<T> set(String path, CqnValue value) {
		// A second set for the same path overwrites the first.
		setters.put(path, value);
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("entity", ref());
		// Exactly one entry is written as an object under "data"; zero or several entries go into
		// an "entries" array.
		if(entries.size() == 1)
		{
			cqn.put("data",entries.get(0));
		}
		else
		{
			ArrayNode entriesArr = cqn.array("entries");
			entries.forEach(entriesArr::addPOJO);
		}
		// The "with" key appears only when at least one setter exists.
		if(setters.size() > 0)
		{
			cqn.put("with",setters);
		}
		
		if(where().isPresent())
		{
			ArrayNode where = cqn.array("where");
			where().get().tokens().forEach(where::addPOJO);
		}
		
		
		
		return Jsonizer.object("UPDATE", cqn).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Map<String,Object> data() {
		return entries.isEmpty() ? Collections.emptyMap() : entries.get(0);
	}

	@Override
	public List<Map<String,Object>> entries() {
		return entries;
	}

	@Override
	public Map<String, CqnValue> setters() {
		return setters;
	}

	public Stream<String> elements() {
		return elements(null);
	}

	@Override
	public Stream<String> elements(CdsStructuredType target) {
		// A TreeSet merges the keys of all entries, dropping duplicates and returning them sorted;
		// elements() passes null as the target.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			DataUtils.deepMapKeys(map, target).forEach(all::add);
		}
		return all.stream();
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getType() {
		return (T) entity.getType();
	}
	

}
