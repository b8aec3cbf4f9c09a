/*
 * Walks nested entity data depth-first, applying each action to every record, then following
 * association keys into their target entity.
 */
package com.sap.cds.impl;

import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.StreamSupport;

public class DataTraverser {

	/**
	 * A simple interface to visit all data including nested associations.
	 *
	 */
	public interface Action extends BiConsumer<CdsEntity, Map<String, Object>> {
	}

	private Action[] actions;

	public DataTraverser(Action... actions) {
		this.actions = actions;
	}

	public void traverse(CdsEntity entity, Iterable<? extends Map<String, Object>> entries) {
		StreamSupport.stream(entries.spliterator(), true);
		entries.forEach(e -> traverse(entity, e));
	}

	@SuppressWarnings("unchecked")
	private void traverse(CdsEntity entity, Map<String, Object> data) {
		// Actions see a parent record before any of its nested records, in constructor order.
		Arrays.stream(actions).forEach(a -> a.accept(entity, data));
		data.forEach((key, value) -> {
			// Keys that the entity does not resolve as associations are not followed.
			entity.findAssociation(key).ifPresent(e -> {
				CdsAssociationType assoc = (CdsAssociationType) e.getType();
				CdsEntity target = assoc.getTarget();
				// A map is one nested record and a list holds many; null or other values are
				// skipped.
				if (value instanceof Map) {
					traverse(target, (Map<String, Object>) value);
				} else if (value instanceof List) {
					traverse(target, (List<Map<String, Object>>) value);
				}
			});
		});
	}

}
