/*
 * Compares new and old images of CDS structured data and reports the differences to visitors
 * registered with a filter. Both process variants walk lists of entities, match new to old by key
 * values, and report unmatched entities as added or removed. Matched entities are compared element
 * by element for changes and then visited through each association of their type, extending a path
 * for each side. Unless forDeepTraversal is called before processing, the associations of added or
 * removed entities are not visited. Entries flagged for removal in a delta payload count as
 * absent.
 */
package com.sap.cds.impl.diff;

import com.google.common.annotations.Beta;
import com.sap.cds.CdsData;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

@Beta
public class DiffProcessor implements CdsDiffProcessor {

	private final List<DiffVisitorDefinition> differs = new ArrayList<>();
	/**
	 * When true, added or removed entities still descend into their associations, so nested
	 * children are reported as well.
	 */
	private boolean deepTraversal = false;

	private DiffProcessor() {
	}

	public static DiffProcessor create() {
		return new DiffProcessor();
	}

	public DiffProcessor forDeepTraversal() {
		this.deepTraversal = true;
		return this;
	}

	@Override
	public CdsDiffProcessor add(CdsDataProcessor.Filter filter, DiffVisitor diffVisitor) {
		differs.add(new DiffVisitorDefinition(filter, diffVisitor));
		return this;
	}

	@Override
	public void process(Map<String, Object> newImage, Map<String, Object> oldImage, CdsStructuredType type) {
		// A null image becomes an empty list, so that side has no entities; if both are empty,
		// shouldTraverse fails and nothing is reported.
		process(newImage != null ? Collections.singletonList(newImage) : Collections.emptyList(),
				oldImage != null ? Collections.singletonList(oldImage) : Collections.emptyList(), type);
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> newImages,
			Iterable<? extends Map<String, Object>> oldImages, CdsStructuredType type) {
		Objects.requireNonNull(type, "entity type must be set");
		if (shouldTraverse(newImages, oldImages))
			traverse(new PathImpl(new LinkedList<>()), new PathImpl(new LinkedList<>()), null, type, newImages, oldImages);
	}

	/**
	 * Each new entity takes its match out of the index of old entities, so whatever is left
	 * afterwards had no new counterpart and is reported as removed. Example: old keys 1 and 2, new
	 * keys 2 and 3 give 2 changed, 3 added, 1 removed.
	 */
	private void traverse(Path newPath, Path oldPath, CdsElement from, CdsStructuredType target,
			Iterable<? extends Map<String, Object>> newImages, Iterable<? extends Map<String, Object>> oldImages) {
		if (newImages != null) {
			Index indexedState = Index.create(target, oldImages);

			newImages.forEach(newEntity -> {
				// The removal flag is checked only after the lookup, so a flagged old entry still
				// uses up its index slot and is not reported again as removed.
				Map<String, Object> oldEntity = toNullIfRemovedInDeltaPayload(indexedState.remove(newEntity));
				Map<String, Object> finalNewEntity = toNullIfRemovedInDeltaPayload(newEntity);
				onEntity(newPath, oldPath, from, target, finalNewEntity, oldEntity);
			});

			indexedState.forEach((id, entry) -> {
				Map<String, Object> oldEntity = toNullIfRemovedInDeltaPayload(entry);
				onEntity(newPath, oldPath, from, target, null, oldEntity);
			});
		} else {
			// Only a null new list reaches this branch, and shouldTraverse has then ensured that
			// the old list is non-empty.
			oldImages.forEach(e -> {
				Map<String, Object> oldEntity = toNullIfRemovedInDeltaPayload(e);
				onEntity(newPath, oldPath, from, target, null, oldEntity);
			});
		}
	}

	private void onAssociation(Path newPath, Path oldPath, CdsElement association, Map<String, Object> newImage,
			Map<String, Object> oldImage) {

		CdsStructuredType target = association.getType().as(CdsAssociationType.class).getTarget();
		// A single-valued association holds one map, while a to-many one holds a list that goes
		// back through key matching.
		if (CdsModelUtils.isSingleValued(association.getType()))
			onEntity(newPath, oldPath, association, target, getFromNullableMap(newImage, association.getName()),
					getFromNullableMap(oldImage, association.getName()));
		else {
			List<Map<String, Object>> newImages = getFromNullableMap(newImage, association.getName());
			List<Map<String, Object>> oldImages = getFromNullableMap(oldImage, association.getName());
			if (shouldTraverse(newImages, oldImages))
				traverse(newPath, oldPath, association, target, newImages, oldImages);
		}
	}

	private void onEntity(Path newPath, Path oldPath, CdsElement from, CdsStructuredType target, Map<String, Object> newImage,
			Map<String, Object> oldImage) {
		// If both sides are null or empty, nothing is reported and no path segment is added.
		if (shouldTraverse(newImage, oldImage)) {
			// Each path's segment uses its own image, or the other one when its own is absent.
			Path next = ((PathImpl) newPath).append(from, target, Objects.requireNonNullElse(newImage, oldImage));
			Path oldNext = ((PathImpl) oldPath).append(from, target, Objects.requireNonNullElse(oldImage, newImage));
			if (newImage == null || oldImage == null) {
				// e.g. only one set, so missing entity.
				consumeAsAddedOrRemoved(next, oldNext, from, target, newImage, oldImage);
				if (!deepTraversal)
					return;
			} else {
				// both set: entity with matching key
				consumeAsChanged(next, oldNext, target, newImage, oldImage);
			}

			// In deep mode one image is null here, so each child is read from the other side only
			// and reported as added or removed on its own.
			target.associations()
					.forEach(association -> onAssociation(next, oldNext, association, newImage, oldImage));
		}
	}

	private void consumeAsAddedOrRemoved(Path path, Path oldPath, CdsElement from, CdsStructuredType target,
			Map<String, Object> newImage, Map<String, Object> oldImage) {
		differs.stream()
				.filter(d -> d.filter.test(path, from, target))
				.forEach(definition -> {
					// Only one image is non-null here, so a missing old image means added and
					// otherwise removed.
					if (oldImage == null)
						definition.consumer.added(path, oldPath, from, newImage);
					else
						definition.consumer.removed(path, oldPath, from, oldImage);
				});
	}

	private void consumeAsChanged(Path path, Path oldPath, CdsStructuredType target, Map<String, Object> newImage,
			Map<String, Object> oldImage) {
		// Associations are skipped because they are visited separately. Objects.equals treats a
		// missing element and an explicit null as equal, so neither is reported.
		target.nonAssociationElements().forEach(element -> {
			Object newValue = getFromNullableMap(newImage, element.getName());
			Object oldValue = getFromNullableMap(oldImage, element.getName());
			if (!Objects.equals(newValue, oldValue)) {
				differs.stream()
						.filter(d -> d.filter.test(path, element, element.getType()))
						.forEach(definition -> definition.consumer.changed(path, oldPath, element, newValue, oldValue));
			}
		});
	}

	private static class Index {

		/**
		 * Maps each entity's key values, in sorted key-name order, to the entity; an entry whose
		 * key repeats an earlier one replaces it.
		 */
		private final Map<Collection<Object>, Map<String, Object>> state;
		private final List<String> identityElements;

		/**
		 * Shared by all calls with null data; its empty key list makes every lookup find nothing.
		 */
		private static final Index EMPTY = new Index(null, null);

		public static Index create(CdsStructuredType type, Iterable<? extends Map<String, Object>> data) {
			return data != null ? new Index(type, data) : EMPTY;
		}

		Index(CdsStructuredType type, Iterable<? extends Map<String, Object>> data) {
			if (data != null) {
				// Sorting gives both sides the same order of key values.
				this.identityElements = CdsModelUtils.keyNames(type).stream().sorted().toList();
				if (identityElements.isEmpty())
					throw new IllegalStateException("The entries without keys are not supported");

				// Pre-sizes the map when the entry count is known.
				if (data instanceof Collection<? extends Map<String, Object>> c) {
					this.state = new HashMap<>(c.size());
				} else {
					this.state = new HashMap<>();
				}

				data.forEach(entry -> state.put(toIndexKey(entry), entry));
			} else {
				this.identityElements = Collections.emptyList();
				this.state = Collections.emptyMap();
			}
		}

		public Map<String, Object> remove(Map<String, Object> entry) {
			return state.remove(toIndexKey(entry));
		}

		public void forEach(BiConsumer<Collection<Object>, Map<String, Object>> action) {
			state.forEach(action);
		}

		private Collection<Object> toIndexKey(Map<String, Object> entry) {
			List<Object> indexKey = new ArrayList<>(identityElements.size());
			identityElements.forEach(k -> {
				// An entry without IsActiveEntity matches an old entry whose IsActiveEntity is
				// true.
				if ("IsActiveEntity".equals(k))
					// a missing IsActiveEntity counts as active
					indexKey.add(entry.getOrDefault(k, true));
				else if (entry.containsKey(k))
					indexKey.add(entry.get(k));
			});

			// A missing key is rejected rather than matched on fewer values; with keys ID and
			// name, an entry lacking name yields one value against two and throws.
			if (indexKey.size() == identityElements.size())
				return indexKey;
			else
				throw new IllegalArgumentException("One of the entities contains incomplete keys");
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T getFromNullableMap(Map<String, Object> data, String element) {
		// The cast is unchecked, so callers must expect the stored type, such as a list for a
		// to-many association.
		return data == null ? null : (T) data.getOrDefault(element, null);
	}

	private static Map<String, Object> toNullIfRemovedInDeltaPayload(Map<String, Object> data) {
		// Only CdsData carries the removal flag; other maps pass through unchanged.
		return (data instanceof CdsData) ? ((CdsData) data).isForRemoval() ? null : data : data;
	}

	private static boolean shouldTraverse(Object newValue, Object oldValue) {
		return traversable(newValue) || traversable(oldValue);
	}

	/**
	 * Only a non-empty map or iterable counts; null and scalar values never do.
	 */
	private static boolean traversable(Object value) {
		if (value instanceof Map<?, ?> m)
			return !m.isEmpty();
		else if (value instanceof Iterable<?> c)
			return c.iterator().hasNext();
		else
			return false;
	}

	private record DiffVisitorDefinition(CdsDataProcessor.Filter filter, DiffVisitor consumer) {}
}
